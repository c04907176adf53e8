/*
 * STAND-IN: a plain stand-in for the online game service that com.nokia.sm.net.ServerComm talks
 * to, which cannot be had here. It is not that service: it keeps users, sessions, lobbies, game
 * rooms, events, buddies, assets and scores in memory and answers each request from what clients
 * sent before, in the reply format that unnamed.ReturnValues reads. It serves http (GET and POST
 * at /perl/sm) and tcp (a request a line, each reply ending with a zero byte) on one port of
 * 127.0.0.1.
 *
 * Run: java -cp <test classes>:<classes> standin.StandInServer <port>
 */
package standin;

import com.nokia.sm.net.ItemList;
import com.nokia.sm.net.ServerComm;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import unnamed.Base64;
import unnamed.StringCipher;

public class StandInServer implements Runnable {

  /** Error codes of the stand-in; 702 and 703 are among ServerComm's session-reset codes. */
  static final int BAD_PASSWORD = 701;
  static final int BAD_SESSION = 702;
  static final int NO_SESSION = 703;
  static final int NOT_FOUND = 704;
  static final int EXISTS = 705;
  static final int FULL = 708;
  static final int BAD_ROOM_PASSWORD = 709;
  static final int BAD_REQUEST = 710;

  /** Commands that need no session */
  private static final int[] openCommands = { 0, 1, 99, 103, 201, 202, 204, 205, 301 };

  /** Snap events and the event mask bit that lets each through */
  private static final int[] maskedEvents = { 112, 103, 107, 109, 110, 114, 104, 108 };
  private static final int[] maskBits = {
    ServerComm.EVENT_MASK_GROOM_CHAT, ServerComm.EVENT_MASK_GROOM_JOIN, ServerComm.EVENT_MASK_GROOM_EXIT,
    ServerComm.EVENT_MASK_ATTR_CHANGE, ServerComm.EVENT_MASK_ATTR_CHANGE, ServerComm.EVENT_MASK_LOBBY_CHAT,
    ServerComm.EVENT_MASK_LOBBY_JOIN, ServerComm.EVENT_MASK_LOBBY_EXIT
  };

  static class Failure extends RuntimeException
  {
    int code;

    Failure(int code, String message)
    {
      super(message);
      this.code = code;
    }
  }

  static class User
  {
    int id;
    String name, password, question;
    String property = "";
    int age = -1;
    int presence = 0;
    String personalMessage = "";
    Vector buddies = new Vector();
    Vector requests = new Vector();
    Vector offline = new Vector();
  }

  static class Session
  {
    User user;
    Vector ids = new Vector();
    Area lobby;
    Area room;
    int mask = ServerComm.EVENT_MASK_ALL;
    Vector events = new Vector();
  }

  /** A lobby or a game room */
  static class Area
  {
    String id, name, password, game;
    Area lobby;
    int maxUsers = -1;
    boolean hidden;
    Vector members = new Vector();
    Vector attributes = new Vector();
  }

  private final StringCipher cipher = new StringCipher();
  private final Hashtable users = new Hashtable();
  private final Hashtable sessions = new Hashtable();
  private final Vector lobbies = new Vector();
  private final Vector rooms = new Vector();
  private final Vector assets = new Vector();
  private final Hashtable transactions = new Hashtable();
  private final Hashtable rankings = new Hashtable();
  private final Vector sockets = new Vector();
  private final ServerSocket serverSocket;
  private final Thread acceptor;
  private int nextId = 0;

  public StandInServer(int port) throws IOException
  {
    serverSocket = new ServerSocket();
    serverSocket.setReuseAddress(true);
    serverSocket.bind(new InetSocketAddress("127.0.0.1", port));
    acceptor = new Thread(this, "stand-in");
    acceptor.setDaemon(true);
    acceptor.start();
  }

  public int getPort()
  {
    return serverSocket.getLocalPort();
  }

  /** Closes the port and every open connection; what the server held is gone with it. */
  public void stop() throws IOException, InterruptedException
  {
    serverSocket.close();
    // The port is closed for good once the accepting thread has left accept.
    acceptor.join();
    synchronized (sockets)
    {
      for (int i = 0; i < sockets.size(); i++)
        ((Socket) sockets.elementAt(i)).close();
    }
  }

  public static void main(String[] args) throws Exception
  {
    StandInServer server = new StandInServer(Integer.parseInt(args[0]));
    System.out.println("Stand-in server on 127.0.0.1:" + server.getPort());
    Thread.sleep(Long.MAX_VALUE);
  }

  public void run()
  {
    while (!serverSocket.isClosed())
    {
      try
      {
        final Socket socket = serverSocket.accept();
        sockets.addElement(socket);
        Thread thread = new Thread(new Runnable()
        {
          public void run()
          {
            serve(socket);
          }
        });
        thread.setDaemon(true);
        thread.start();
      }
      catch (IOException e)
      {
      }
    }
  }

