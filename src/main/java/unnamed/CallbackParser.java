/*
 * Turns one event line into an ItemList. The leading comma-separated token is the numeric event
 * id, looked up in eventIds, and the matching rows of fieldNames and fieldTypes become a
 * FieldSchema that reads the remaining tokens. The id is then stored under "id".
 */
package unnamed;

import com.nokia.sm.net.ItemList;
import com.nokia.sm.util.StringTokenizer;

/**
 * Parses one event of a callbacks list (type 5 in ReturnValues): a line of the event id, then
 * that event's comma-separated fields, typed as ReturnValues types scalars.
 */
final class CallbackParser {

	// Event ids; each index matches fieldNames and fieldTypes
	private static final int[] eventIds = {
			ItemList.JOIN_GAMEROOM, ItemList.LEAVE_GAMEROOM,
			ItemList.JOIN_LOBBY, ItemList.LEAVE_LOBBY,
			ItemList.GAMEROOM_TEXT_CHAT, ItemList.LOBBY_TEXT_CHAT,
			ItemList.GAME_PACKET,
			ItemList.CHANGE_GAMEROOM_ATTR, ItemList.CHANGE_LOBBY_ATTR,
			ItemList.IMPS_ERROR,
			ItemList.IMPS_IM_MESSAGE,
			ItemList.IMPS_IM_PRESENCE,
			ItemList.IMPS_BUDDY_REQ,
			ItemList.IMPS_BUDDY_ACC_REJ,
			ItemList.IMPS_BUDDY_REMOVED
	};

	/**
	 * Read in this order from the line. Each row must be as long as the same row of fieldTypes,
	 * because parseFields indexes both with one counter.
	 */
	private static final String[][] fieldNames = {
			{ "userName", "gameRoomID" }, { "userName", "gameRoomID" },
			{ "userName", "lobbyID" }, { "userName", "lobbyID" },
			{ "userName", "message" }, { "userName", "message" },
			{ "userName", "data" },
			{ "userName", "attributeName", "attributeValue" },
			{ "userName", "attributeName", "attributeValue" },
			{ "errorCode", "errorMessage" },
			{ "userName", "message" },
			{ "userName", "presence", "personalMessage" },
			{ "userName", "comment" },
			{ "userName", "accepted" },
			{ "userName" }
	};

	/**
	 * Converted by FieldSchema.setItem. For the game packet row { 3, 4 }, userName becomes decoded
	 * text and data a byte array.
	 */
	private static final byte[][] fieldTypes = {
			{ 3, 2 }, { 3, 2 },
			{ 3, 2 }, { 3, 2 },
			{ 3, 3 }, { 3, 3 },
			{ 3, 4 },
			{ 3, 3, 3 },
			{ 3, 3, 3 },
			{ 0, 3 },
			{ 3, 3 },
			{ 3, 0, 3 },
			{ 3, 3 },
			{ 3, 1 },
			{ 3 }
	};

	private CallbackParser() {}

	public static ItemList parseCallback(String line) {
		StringTokenizer t = new StringTokenizer(line, ",");
		// A non-numeric first token throws NumberFormatException out of parseInt.
		Integer id = new Integer(Integer.parseInt(t.nextToken()));
		ItemList event = new ItemList();
		// An id missing from eventIds keeps the empty ItemList, so the caller gets an event
		// carrying only its id.
		for (int i = 0; i < eventIds.length; i++) {
			if (id.intValue() == eventIds[i]) {
				event = new FieldSchema(fieldNames[i], fieldTypes[i]).parseFields(t);
				break;
			}
		}
		// Set after the fields, so every event has its id whether its schema was found or not.
		event.setItem("id", id);
		return event;
	}
}
