/*
 * Drives ServerComm end to end against one StandInServer, running every test twice through JUnit's
 * Parameterized runner: once with "http" and once with "tcp". Tests build clients through client
 * or login; both record each ServerComm in clients so stopClients stops it afterwards, and login
 * also stores the user's snapUserID in userIds for calls that name a user by id. Because the one
 * server serves every test of both runs, name appends a shared counter to each user, lobby, game
 * and grouping name so nothing collides. Recorder collects the listener's callbacks and lets a
 * test wait for an event or an error up to a deadline.
 */
package com.nokia.sm.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Vector;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;

import standin.StandInServer;

/** The library's calls, each through ServerComm against the stand-in, over http and over tcp. */
@RunWith(Parameterized.class)
public class ServerCommTest
{
  /**
   * Created once in startServer and shared by all tests of both protocol runs.
   */
  private static StandInServer server;
  /**
   * Static, so the count keeps growing across the test instances JUnit creates for each method and
   * each protocol.
   */
  private static int users = 0;

  private final String protocol;
  /**
   * Every ServerComm a test made, so stopClients can stop it even after a failed assertion.
   */
  private final Vector clients = new Vector();
  /**
   * Maps each ServerComm made by login to the snapUserID string of its login reply.
   */
  private final Hashtable userIds = new Hashtable();

  /**
   * "{0}" labels each run with its protocol string.
   */
  @Parameters(name = "{0}")
  public static Collection protocols()
  {
    // One row per run. The row's single element becomes the constructor's protocol argument.
    return Arrays.asList(new Object[][] { { "http" }, { "tcp" } });
  }

  public ServerCommTest(String protocol)
  {
    this.protocol = protocol;
  }

  @BeforeClass
  public static void startServer() throws Exception
  {
    server = new StandInServer(0);
  }

  @After
  public void stopClients()
  {
    for (int i = 0; i < clients.size(); i++)
      ((ServerComm) clients.elementAt(i)).stop();
  }

  /** Records what the library hands its listener. */
  static class Recorder implements SnapEventListener
  {
    /**
     * One Vector per processEvents call, so a test can check how events were batched.
     */
    final Vector events = new Vector();
    /**
     * Each error is stored as "code/severity", the form that error(String) searches for.
     */
    final Vector errors = new Vector();

    public synchronized void processEvents(Vector batch)
    {
      // Keeps the batch as handed over. notifyAll wakes a test blocked in event or error.
      events.addElement(batch);
      notifyAll();
    }

    public synchronized void processServerError(int code, String errorMessage, int severity)
    {
      errors.addElement(code + "/" + severity);
      notifyAll();
    }

    /** The first event with the id, waiting up to 10 s */
    synchronized ItemList event(int id) throws InterruptedException
    {
      // Each pass rescans every batch from the start, so an event delivered before the call is
      // found at once.
      long end = System.currentTimeMillis() + 10000;
      while (System.currentTimeMillis() < end)
      {
        for (int i = 0; i < events.size(); i++)
        {
          Vector batch = (Vector) events.elementAt(i);
          for (int j = 0; j < batch.size(); j++)
          {
            // The first match in arrival order wins: with chats "one" and "two" of the same id,
            // "one" is returned.
            if (((ItemList) batch.elementAt(j)).getInteger("id") == id)
              return (ItemList) batch.elementAt(j);
          }
        }
        // Releases the monitor so processEvents can add a batch; the 100 ms bound also rechecks
        // the deadline.
        wait(100);
      }
      throw new AssertionError("no event " + id + " in " + events.size() + " batches");
    }

    synchronized void error(String codeAndSeverity) throws InterruptedException
    {
      long end = System.currentTimeMillis() + 10000;
      while (!errors.contains(codeAndSeverity) && System.currentTimeMillis() < end)
        wait(100);
      // Asserted after the loop so that a timeout fails with the errors seen so far in its
      // message.
      assertTrue(errors + " lacks " + codeAndSeverity, errors.contains(codeAndSeverity));
    }
  }

  private ServerComm client(int port)
  {
    ServerComm comm = new ServerComm("127.0.0.1", port, protocol, 0);
    // Keeps listener polls to one second by default. Some tests change this where they need
    // batching or a long poll.
    comm.setListenTimeOutSeconds(1);
    clients.addElement(comm);
    return comm;
  }

