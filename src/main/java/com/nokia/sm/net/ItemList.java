package com.nokia.sm.net;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Represents a String mapped set of values to be passed to and from the Server
 */
public class ItemList {

    /* Command codes - do not change!! */

    /** Echo command code */
    public static final int ECHO = 99;
    /** Create lobby command code */
    public static final int CREATE_LOBBY = 101;
    /** Delete lobby command code */
    public static final int DELETE_LOBBY = 102;
    /** Join gameroom command code */
    public static final int JOIN_GAMEROOM = 103;
    /** Join lobby command code */
    public static final int JOIN_LOBBY = 104;
    /** Create gameroom command code */
    public static final int CREATE_GAMEROOM = 105;
    /** Delete gameroom command code */
    public static final int DELETE_GAMEROOM = 106;
    /** Leave gameroom command code */
    public static final int LEAVE_GAMEROOM = 107;
    /** Leave lobby command code */
    public static final int LEAVE_LOBBY = 108;
    /** Change gameroom attribute command code */
    public static final int CHANGE_GAMEROOM_ATTR = 109;
    /** Change lobby attribute command code */
    public static final int CHANGE_LOBBY_ATTR = 110;
    /** Change player property command code */
    public static final int CHANGE_PROPERTY = 111;
    /** Gameroom chat command code */
    public static final int GAMEROOM_TEXT_CHAT = 112;
    /** Gameroom targeted chat command code */
    public static final int GAMEROOM_TARGET_TEXT_CHAT = 113;
    /** Lobby chat command code */
    public static final int LOBBY_TEXT_CHAT = 114;
    /** Lobby targeted chat command code */
    public static final int LOBBY_TARGET_TEXT_CHAT = 115;
    /** Game packet command code */
    public static final int GAME_PACKET = 116;
    /** Targeted game packet command code */
    public static final int GAME_PACKET_TARGET = 117;

    /** IMPS system status return value */
    public static final int IMPS_SYS_STATUS = 301;
    /** Result return value */
    public static final int IMPS_RESULT = 302;
    /** Error return value */
    public static final int  IMPS_ERROR = 303;
    /** Retrive response return value */
    public static final int IMPS_RETRIEVE_RESP = 304;
    /** Buddy info return value */
    public static final int IMPS_BUDDY_INFO = 305;
    /** IM message return value */
    public static final int IMPS_IM_MESSAGE = 306;
    /** IM presence return value */
    public static final int IMPS_IM_PRESENCE = 307;
    /** Buddy request return value */
    public static final int IMPS_BUDDY_REQ = 308;
    /** Buddy accept/reject value */
    public static final int IMPS_BUDDY_ACC_REJ = 309;
    /** Buddy revoked value */
    public static final int IMPS_BUDDY_REVOKED = 310;
    /** Buddy removed value */
    public static final int IMPS_BUDDY_REMOVED = 311;
    /** IMPS Offline message header return value */
    public static final int IMPS_OFF_HEADER = 312;

    /** List assets command code */
    public static final int LIST_ASSETS = 350;

    /**
     * Keys are field names. Hashtable accepts no null key or value, so a null name or value throws
     * NullPointerException.
     */
    private Hashtable items;

    /**
     * Constructs an empty list
     */
    public ItemList() {
        items = new Hashtable();
    }

    /**
     * Constructs an empty list, with a specific initial size
     * 
     * @param size size
     */
    public ItemList(int size) {
        // The size is only the initial capacity, not a limit. A negative size throws
        // IllegalArgumentException.
        items = new Hashtable(size);
    }

    /**
     * Returns the total number of items stored in this list
     * 
     * @return number of items
     */
    public int getSize() {
        return items.size();
    }

    /**
     * Sets a new item with the given name and value
     * 
     * @param name name
     * @param value value
     */
    public void setItem(String name, Object value) {
        // A second call with the same name replaces the earlier value.
        items.put(name, value);
    }

    /**
     * Gets the value with the given name
     * 
     * @param name name
     * @return value
     */
    public Object getItem(String name) {
        return items.get(name);
    }

    /**
     * Removes the item with the given name
     * 
     * @param name name
     * @return previous value
     */
    public Object removeItem(String name) {
        return items.remove(name);
    }

    /**
     * Gets the string value with the given name
     * 
     * @param name name
     * @return value
     */
    public String getString(String name) {
        // Returns null when the name is absent. Throws ClassCastException when the stored value is
        // not a String.
        return (String)items.get(name);
    }

    /**
     * Gets the int value with the given name
     * 
     * @param name name
     * @return value
     */
    public int getInteger(String name) {
        // Unlike getString, an absent name throws NullPointerException here, because the null
        // result is unboxed. A value of another type throws ClassCastException.
        return ((Integer)items.get(name)).intValue();
    }

    /**
     * Gets the boolean value with the given name
     * 
     * @param name name
     * @return value
     */
    public boolean getBoolean(String name) {
        // An absent name throws NullPointerException, as in getInteger.
        return ((Boolean)items.get(name)).booleanValue();
    }

    /**
     * Gets the list value with the given name
     * 
     * @param name name
     * @return value
     */
    public Vector getList(String name) {
        return (Vector) items.get(name);
    }

    /**
     * Gets the byte array value with the given name
     * 
     * @param name name
     * @return byte array
     */
    public byte[] getByteArray(String name) {
        // Holds values of field type 4, which ReturnValues decodes from Base64. Returns null when
        // the name is absent.
        return (byte[]) items.get(name);
    }

    /**
     * Returns the list of names we have values for
     * 
     * @return names
     */
    public Enumeration getNames() {
        // Hashtable defines no order, so names do not come back in the order they were set.
        return items.keys();
    }

    /**
     * Returns whether the given field type denotes a list
     * 
     * @param type type
     * @return yes or no
     */
    public static final boolean isListType(byte type) {

        // Type codes 0 to 4 are scalars and 5 or above are lists, matching the codes in
        // ReturnValues. For example, 15 is a list and 4 is not. Negative bytes count as scalars.
        if (type >= 5) {
            return true;
        }
        return false;
    }
}