  /** A connection that starts with an http request line is http; any other carries tcp lines. */
  private void serve(Socket socket)
  {
    try
    {
      InputStream in = socket.getInputStream();
      OutputStream out = socket.getOutputStream();
      String line = readLine(in);
      if (line != null && (line.startsWith("GET ") || line.startsWith("POST ")))
      {
        serveHttp(line, in, out);
      }
      else
      {
        for (; line != null; line = readLine(in))
        {
          // One write for the reply and its zero byte, which a second small write would delay.
          out.write((answer(line) + "\0").getBytes("UTF-8"));
          out.flush();
        }
      }
      socket.close();
    }
    catch (IOException e)
    {
    }
    sockets.removeElement(socket);
  }

  private void serveHttp(String requestLine, InputStream in, OutputStream out) throws IOException
  {
    int length = 0;
    boolean form = false;
    String header;
    while ((header = readLine(in)) != null && header.length() > 0)
    {
      if (header.toLowerCase().startsWith("content-length:"))
        length = Integer.parseInt(header.substring(15).trim());
      // Like a web server, it reads a body as parameters only when it is sent as form data.
      if (header.toLowerCase().startsWith("content-type:"))
        form = header.substring(13).trim().equals("application/x-www-form-urlencoded");
    }
    String target = requestLine.substring(requestLine.indexOf(' ') + 1, requestLine.lastIndexOf(' '));
    int query = target.indexOf('?');
    String path = query < 0 ? target : target.substring(0, query);
    String request = query < 0 ? "" : target.substring(query + 1);
    if (length > 0 && form)
    {
      byte[] body = new byte[length];
      for (int n = 0; n < length;)
        n += in.read(body, n, length - n);
      request = new String(body, "ISO-8859-1");
    }
    String status = "200 OK";
    byte[] reply = new byte[0];
    if (path.equals("/perl/sm"))
      reply = answer(request).getBytes("UTF-8");
    else
      status = "404 Not Found";
    out.write(("HTTP/1.0 " + status + "\r\nContent-Type: text/plain\r\nContent-Length: " + reply.length
               + "\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
    out.write(reply);
    out.flush();
  }

  private static String readLine(InputStream in) throws IOException
  {
    ByteArrayOutputStream line = new ByteArrayOutputStream();
    int c;
    while ((c = in.read()) >= 0 && c != '\n')
    {
      if (c != '\r')
        line.write(c);
    }
    if (c < 0 && line.size() == 0)
      return null;
    return new String(line.toByteArray(), "ISO-8859-1");
  }

  /** Answers one request "C=cmd&V=version&S=session&1=value...": a status line, then the fields. */
  String answer(String request)
  {
    Hashtable p = new Hashtable();
    try
    {
      String[] pairs = request.trim().split("&");
      for (int i = 0; i < pairs.length; i++)
      {
        int eq = pairs[i].indexOf('=');
        if (eq > 0)
          p.put(pairs[i].substring(0, eq), URLDecoder.decode(pairs[i].substring(eq + 1), "UTF-8"));
      }
      int cmd = Integer.parseInt((String) p.get("C"));
      // Secret parameters come ciphered, as StringCipher says.
      for (Enumeration e = p.keys(); e.hasMoreElements();)
      {
        String key = (String) e.nextElement();
        if (cipher.isAllowedString(cmd, key))
          p.put(key, Base64.decodeString(cipher.cipherString((String) p.get(key))));
      }
      Session s = null;
      synchronized (this)
      {
        s = (Session) sessions.get(p.get("S") == null ? "" : p.get("S"));
        if (s == null && !contains(openCommands, cmd))
        {
          if (p.get("S") == null)
            throw new Failure(NO_SESSION, "Not logged in");
          throw new Failure(BAD_SESSION, "Invalid session");
        }
        if (cmd != 3 && cmd != 130 && cmd != 311)
          return "200 OK\n" + command(cmd, p, s);
      }
      // The listener's poll (3) waits for at least param 1 events; retrieveEvents (311) hands
      // back param 1 events at most; receiveData (130) hands back the queued game packets at once.
      if (cmd == 3)
        return "200 OK\n" + events(s, intParam(p, "1", 1), intParam(p, "2", 20), -1, false);
      if (cmd == 311)
        return "200 OK\n" + events(s, 1, intParam(p, "2", 20), intParam(p, "1", -1), false);
      return "200 OK\n" + events(s, 0, 0, -1, true);
    }
    catch (Failure f)
    {
      return f.code + " " + f.getMessage() + "\n";
    }
    catch (RuntimeException e)
    {
      return BAD_REQUEST + " Bad request: " + e + "\n";
    }
    catch (UnsupportedEncodingException e)
    {
      throw new RuntimeException(e.toString());
    }
  }

  /**
   * Hands out the session's events (its game packets alone if packets), at most max of them when
   * max is not negative, waiting up to the given seconds for at least min of them.
   */
  private String events(Session s, int min, int seconds, int max, boolean packets)
  {
    long end = System.currentTimeMillis() + seconds * 1000L;
    StringBuffer reply = new StringBuffer();
    synchronized (s)
    {
      long left;
      while (s.events.size() < min && (left = end - System.currentTimeMillis()) > 0)
      {
        try
        {
          s.wait(left);
        }
        catch (InterruptedException e)
        {
          break;
        }
      }
      for (int i = 0; i < s.events.size() && max != 0;)
      {
        String event = (String) s.events.elementAt(i);
        if (packets && !event.startsWith(ItemList.GAME_PACKET + ",") && !event.startsWith(ItemList.GAME_PACKET_TARGET + ","))
        {
          i++;
          continue;
        }
        reply.append(event).append('\n');
        s.events.removeElementAt(i);
        max--;
      }
    }
    return reply.toString();
  }

  /** Runs one command and returns its fields in ReturnValues' order. */
  private String command(int cmd, Hashtable p, Session s)
  {
    switch (cmd)
    {
      case 0: // first contact
      case 7: // topLevel
        if (s != null)
          leaveLobby(s);
        return "";
      case 1: // extendedLogin
      {
        User u = login(p);
        if (u.age < 0 && p.get("5") != null)
          u.age = intParam(p, "5", -1);
        Session n = newSession(u, "w");
        newId(n, "i");
        newId(n, "s");
        StringBuffer reply = new StringBuffer(n.ids.elementAt(0) + "," + n.ids.elementAt(1) + ","
                                              + n.ids.elementAt(2) + "," + u.id + "\n");
        reply.append(buddyList(u)).append('\n');
        for (int i = 0; i < u.offline.size(); i++)
          reply.append(u.offline.elementAt(i)).append('\n');
        u.offline.removeAllElements();
        return reply.toString();
      }
      case 2: // unifiedLogout
        endSession(s);
        return "";
      case 5: // gameStart
      {
        int max = intParam(p, "8", intParam(p, "7", 2));
        Area room = match(s, param(p, "2", param(p, "1", null)), param(p, "1", null), max);
        return room.lobby.id + "," + room.id + "\n" + users(room, s);
      }
      case 6: // randomStart
      {
        int rooms = this.rooms.size();
        Area room = match(s, param(p, "1", null), null, intParam(p, "6", 2));
        return room.lobby.id + "," + room.id + "," + (this.rooms.size() > rooms ? 1 : 0) + "\n" + users(room, s);
      }
      case 8: // gameStop
      {
        Area room = find(rooms, "id", param(p, "1", null));
        while (!room.members.isEmpty())
          leaveRoom((Session) room.members.elementAt(0));
        rooms.removeElement(room);
        return "";
      }
      case 9: // gameStartCancel
        if (s.room != null && s.room.game != null)
          leaveRoom(s);
        return "";
      case 10: // sortStart
      {
        Area room = match(s, param(p, "1", null), param(p, "1", null), intParam(p, "8", 2));
        return room.lobby.id + "," + room.id + "\n";
      }
      case 260: // getGameInfo
        return gameInfo(param(p, "1", null));
      case 99: // echo
        return param(p, "1", "") + "\n";
      case 103: // loginClient
      {
        Session n = join(s, login(p), "s");
        if (n.user.age < 0 && p.get("5") != null)
          n.user.age = intParam(p, "5", -1);
        return n.ids.lastElement() + "," + n.user.id + "\n";
      }
      case 104: // logoutClient
      case 310: // logoutChat
        sessions.remove(p.get("S"));
        s.ids.removeElement(p.get("S"));
        if (s.ids.isEmpty())
          endSession(s);
        return "";
      case 106: // createLobby
      {
        Area lobby = newArea(lobbies, param(p, "1", null), null);
        lobby.maxUsers = intParam(p, "3", -1);
        return lobby.id + "\n";
      }
      case 107: // deleteLobby
      {
        Area lobby = find(lobbies, "name", param(p, "1", null));
        while (!lobby.members.isEmpty())
          leaveLobby((Session) lobby.members.elementAt(0));
        lobbies.removeElement(lobby);
        return "";
      }
      case 109: // joinLobby
      {
        Area lobby = find(lobbies, "name", param(p, "1", null));
        leaveLobby(s);
        enter(s, lobby, ItemList.JOIN_LOBBY);
        s.lobby = lobby;
        return "";
      }
      case 110: // leaveLobby
        leaveLobby(s);
        return "";
      case 112: // getLobbyAttribute
        return encode(attributes(find(lobbies, "name", param(p, "1", null)))) + "\n";
      case 113: // selectGameRooms
      case 125: // getGameRooms
      {
        StringBuffer reply = new StringBuffer();
        for (int i = 0; i < rooms.size(); i++)
        {
          Area room = (Area) rooms.elementAt(i);
          boolean selected = (cmd == 113)
                             ? selects(room, param(p, "1", "")) && (intParam(p, "2", 0) <= 0 || room.lobby.id.equals(p.get("2")))
                             : room.lobby == s.lobby && (room.name.indexOf(param(p, "1", "")) >= 0 || "*".equals(p.get("1")));
          if (selected && !room.hidden)
            reply.append(room.id + "," + encode(room.name) + "," + room.lobby.id + "," + room.members.size() + ","
                         + room.maxUsers + "," + (room.password != null ? 1 : 0) + "\n");
        }
        return reply.toString();
      }
      case 114: // selectLobbies
      case 126: // getLobbies
      {
        StringBuffer reply = new StringBuffer();
        for (int i = 0; i < lobbies.size(); i++)
        {
          Area lobby = (Area) lobbies.elementAt(i);
          if (cmd == 126 || selects(lobby, param(p, "1", "")))
            reply.append(lobby.id + "," + encode(lobby.name) + "," + lobby.members.size() + "," + lobby.maxUsers + "\n");
        }
        return reply.toString();
      }
      case 116: // createGameRoom
      {
        Area room = newArea(rooms, param(p, "1", null), present(s, s.lobby));
        room.password = param(p, "2", null);
        room.maxUsers = intParam(p, "3", -1);
        room.hidden = intParam(p, "5", 0) == 1;
        enterRoom(s, room);
        return room.id + "\n";
      }
      case 117: // joinGameRoom
      {
        Area room = room(s, param(p, "1", null));
        if (room.password != null && !room.password.equals(p.get("2")))
          throw new Failure(BAD_ROOM_PASSWORD, "Wrong game room password");
        enterRoom(s, room);
        return "";
      }
      case 118: // leaveGameRoom
        leaveRoom(s);
        return "";
      case 119: // getGameRoomAttribute
        return encode(attributes(room(s, param(p, "1", null)))) + "\n";
      case 121: // sendTextChat
      {
        boolean lobbyChat = (intParam(p, "3", 0) & ServerComm.EVENT_MASK_LOBBY_CHAT) != 0;
        post(present(s, lobbyChat ? s.lobby : s.room).members, s, lobbyChat ? ItemList.LOBBY_TEXT_CHAT : ItemList.GAMEROOM_TEXT_CHAT,
             encode(param(p, "1", "")));
        return "";
      }
      case 122: // changeUserProperty
        s.user.property = param(p, "1", "");
        return "";
      case 123: // setEventMask
        s.mask = p.get("1") != null ? (int) Long.parseLong(param(p, "1", null), 16) : intParam(p, "2", 0);
        return "";
      case 124: // getUserAge
        return s.user.age + "\n";
      case 127: // getUsersInGameRoom
        return users(room(s, param(p, "1", null)), null);
      case 128: // getUsersInLobby
        return users(find(lobbies, "name", param(p, "1", null)), null);
      case 129: // findUsers
      {
        StringBuffer reply = new StringBuffer();
        int max = intParam(p, "2", 10);
        for (Enumeration e = users.elements(); e.hasMoreElements() && max > 0;)
        {
          User u = (User) e.nextElement();
          if (u.name.indexOf(param(p, "1", "")) >= 0)
          {
            reply.append(u.id + "," + encode(u.name) + "," + encode(u.property) + "," + (online(u).isEmpty() ? 0 : 1) + "\n");
            max--;
          }
        }
        return reply.toString();
      }
      case 131: // sendEchoPacket
        return encode(param(p, "1", "")) + "\n";
      case 132: // sendGamePacket
      {
        Vector to = new Vector();
        String groupIds = "," + param(p, "2", "") + ",";
        Area room = present(s, s.room);
        for (int i = 0; i < room.members.size(); i++)
        {
          Session m = (Session) room.members.elementAt(i);
          if (p.get("2") == null || groupIds.indexOf("," + m.user.id + ",") >= 0)
            to.addElement(m);
        }
        post(to, s, ItemList.GAME_PACKET, param(p, "1", ""));
        return "";
      }
      case 133: // sendGamePacketToGameServer: the stand-in, as the game server, hands it back
        queue(s, ItemList.GAME_PACKET + "," + encode("server") + "," + param(p, "1", ""));
        return "";
      case 134: // changeLobbyAttribute
      case 135: // changeGameRoomAttribute
      {
        Area area = present(s, cmd == 134 ? s.lobby : s.room);
        String name = param(p, "1", null);
        String[] attribute = null;
        for (int i = 0; i < area.attributes.size() && attribute == null; i++)
        {
          if (((String[]) area.attributes.elementAt(i))[0].equals(name))
            attribute = (String[]) area.attributes.elementAt(i);
        }
        if (attribute == null)
        {
          attribute = new String[] { name, null };
          area.attributes.addElement(attribute);
        }
        attribute[1] = param(p, "2", "");
        post(area.members, s, cmd == 134 ? ItemList.CHANGE_LOBBY_ATTR : ItemList.CHANGE_GAMEROOM_ATTR,
             encode(name) + "," + encode(attribute[1]));
        return "";
      }
      case 201: // authenticateUser
        return newSession(login(p), "w").ids.elementAt(0) + "\n";
      case 202: // createUser
      {
        if (users.get(param(p, "1", "")) != null)
          throw new Failure(EXISTS, "User exists");
        newUser(param(p, "1", null), param(p, "2", null)).question = param(p, "6", null);
        return "";
      }
      case 204: // retrievePassword
        return cipher.cipherString(Base64.encodeString(user(param(p, "1", null)).password)) + "\n";
      case 205: // getSecurityQuestion
        return encode(user(param(p, "1", null)).question) + "\n";
      case 250: // listAssets
      {
        StringBuffer reply = new StringBuffer();
        for (int i = 0; i < assets.size(); i++)
        {
          Hashtable a = (Hashtable) assets.elementAt(i);
          if (a.get("owner").equals(param(p, "1", null)) && a.get("assetClass").equals(param(p, "2", null)))
            reply.append(a.get("assetID") + "," + a.get("assetClass") + "," + encode((String) a.get("description")) + ","
                         + ((byte[]) a.get("data")).length + "\n");
        }
        return reply.toString();
      }
      case 251: // fetchAsset
      case 252: // updateAsset
      {
        Hashtable a = asset(param(p, "1", null), param(p, "2", null), param(p, "3", null));
        if (cmd == 252)
        {
          if (p.get("4") != null)
            a.put("metaData", p.get("4"));
          a.put("data", param(p, "5", "").getBytes());
        }
        String transaction = String.valueOf(++nextId);
        transactions.put(transaction, a);
        byte[] data = (byte[]) a.get("data");
        int checksum = 0;
        for (int i = 0; i < data.length; i++)
          checksum = checksum * 31 + data[i];
        return a.get("gameClassID") + "," + a.get("assetClass") + "," + a.get("assetID") + ","
               + encode((String) a.get("description")) + "," + encode((String) a.get("metaData")) + "," + data.length + ","
               + Integer.toHexString(checksum) + "," + new String(Base64.encode(data)) + ",,," + transaction + "\n";
      }
      case 253: // uploadAsset
      {
        Hashtable a = new Hashtable();
        a.put("owner", String.valueOf(s.user.id));
        a.put("gameClassID", param(p, "1", null));
        a.put("assetClass", param(p, "2", null));
        a.put("description", param(p, "3", ""));
        a.put("metaData", param(p, "4", ""));
        a.put("data", Base64.decode(param(p, "5", "").getBytes()));
        a.put("assetID", String.valueOf(++nextId));
        assets.addElement(a);
        return a.get("assetID") + "\n";
      }
      case 254: // fetchAck
        if (transactions.remove(param(p, "2", "")) == null)
          throw new Failure(NOT_FOUND, "No such fetch");
        return "";
      case 265: // getMOTD
      {
        User u = null;
        for (Enumeration e = users.elements(); e.hasMoreElements();)
        {
          User each = (User) e.nextElement();
          if (String.valueOf(each.id).equals(p.get("1")))
            u = each;
        }
        if (u == null)
          throw new Failure(NOT_FOUND, "No such user");
        int online = 0;
        for (Enumeration e = users.elements(); e.hasMoreElements();)
          online += online((User) e.nextElement()).isEmpty() ? 0 : 1;
        return encode("server") + "," + encode("Welcome " + u.name + ": " + online + " users online") + "\n";
      }
      case 301: // loginChat
      {
        Session n = join(s, login(p), "i");
        return n.ids.lastElement() + "\n";
      }
      case 302: // getBuddyList
        return buddyList(s.user);
      case 303: // sendBuddyMessage
      {
        User to = (User) users.get(param(p, "1", ""));
        String message = encode(s.user.name) + "," + encode(param(p, "2", ""));
        if (to == null)
          queue(s, ItemList.IMPS_ERROR + "," + NOT_FOUND + "," + encode("No such user: " + p.get("1")));
        else if (online(to).isEmpty())
          to.offline.addElement(message);
        else
          post(online(to), s, ItemList.IMPS_IM_MESSAGE, encode(param(p, "2", "")));
        return "";
      }
      case 305: // setPresence
      {
        s.user.presence = intParam(p, "1", s.user.presence);
        String message = param(p, "2", "");
        s.user.personalMessage = message.substring(message.indexOf(',') + 1);
        for (int i = 0; i < s.user.buddies.size(); i++)
          post(online(user((String) s.user.buddies.elementAt(i))), s, ItemList.IMPS_IM_PRESENCE,
               s.user.presence + "," + encode(s.user.personalMessage));
        return "";
      }
      case 306: // requestBuddy
      {
        User to = user(param(p, "1", null));
        if (!to.requests.contains(s.user.name))
          to.requests.addElement(s.user.name);
        post(online(to), s, ItemList.IMPS_BUDDY_REQ, encode(param(p, "2", "")));
        return "";
      }
      case 307: // acceptBuddyRequest
      case 308: // declineBuddyRequest
      {
        User from = user(param(p, "1", null));
        if (!s.user.requests.removeElement(from.name))
          throw new Failure(NOT_FOUND, "No buddy request from " + from.name);
        if (cmd == 307)
        {
          s.user.buddies.addElement(from.name);
          from.buddies.addElement(s.user.name);
        }
        post(online(from), s, ItemList.IMPS_BUDDY_ACC_REJ, cmd == 307 ? "1" : "0");
        return "";
      }
      case 309: // removeBuddy
      {
        User buddy = user(param(p, "1", null));
        if (!s.user.buddies.removeElement(buddy.name))
          throw new Failure(NOT_FOUND, "Not a buddy: " + buddy.name);
        buddy.buddies.removeElement(s.user.name);
        post(online(buddy), s, ItemList.IMPS_BUDDY_REMOVED, null);
        return "";
      }
      case 312: // getTopRankings
      case 313: // getProximityRankings
      {
        boolean top = cmd == 312;
        Vector ranked = ranked(p, param(p, "2", null), top ? 4 : 6, top ? 10 : 12);
        int from = 0;
        int to = intParam(p, "3", 10);
        if (!top)
        {
          double value = number(param(p, "3", "0"));
          while (from < ranked.size() && number(((Hashtable) ranked.elementAt(from)).get(p.get("2"))) > value)
            from++;
          to = from + intParam(p, "4", 5);
          from = Math.max(0, from - intParam(p, "5", 5));
        }
        StringBuffer reply = new StringBuffer();
        for (int i = from; i < to && i < ranked.size(); i++)
        {
          Hashtable stats = (Hashtable) ranked.elementAt(i);
          reply.append((i + 1) + "," + encode((String) stats.get("")) + "," + encode((String) stats.get(p.get("2"))) + "\n");
        }
        return reply.toString();
      }
      case 314: // getPlayerStatistics
      {
        String name = param(p, "2", s.user.name);
        Vector ranked = ranked(p, null, 4, 10);
        StringBuffer reply = new StringBuffer();
        for (int i = 0; i < ranked.size(); i++)
        {
          Hashtable stats = (Hashtable) ranked.elementAt(i);
          if (!name.equals(stats.get("")))
            continue;
          for (Enumeration e = stats.keys(); e.hasMoreElements();)
          {
            String key = (String) e.nextElement();
            if (key.length() > 0 && (p.get("3") == null || key.equals(p.get("3"))))
              reply.append(encode(key) + "," + encode((String) stats.get(key)) + "\n");
          }
        }
        return reply.toString();
      }
      case 315: // reportScores
      {
        Hashtable grouping = (Hashtable) rankings.get(param(p, "1", "0"));
        if (grouping == null)
          rankings.put(param(p, "1", "0"), grouping = new Hashtable());
        String name = param(p, "2", null);
        Hashtable stats = (Hashtable) grouping.get(name);
        if (stats == null)
          grouping.put(name, stats = new Hashtable());
        // The player's name stands under the empty key.
        stats.put("", name);
        stats.put("gameName", param(p, "3", ""));
        for (int i = 4; i <= 20; i += 2)
        {
          if (p.get(String.valueOf(i)) != null)
            stats.put(p.get(String.valueOf(i)), param(p, String.valueOf(i + 1), ""));
        }
        return "";
      }
      default:
        throw new Failure(BAD_REQUEST, "Unknown command " + cmd);
    }
  }

  // --- users and sessions

  private User newUser(String name, String password)
  {
    User u = new User();
    u.id = ++nextId;
    u.name = name;
    u.password = password;
    users.put(name, u);
    return u;
  }

  private User user(String name)
  {
    User u = (User) users.get(name);
    if (u == null)
      throw new Failure(NOT_FOUND, "No such user: " + name);
    return u;
  }

  /** A login provisions an unknown name and refuses a known one with another password. */
  private User login(Hashtable p)
  {
    String name = param(p, "1", null);
    User u = (User) users.get(name);
    if (u == null)
      return newUser(name, param(p, "2", null));
    if (!u.password.equals(p.get("2")))
      throw new Failure(BAD_PASSWORD, "Invalid password");
    return u;
  }

  private Session newSession(User u, String prefix)
  {
    Session s = new Session();
    s.user = u;
    newId(s, prefix);
    return s;
  }

  /** A new id in the user's session that came along, or in a new session when another's came */
  private Session join(Session s, User u, String prefix)
  {
    if (s == null || s.user != u)
      return newSession(u, prefix);
    newId(s, prefix);
    return s;
  }

  private void newId(Session s, String prefix)
  {
    String id = prefix + (++nextId);
    s.ids.addElement(id);
    sessions.put(id, s);
  }

  private void endSession(Session s)
  {
    leaveLobby(s);
    for (int i = 0; i < s.ids.size(); i++)
      sessions.remove(s.ids.elementAt(i));
    s.ids.removeAllElements();
  }

  private Vector online(User u)
  {
    Vector online = new Vector();
    for (Enumeration e = sessions.elements(); e.hasMoreElements();)
    {
      Session s = (Session) e.nextElement();
      if (s.user == u && !online.contains(s))
        online.addElement(s);
    }
    return online;
  }

  private String buddyList(User u)
  {
    StringBuffer reply = new StringBuffer();
    for (int i = 0; i < u.buddies.size(); i++)
    {
      User b = user((String) u.buddies.elementAt(i));
      reply.append(encode(b.name) + "," + (online(b).isEmpty() ? 0 : b.presence) + "," + encode(b.personalMessage) + "\n");
    }
    return reply.toString();
  }

  // --- lobbies and game rooms

  private Area newArea(Vector areas, String name, Area lobby)
  {
    for (int i = 0; i < areas.size(); i++)
    {
      Area a = (Area) areas.elementAt(i);
      if (a.name.equals(name) && a.lobby == lobby)
        throw new Failure(EXISTS, "Exists: " + name);
    }
    Area a = new Area();
    a.id = String.valueOf(++nextId);
    a.name = name;
    a.lobby = lobby;
    areas.addElement(a);
    return a;
  }

  private Area find(Vector areas, String field, String value)
  {
    for (int i = 0; i < areas.size(); i++)
    {
      Area a = (Area) areas.elementAt(i);
      if (("id".equals(field) ? a.id : a.name).equals(value))
        return a;
    }
    throw new Failure(NOT_FOUND, "Not found: " + value);
  }

  /** The game room of the name, in the session's lobby if there is one there */
  private Area room(Session s, String name)
  {
    for (int i = 0; i < rooms.size(); i++)
    {
      Area room = (Area) rooms.elementAt(i);
      if (room.lobby == s.lobby && room.name.equals(name))
        return room;
    }
    return find(rooms, "name", name);
  }

  private static Area present(Session s, Area area)
  {
    if (area == null)
      throw new Failure(BAD_REQUEST, "Not in a lobby or game room");
    return area;
  }

  private static Area open(Area area)
  {
    if (area.maxUsers > 0 && area.members.size() >= area.maxUsers)
      throw new Failure(FULL, "Full: " + area.name);
    return area;
  }

  private void enter(Session s, Area area, int event)
  {
    post(open(area).members, s, event, area.id);
    area.members.addElement(s);
  }

  private void enterRoom(Session s, Area room)
  {
    if (s.room == room)
      return;
    open(room);
    leaveRoom(s);
    if (room.lobby != null && s.lobby != room.lobby)
    {
      leaveLobby(s);
      enter(s, room.lobby, ItemList.JOIN_LOBBY);
      s.lobby = room.lobby;
    }
    enter(s, room, ItemList.JOIN_GAMEROOM);
    s.room = room;
  }

  private void leaveRoom(Session s)
  {
    if (s.room == null)
      return;
    s.room.members.removeElement(s);
    post(s.room.members, s, ItemList.LEAVE_GAMEROOM, s.room.id);
    s.room = null;
  }

  private void leaveLobby(Session s)
  {
    leaveRoom(s);
    if (s.lobby == null)
      return;
    s.lobby.members.removeElement(s);
    post(s.lobby.members, s, ItemList.LEAVE_LOBBY, s.lobby.id);
    s.lobby = null;
  }

  /** Puts the session in an open game room of the game (any game when null), or in a new one. */
  private Area match(Session s, String lobbyName, String game, int max)
  {
    Area lobby = null;
    for (int i = 0; i < lobbies.size() && lobby == null; i++)
    {
      if (((Area) lobbies.elementAt(i)).name.equals(lobbyName))
        lobby = (Area) lobbies.elementAt(i);
    }
    if (lobby == null)
      lobby = newArea(lobbies, lobbyName, null);
    for (int i = 0; i < rooms.size(); i++)
    {
      Area room = (Area) rooms.elementAt(i);
      if (room.lobby == lobby && room.game != null && (game == null || game.equals(room.game))
          && (room.members.contains(s) || room.members.size() < room.maxUsers))
      {
        enterRoom(s, room);
        return room;
      }
    }
    Area room = newArea(rooms, (game != null ? game : lobbyName) + " " + (nextId + 1), lobby);
    room.game = (game != null) ? game : lobbyName;
    room.maxUsers = Math.max(max, 2);
    enterRoom(s, room);
    return room;
  }

  private String gameInfo(String game)
  {
    Vector games = new Vector();
    if (game != null)
      games.addElement(game);
    for (int i = 0; i < rooms.size(); i++)
    {
      Area room = (Area) rooms.elementAt(i);
      if (game == null && room.game != null && !games.contains(room.game))
        games.addElement(room.game);
    }
    StringBuffer reply = new StringBuffer();
    for (int g = 0; g < games.size(); g++)
    {
      int players = 0, count = 0;
      for (int i = 0; i < rooms.size(); i++)
      {
        Area room = (Area) rooms.elementAt(i);
        if (games.elementAt(g).equals(room.game))
        {
          players += room.members.size();
          count++;
        }
      }
      reply.append(encode((String) games.elementAt(g)) + "," + players + "," + count + "\n");
    }
    return reply.toString();
  }

  /** The members of an area, less one session, as a userList */
  private static String users(Area area, Session except)
  {
    StringBuffer reply = new StringBuffer();
    for (int i = 0; i < area.members.size(); i++)
    {
      Session m = (Session) area.members.elementAt(i);
      if (m != except)
        reply.append(m.user.id + "," + encode(m.user.name) + "\n");
    }
    return reply.toString();
  }

  private static String attributes(Area area)
  {
    StringBuffer text = new StringBuffer();
    for (int i = 0; i < area.attributes.size(); i++)
    {
      String[] attribute = (String[]) area.attributes.elementAt(i);
      text.append(i > 0 ? "," : "").append(attribute[0]).append('=').append(attribute[1]);
    }
    return text.toString();
  }

  /** Whether the area has every "name=value" of the comma-separated selection */
  private static boolean selects(Area area, String selection)
  {
    String have = "," + attributes(area) + ",";
    String[] wanted = selection.split(",");
    for (int i = 0; i < wanted.length; i++)
    {
      if (wanted[i].length() > 0 && have.indexOf("," + wanted[i] + ",") < 0)
        return false;
    }
    return true;
  }

  // --- events

  /** Queues an event "id,userName,fields" from one session to others, as their masks allow. */
  private void post(Vector to, Session from, int event, String fields)
  {
    int bit = -1;
    for (int i = 0; i < maskedEvents.length; i++)
    {
      if (maskedEvents[i] == event)
        bit = maskBits[i];
    }
    Vector copy = (Vector) to.clone();
    for (int i = 0; i < copy.size(); i++)
    {
      Session s = (Session) copy.elementAt(i);
      if (s != from && (s.mask & bit) != 0)
        queue(s, event + "," + encode(from.user.name) + (fields != null ? "," + fields : ""));
    }
  }

  private static void queue(Session s, String event)
  {
    synchronized (s)
    {
      s.events.addElement(event);
      s.notifyAll();
    }
  }

  // --- assets and rankings

  private Hashtable asset(String type, String code, String tag)
  {
    for (int i = 0; i < assets.size(); i++)
    {
      Hashtable a = (Hashtable) assets.elementAt(i);
      if (a.get("gameClassID").equals(type) && a.get("assetClass").equals(code)
          && (tag == null || tag.equals(a.get("description"))))
        return a;
    }
    throw new Failure(NOT_FOUND, "No such asset: " + code);
  }

  /**
   * The players' stats of the request's grouping that match its extra stat pairs (from parameter
   * firstPair on, three pairs) and its group name and value (from parameter group on), sorted by
   * the key's value, highest first.
   */
  private Vector ranked(Hashtable p, String key, int firstPair, int group)
  {
    Vector ranked = new Vector();
    Hashtable grouping = (Hashtable) rankings.get(param(p, "1", "0"));
    for (Enumeration e = (grouping != null) ? grouping.elements() : new Hashtable().elements(); e.hasMoreElements();)
    {
      Hashtable stats = (Hashtable) e.nextElement();
      boolean matches = key == null || stats.get(key) != null;
      for (int i = firstPair; i <= firstPair + 4; i += 2)
      {
        if (p.get(String.valueOf(i)) != null)
          matches &= param(p, String.valueOf(i + 1), "").equals(stats.get(p.get(String.valueOf(i))));
      }
      if (p.get(String.valueOf(group)) != null)
        matches &= param(p, String.valueOf(group + 1), "").equals(stats.get(p.get(String.valueOf(group))));
      if (!matches)
        continue;
      int at = 0;
      while (key != null && at < ranked.size() && number(((Hashtable) ranked.elementAt(at)).get(key)) >= number(stats.get(key)))
        at++;
      ranked.insertElementAt(stats, at);
    }
    return ranked;
  }

  private static double number(Object value)
  {
    try
    {
      return Double.parseDouble((String) value);
    }
    catch (RuntimeException e)
    {
      return 0;
    }
  }

  // --- helpers

  private static String param(Hashtable p, String key, String otherwise)
  {
    String value = (String) p.get(key);
    return (value != null) ? value : otherwise;
  }

  private static int intParam(Hashtable p, String key, int otherwise)
  {
    String value = (String) p.get(key);
    return (value != null) ? Integer.parseInt(value) : otherwise;
  }

  private static boolean contains(int[] values, int value)
  {
    for (int i = 0; i < values.length; i++)
    {
      if (values[i] == value)
        return true;
    }
    return false;
  }

  private static String encode(String text)
  {
    return (text == null) ? "" : Base64.encodeString(text);
  }
}