  private static synchronized String name(String base)
  {
    // Pre-increment: on a fresh counter, name("lobby") gives "lobby1" and the next name("a") gives
    // "a2". It is synchronized so two callers never share a number.
    return base + (++users);
  }

  /** A new user, logged in with all of its sessions */
  private ServerComm login(String user)
  {
    ServerComm comm = client(server.getPort());
    // The password is "pw " plus the user name, which buddiesAndMessages rebuilds for its later
    // logins. A login that fails stops the test through assertOk.
    userIds.put(comm, assertOk(comm.extendedLogin(user, "pw " + user, 1, "test")).getString("snapUserID"));
    return comm;
  }

  private static ItemList assertOk(ItemList reply)
  {
    // A reply counts as success when it has no errorCode item. The errorMessage, if any, goes into
    // the failure text.
    assertNull("error " + reply.getItem("errorMessage"), reply.getItem("errorCode"));
    return reply;
  }

  private static int error(ItemList reply)
  {
    // For example, 701 for a wrong password or 704 for a missing lobby in these tests.
    return reply.getInteger("errorCode");
  }

  /** The events fetched by hand, waiting up to 5 s for at least min of them */
  private static Vector fetch(ServerComm comm, int min)
  {
    // Each element of the returned Vector is one event ItemList.
    return assertOk(comm.retrieveAllEvents(min, 5, -1)).getList("callbacks");
  }

  private static ItemList entry(ItemList reply, String list, int index)
  {
    // A list shorter than index + 1 throws out of elementAt, which fails the test.
    return (ItemList) reply.getList(list).elementAt(index);
  }

  /** Two users who meet in a new game room of a new lobby */
  private ServerComm[] meet()
  {
    // Only the lobby name is unique per call; the room is always named "table". Order matters: a
    // joins the lobby before creating the room, and b joins the lobby before the room.
    String lobby = name("lobby");
    ServerComm a = login(name("a"));
    ServerComm b = login(name("b"));
    assertOk(a.createLobby(lobby, null, 10, 1));
    assertOk(a.joinLobby(lobby, null));
    assertOk(a.createGameRoom("table", null, 4, 2, 0));
    assertOk(b.joinLobby(lobby, null));
    assertOk(b.joinGameRoom("table", null));
    return new ServerComm[] { a, b };
  }

  @Test
  public void logsInAndOut() throws Exception
  {
    String user = name("l");
    ServerComm comm = client(server.getPort());
    Recorder recorder = new Recorder();
    comm.addSnapEventListener(recorder);
    PrintStream out = System.out;
    ByteArrayOutputStream trace = new ByteArrayOutputStream();
    // The trace goes to a buffer during the logins and logout so it can be searched. The finally
    // restores System.out even if an assertion fails.
    System.setOut(new PrintStream(trace, true));
    ItemList first, second;
    try
    {
      first = assertOk(comm.extendedLogin(user, "secret", 1, "test"));
      // The extra false argument still has to yield the same snapUserID as the first login.
      second = assertOk(comm.extendedLogin(user, "secret", 1, "test", false));
      assertOk(comm.unifiedLogout());
    }
    finally
    {
      System.setOut(out);
    }
    assertNotNull(first.getString("impsSessionID"));
    assertEquals(first.getString("snapUserID"), second.getString("snapUserID"));
    // The library's trace keeps the session ids out, the one that the logout sends too.
    String session = "\\b" + Pattern.quote(second.getString("snapSessionID")) + "\\b";
    assertFalse(trace.toString(), Pattern.compile(session).matcher(trace.toString()).find());
    // A wrong password answers 701, and the listener also receives it as a non-fatal error.
    assertEquals(701, error(comm.extendedLogin(user, "wrong", 1, "test")));
    recorder.error("701/" + SnapEventListener.SEVERITY_NON_FATAL);

    ServerComm full = client(server.getPort());
    assertOk(full.extendedLogin(name("f"), "pw", "First", "Last", 7300, "Pet?", "Rex", 0, 1, "test", 2, false, "fi_FI"));
    // The 7300 passed in the long extendedLogin above comes back as ageInfo.
    assertEquals(7300, assertOk(full.getUserAge()).getInteger("ageInfo"));

    assertNotNull(assertOk(comm.loginClient(user, "secret", null, null, 30, null, null, -1, -1)).getString("snapSessionID"));
    // A login that comes with a session checks the name and password all the same.
    assertEquals(701, error(comm.loginChat(user, "wrong", null)));
    ServerComm chat = client(server.getPort());
    assertOk(chat.loginChat(user, "secret", null));
    assertEquals(701, error(chat.loginClient(user, "wrong", null, null, 30, null, null, -1, -1)));
    assertOk(comm.logoutClient());
    // After logoutClient, a call that needs the session answers 703.
    assertEquals(703, error(comm.getLobbies()));
    assertNotNull(assertOk(comm.authenticateUser(user, "secret", null)).getString("websessionID"));
    assertEquals(701, error(comm.authenticateUser(user, "wrong", null)));
  }

  @Test
  public void listenerReceivesEventsAndErrors() throws Exception
  {
    ServerComm[] pair = meet();
    Recorder recorder = new Recorder();
    // Set before the listener is added. The batch-size assertion below relies on the minimum of
    // two.
    pair[1].setListenMinEvents(2);
    pair[1].setListenTimeOutSeconds(5);
    pair[1].addSnapEventListener(recorder);
    assertOk(pair[0].sendTextChat("one", null, ServerComm.EVENT_MASK_GROOM_CHAT));
    assertOk(pair[0].sendTextChat("two", null, ServerComm.EVENT_MASK_GROOM_CHAT));
    assertEquals("one", recorder.event(ItemList.GAMEROOM_TEXT_CHAT).getString("message"));
    // The listen settings asked for two events at least, so both came in one batch.
    assertEquals(2, ((Vector) recorder.events.elementAt(0)).size());

    // A message to nobody comes back as an error event, which the listener gets as an error.
    assertOk(pair[1].sendBuddyMessage(name("nobody"), "hello?"));
    // The send itself succeeds; the failure arrives afterwards as an IMPS_ERROR event carrying
    // 704.
    assertEquals(704, recorder.event(ItemList.IMPS_ERROR).getInteger("errorCode"));
    recorder.error("704/" + SnapEventListener.SEVERITY_NON_FATAL);
  }

  @Test
  public void eventsAreFetchedByHand() throws Exception
  {
    ServerComm[] pair = meet();
    assertOk(pair[0].sendTextChat("by hand", null, ServerComm.EVENT_MASK_GROOM_CHAT));
    assertOk(pair[0].sendGamePacket(new byte[] { 1, 2 }));
    // receiveData hands back the game packets alone; the chat waits for the next fetch.
    Vector packets = assertOk(pair[1].receiveData(0, 512, 0)).getList("callbacks");
    assertEquals(1, packets.size());
    assertArrayEquals(new byte[] { 1, 2 }, ((ItemList) packets.elementAt(0)).getByteArray("data"));
    assertEquals("by hand", ((ItemList) fetch(pair[1], 1).elementAt(0)).getString("message"));
    // retrieveEvents hands back its count of events at most, and waits for none beyond the first.
    assertOk(pair[0].sendTextChat("imps", null, ServerComm.EVENT_MASK_GROOM_CHAT));
    assertOk(pair[0].sendTextChat("imps again", null, ServerComm.EVENT_MASK_GROOM_CHAT));
    // Two chats are queued, but the count argument 1 caps the reply at one event.
    assertEquals(1, assertOk(pair[1].retrieveEvents(1, 5, -1)).getList("callbacks").size());
    long start = System.currentTimeMillis();
    // Asks for 5 with one event left. Staying under 4000 ms shows it did not wait out its 5 s.
    assertEquals(1, assertOk(pair[1].retrieveEvents(5, 5, 0)).getList("callbacks").size());
    assertTrue(System.currentTimeMillis() - start < 4000);
    // Nothing is queued and the wait is 0, so an empty callbacks list comes back.
    assertEquals(0, assertOk(pair[1].retrieveEvents(1, 0, -1)).getList("callbacks").size());
  }

  @Test
  public void lobbies()
  {
    String lobby = name("lobby");
    ServerComm a = login(name("a"));
    ServerComm b = login(name("b"));
    String id = assertOk(a.createLobby(lobby, null, 2, 1)).getString("lobbyID");
    // A second lobby with an existing name is refused with 705.
    assertEquals(705, error(b.createLobby(lobby, null, 2, 1)));
    assertOk(a.joinLobby(lobby, null));
    assertOk(b.joinLobby(lobby, null));
    assertEquals(2, assertOk(a.getUsersInLobby(lobby)).getList("userList").size());
    assertOk(a.changeLobbyAttribute("theme", "dark"));
    // An attribute reads back as "name=value".
    assertEquals("theme=dark", assertOk(b.getLobbyAttribute(lobby, null)).getString("attributeValue"));
    assertEquals(id, entry(assertOk(b.selectLobbies("theme=dark", 0)), "lobbyList", 0).getString("lobbyID"));
    boolean listed = false;
    // getLobbies also lists lobbies from other tests, so the new one is searched by name rather
    // than by position.
    Vector all = assertOk(b.getLobbies()).getList("lobbyList");
    for (int i = 0; i < all.size(); i++)
      listed |= lobby.equals(((ItemList) all.elementAt(i)).getString("lobbyName"));
    assertTrue(listed);
    ServerComm c = login(name("c"));
    // The lobby was created with 2 as its third argument and already holds a and b, so c is
    // refused with 708.
    assertEquals(708, error(c.joinLobby(lobby, null)));
    assertOk(b.leaveLobby());
    assertEquals(1, assertOk(a.getUsersInLobby(lobby)).getList("userList").size());
    assertOk(a.deleteLobby(lobby));
    // Joining a deleted lobby answers 704.
    assertEquals(704, error(a.joinLobby(lobby, null)));
  }

  @Test
  public void gameRooms()
  {
    String lobby = name("lobby");
    ServerComm a = login(name("a"));
    ServerComm b = login(name("b"));
    // lobbyID arrives as a string; selectGameRooms below takes it as an int.
    int lobbyId = Integer.parseInt(assertOk(a.createLobby(lobby, null, 10, 1)).getString("lobbyID"));
    assertOk(a.joinLobby(lobby, null));
    String id = assertOk(a.createGameRoom("locked", "open sesame", 2, 2, 0)).getString("gameRoomID");
    assertOk(b.joinLobby(lobby, null));
    // A wrong room password answers 709, and the right one then succeeds.
    assertEquals(709, error(b.joinGameRoom("locked", "guess")));
    assertOk(b.joinGameRoom("locked", "open sesame"));
    assertEquals(2, assertOk(a.getUsersInGameRoom("locked")).getList("userList").size());
    ItemList room = entry(assertOk(b.getGameRooms("*")), "gameRoomList", 0);
    assertEquals(id, room.getString("gameRoomID"));
    // The room was created with a password, so its list entry has hasPassword true.
    assertTrue(room.getBoolean("hasPassword"));
    assertOk(a.changeGameRoomAttribute("mode", "blitz"));
    assertEquals("mode=blitz", assertOk(b.getGameRoomAttribute("locked", null)).getString("attributeValue"));
    assertEquals(id, entry(assertOk(b.selectGameRooms("mode=blitz", lobbyId)), "gameRoomList", 0).getString("gameRoomID"));
    // No room matches the other value, so the list is empty rather than missing.
    assertEquals(0, assertOk(b.selectGameRooms("mode=slow", lobbyId)).getList("gameRoomList").size());
    assertOk(b.leaveGameRoom());
    assertEquals(1, assertOk(a.getUsersInGameRoom("locked")).getList("userList").size());
  }

  @Test
  public void chatAndGamePackets()
  {
    ServerComm[] pair = meet();
    assertOk(pair[0].sendTextChat("Hi, you & me = 100%", null, ServerComm.EVENT_MASK_GROOM_CHAT));
    assertOk(pair[0].sendGamePacket(new byte[] { 0, -1, 10, 44 }));
    assertOk(pair[0].sendGamePacket("to you".getBytes(), (String) userIds.get(pair[1])));
    Vector events = fetch(pair[1], 3);
    assertEquals("Hi, you & me = 100%", ((ItemList) events.elementAt(0)).getString("message"));
    assertArrayEquals(new byte[] { 0, -1, 10, 44 }, ((ItemList) events.elementAt(1)).getByteArray("data"));
    assertEquals("to you", new String(((ItemList) events.elementAt(2)).getByteArray("data")));
    assertOk(pair[0].sendGamePacketToGameServer("move".getBytes()));
    assertEquals("move", new String(((ItemList) fetch(pair[0], 1).lastElement()).getByteArray("data")));
    assertEquals("a b, c\nd", assertOk(pair[0].sendEchoPacket("a b, c\nd")).getString("data"));
  }

  @Test
  public void turnBasedGames()
  {
    String game = name("chess");
    ServerComm a = login(name("a"));
    ServerComm b = login(name("b"));
    ItemList first = assertOk(a.gameStart(game, 0, null, 2));
    // The first gameStart under a new game name has no rivals yet.
    assertEquals(0, first.getList("rivalList").size());
    ItemList second = assertOk(b.gameStart(game, 0, "undo", 2, 60, 10));
    assertEquals(first.getString("gameRoomID"), second.getString("gameRoomID"));
    // The second player with the same game name lands in the same room and sees a as rival, by a's
    // snapUserID.
    assertEquals(userIds.get(a), entry(second, "rivalList", 0).getString("userID"));
    ServerComm c = login(name("c"));
    ServerComm d = login(name("d"));
    ItemList created = assertOk(c.randomStart(game, 0, 1));
    // randomStart reports 1 in createdRoom for the player who opened the room and 0 for the one
    // who joined it.
    assertEquals(1, created.getInteger("createdRoom"));
    ItemList joined = assertOk(d.randomStart(game, null, 0, -1, 1, 2, -1, -1, null, -1));
    assertEquals(0, joined.getInteger("createdRoom"));
    assertEquals(created.getString("gameRoomID"), joined.getString("gameRoomID"));
    // Two games now run under this name: a with b, and c with d. After both stops the count is 0.
    assertEquals(2, entry(assertOk(a.getGameInfo(game)), "gameInfoList", 0).getInteger("numGames"));
    assertOk(a.gameStop(Integer.parseInt(first.getString("gameRoomID"))));
    assertOk(c.gameStop(Integer.parseInt(created.getString("gameRoomID")), "1", "40", "2", "24", null, null, null, null, null));
    assertEquals(0, entry(assertOk(a.getGameInfo(game)), "gameInfoList", 0).getInteger("numGames"));
    // Stopping an already stopped room answers 704.
    assertEquals(704, error(a.gameStop(Integer.parseInt(first.getString("gameRoomID")))));

    String other = name("go");
    ServerComm e = login(name("e"));
    assertOk(e.gameStart(other, null, 1, 0, null, "custom", 2, 2, 0, 30, 5, 1, "fi_FI", 0));
    e.gameStartCancel();
    // gameStartCancel's result is not checked. numPlayers 0 shows that e no longer waits in the
    // game.
    assertEquals(0, entry(assertOk(e.getGameInfo(other)), "gameInfoList", 0).getInteger("numPlayers"));
    assertOk(e.gameStart(other, 0, null, 2));
    assertOk(e.topLevel());
    assertEquals(0, assertOk(e.getUsersInLobby(other)).getList("userList").size());
  }

  @Test
  public void userSettings()
  {
    ServerComm[] pair = meet();
    String bName = name("status");
    ServerComm b = login(bName);
    // The comma tests encoding: list entries are split at commas, so the property has to arrive as
    // one field.
    assertOk(b.changeUserProperty("away, back soon"));
    ItemList found = entry(assertOk(pair[0].findUsers(bName)), "userList", 0);
    assertEquals("away, back soon", found.getString("property"));
    assertTrue(found.getBoolean("online"));
    // An empty search with a limit of 1 returns exactly one user.
    assertEquals(1, assertOk(pair[0].findUsers("", 1)).getList("userList").size());
    // A user who gave no age reads back -1.
    assertEquals(-1, assertOk(b.getUserAge()).getInteger("ageInfo"));

    assertOk(pair[1].setEventMask(-1, ServerComm.EVENT_MASK_NONE));
    // Sent while b's mask is none, so this chat is never delivered. That is why exactly one event
    // is fetched below.
    assertOk(pair[0].sendTextChat("unheard", null, ServerComm.EVENT_MASK_GROOM_CHAT));
    assertOk(pair[1].setEventMask(ServerComm.EVENT_MASK_GROOM_CHAT, -1));
    assertOk(pair[0].sendTextChat("heard", null, ServerComm.EVENT_MASK_GROOM_CHAT));
    Vector events = fetch(pair[1], 1);
    assertEquals(1, events.size());
    assertEquals("heard", ((ItemList) events.elementAt(0)).getString("message"));
  }

  @Test
  public void serviceInfo()
  {
    ServerComm a = login(name("a"));
    ServerComm b = login(name("b"));
    // echo returns its number as the string "42".
    assertEquals("42", assertOk(a.echo(42, null)).getString("data"));
    String group = name("ranked");
    ItemList first = assertOk(a.sortStart(group, 1, 10, 2));
    // The long form of sortStart with the same group lands in the same room and lobby as the short
    // form.
    ItemList second = assertOk(b.sortStart(group, null, 1, 0, 10, 0, 0, 2, null, 0));
    assertEquals(first.getString("gameRoomID"), second.getString("gameRoomID"));
    assertEquals(first.getString("lobbyID"), second.getString("lobbyID"));
    ItemList info = entry(assertOk(a.getGameInfo(group)), "gameInfoList", 0);
    assertEquals(group, info.getString("gameName"));
    assertEquals(2, info.getInteger("numPlayers"));
  }

  @Test
  public void accounts()
  {
    String user = name("acc");
    ServerComm comm = client(server.getPort());
    // The password's "@", comma and space exercise percent-encoding and comma-separated replies.
    assertOk(comm.createUser(user, "p@ss, word", "First", "Last", "blue", "Colour?", null, null, "FI"));
    assertEquals(705, error(comm.createUser(user, "x", null, null, "a", "q", null, null, null)));
    assertEquals("Colour?", assertOk(comm.getSecurityQuestion(user)).getString("question"));
    // The password returns exactly as set, so any ciphering applied on the way has been undone.
    assertEquals("p@ss, word", assertOk(comm.retrievePassword(user, "me@example.org")).getString("password"));
    assertEquals(704, error(comm.retrievePassword(name("nobody"), "me@example.org")));
    // "blue" is the security answer, not the password, so this login fails with 701.
    assertEquals(701, error(comm.extendedLogin(user, "blue", 1, "test")));
    assertOk(comm.extendedLogin(user, "p@ss, word", 1, "test"));
  }

  @Test
  public void assets()
  {
    String aName = name("a");
    ServerComm a = login(aName);
    int userId = Integer.parseInt((String) userIds.get(a));
    String code = name("avatar");
    // i * 7 truncated to a byte covers every byte value, since 7 and 256 share no factor. For
    // example, i = 37 gives 259, stored as 3.
    byte[] data = new byte[3000];
    for (int i = 0; i < data.length; i++)
      data[i] = (byte) (i * 7);
    String assetID = assertOk(a.uploadAsset(3, code, "face", "size=big", data, -1)).getString("assetID");
    ItemList listed = entry(assertOk(a.listAssets(userId, code, null, null, null, null, -1, 0)), "assetList", 0);
    assertEquals(assetID, listed.getString("assetID"));
    // assetLength is the full 3000 bytes, although the upload travels as Base64 text.
    assertEquals(data.length, listed.getInteger("assetLength"));
    ItemList fetched = assertOk(a.fetchAsset(3, code, null, null));
    assertArrayEquals(data, fetched.getByteArray("assetData"));
    assertEquals("size=big", fetched.getString("metaData"));
    assertOk(a.fetchAck(userId, fetched.getString("transactionID")));
    // A transaction can be acknowledged once; the second ack answers 704.
    assertEquals(704, error(a.fetchAck(userId, fetched.getString("transactionID"))));
    ItemList updated = assertOk(a.updateAsset(3, code, "face", "size=small", "new data"));
    assertEquals("new data", updated.getString("assetData"));
    assertEquals("size=small", updated.getString("metaData"));
    String motd = entry(assertOk(a.getMOTD(userId, null)), "messageList", 0).getString("message");
    // Greater than 0 means the user's name appears inside the message, not at its start.
    assertTrue(motd, motd.indexOf(aName) > 0);
  }

  @Test
  public void buddiesAndMessages()
  {
    String aName = name("a");
    String bName = name("b");
    // a has the chat session alone.
    ServerComm a = client(server.getPort());
    ServerComm b = login(bName);
    assertNotNull(assertOk(a.loginChat(aName, "pw " + aName, null)).getString("impsSessionID"));
    assertOk(a.requestBuddy(bName, "play?"));
    // b's first event is a's buddy request, carrying a's name and comment.
    ItemList request = (ItemList) assertOk(b.retrieveEvents(1, 5, -1)).getList("callbacks").elementAt(0);
    assertEquals(aName, request.getString("userName"));
    assertEquals("play?", request.getString("comment"));
    assertOk(b.acceptBuddyRequest(aName));
    assertTrue(((ItemList) fetch(a, 1).elementAt(0)).getBoolean("accepted"));
    // The request was already accepted, so accepting again answers 704.
    assertEquals(704, error(b.acceptBuddyRequest(aName)));
    assertOk(b.setPresence(2, "playing"));
    ItemList presence = (ItemList) fetch(a, 1).elementAt(0);
    assertEquals(2, presence.getInteger("presence"));
    assertEquals("playing", presence.getString("personalMessage"));
    assertEquals(bName, entry(assertOk(a.getBuddyList()), "buddyList", 0).getString("userName"));
    assertOk(b.sendBuddyMessage(aName, "hello, a"));
    assertEquals("hello, a", ((ItemList) fetch(a, 1).elementAt(0)).getString("message"));
    assertOk(a.removeBuddy(bName));
    // Removing a buddy sends the other side an IMPS_BUDDY_REMOVED event.
    assertEquals(ItemList.IMPS_BUDDY_REMOVED, ((ItemList) fetch(b, 1).elementAt(0)).getInteger("id"));
    assertEquals(0, assertOk(a.getBuddyList()).getList("buddyList").size());

    String cName = name("c");
    ServerComm c = login(cName);
    assertOk(c.requestBuddy(aName, "me too"));
    assertOk(a.declineBuddyRequest(cName));
    assertFalse(((ItemList) fetch(c, 1).elementAt(0)).getBoolean("accepted"));
    assertOk(c.logoutChat());
    assertOk(c.unifiedLogout());
    // c is logged out of both sessions, so the message waits and arrives in messageList of c's
    // next login reply.
    assertOk(a.sendBuddyMessage(cName, "while you were out"));
    ItemList back = assertOk(c.extendedLogin(cName, "pw " + cName, 1, "test"));
    assertEquals("while you were out", entry(back, "messageList", 0).getString("message"));
  }

  @Test
  public void rankings()
  {
    ServerComm a = login(name("a"));
    // Grows with users, so each run gets its own grouping: users = 41 gives 1041.
    int grouping = 1000 + users;
    assertOk(a.reportScores(grouping, "ann", "othello", "discs", "40", "level", "2", null, null));
    assertOk(a.reportScores(grouping, "bob", "othello", "discs", "24", "level", "1", null, null, null, null, null,
                            null, null, null, null, null, null, null, "wins", "3"));
    assertOk(a.reportScores(grouping, "cid", "othello", "discs", "33", null, null, null, null));
    ItemList top = assertOk(a.getTopRankings(grouping, "discs", 2, null, null));
    assertEquals(2, top.getList("rankingList").size());
    assertEquals("ann", entry(top, "rankingList", 0).getString("userName"));
    // The top two of 40, 24 and 33 are ann with 40, then cid with "33".
    assertEquals("33", entry(top, "rankingList", 1).getString("statValue"));
    ItemList level = assertOk(a.getTopRankings(grouping, "discs", 10, "level", "1", null, null, null, null, "gameName", "othello", null));
    // Filtering on level "1" leaves only bob's score.
    assertEquals("bob", entry(level, "rankingList", 0).getString("userName"));
    ItemList near = assertOk(a.getProximityRankings(grouping, "discs", "30", 1, 1, null, null));
    assertEquals(2, near.getList("rankingList").size());
    // Sorted 40, 33, 24 gives ranks 1 to 3. Around 30 with one above and one below, the result is
    // 33 at rank 2 and 24 at rank 3.
    assertEquals(2, entry(near, "rankingList", 0).getInteger("rank"));
    assertEquals(3, entry(near, "rankingList", 1).getInteger("rank"));
    ItemList nearLevel = assertOk(a.getProximityRankings(grouping, "discs", "50", 5, 5, "level", "2", null, null, null, null,
                                                         null, null, null));
    assertEquals("ann", entry(nearLevel, "rankingList", 0).getString("userName"));
    // Only ann reported level "2", so her entry is the whole list.
    assertEquals(1, nearLevel.getList("rankingList").size());
    ItemList stats = assertOk(a.getPlayerStatistics(grouping, "bob", "wins", null, null));
    assertEquals("3", entry(stats, "statsList", 0).getString("statValue"));
    ItemList all = assertOk(a.getPlayerStatistics(grouping, "bob", null, "level", "1", null, null, null, null, null, null, null));
    assertEquals(4, all.getList("statsList").size());
  }

  @Test
  public void transportsAndFailures() throws Exception
  {
    // With the trailing true, the constructor contacts the server. Against a closed port below, it
    // throws instead.
    ServerComm eager = new ServerComm("127.0.0.1", server.getPort(), protocol, 0, true);
    clients.addElement(eager);
    assertOk(eager.echo(1, null));
    assertTrue(eager.getMillisSinceLastReply() < 5000);

    StandInServer gone = new StandInServer(0);
    // A server started and stopped at once leaves a port with nothing listening.
    int port = gone.getPort();
    gone.stop();
    try
    {
      new ServerComm("127.0.0.1", port, protocol, 0, true);
      fail("connected to a closed port");
    }
    catch (RuntimeException expected)
    {
    }
    ServerComm unreachable = client(port);
    Recorder recorder = new Recorder();
    unreachable.addSnapEventListener(recorder);
    try
    {
      unreachable.echo(1, null);
      fail("no transport error");
    }
    catch (RuntimeException expected)
    {
    }
    // The failed echo also reaches the listener as TRANSPORT_INTERRUPTED with transport severity.
    recorder.error(ServerComm.TRANSPORT_INTERRUPTED + "/" + SnapEventListener.SEVERITY_TRANSPORT);

    // A poll that the server holds longer than the timeout
    ServerComm slow = login(name("slow"));
    Recorder slowRecorder = new Recorder();
    slow.addSnapEventListener(slowRecorder);
    slow.setTimeout(300);
    // The poll asks the server to wait 3 s, beyond the 300 ms timeout. ServerConnection then
    // answers TRANSPORT_TIMEOUT, which arrives as errorCode.
    assertEquals(ServerComm.TRANSPORT_TIMEOUT, error(slow.retrieveAllEvents(1, 3, -1)));
    slowRecorder.error(ServerComm.TRANSPORT_TIMEOUT + "/" + SnapEventListener.SEVERITY_TRANSPORT);
    // Over tcp the timeout dropped the socket: the next call connects again.
    assertOk(slow.echo(3, null));
  }

  @Test
  public void sessionResetCodeClearsSessions() throws Exception
  {
    ServerComm comm = client(server.getPort());
    Recorder recorder = new Recorder();
    comm.addSnapEventListener(recorder);
    String snapSessionID = assertOk(comm.extendedLogin(name("r"), "pw", 1, "test")).getString("snapSessionID");
    // The session is ended elsewhere; the server's reset code for it clears the client's session
    // ids, so a later call goes without one.
    ServerComm elsewhere = client(server.getPort());
    // elsewhere adopts comm's session id, so its logout ends comm's session.
    elsewhere.setSnapSessionID(snapSessionID);
    assertOk(elsewhere.unifiedLogout());
    int code = 0;
    // The first call can answer the reset code, reported as 702 fatal. Once the ids are cleared,
    // the call answers 703, so the loop retries up to ten times.
    for (int i = 0; i < 10 && code != 703; i++)
      code = error(comm.getLobbies());
    assertEquals(703, code);
    recorder.error("702/" + SnapEventListener.SEVERITY_FATAL);
  }

  @Test
  public void callGoesThroughWhileAPollIsOpen() throws Exception
  {
    ServerComm comm = login(name("p"));
    // Polls that come back at once, again and again: each call still gets its own reply.
    comm.setListenTimeOutSeconds(0);
    comm.addSnapEventListener(new Recorder());
    for (int i = 0; i < 2000; i++)
      assertEquals(String.valueOf(i), assertOk(comm.echo(i, null)).getString("data"));
    // A poll the stand-in holds for its default length; the listener's thread opens it within
    // half a second.
    comm.setListenTimeOutSeconds(-1);
    // Gives the listener's thread time to open the long poll.
    Thread.sleep(1000);
    long start = System.currentTimeMillis();
    assertOk(comm.echo(7, null));
    // Staying under 5 s shows the echo did not queue behind the held poll. ServerConnection takes
    // a new HttpThread or opens a new socket when none is idle.
    assertTrue(System.currentTimeMillis() - start < 5000);
  }
}
