/*
 * Runs hand-built server replies through ReturnValues.parseRawData and checks the ItemList that
 * comes back, field by field, by name and type. Each reply is a status line followed by
 * comma-separated rows, and the command number passed along picks the layout that is expected.
 * Text fields go through the b64 helper, so commas inside them stay within one field. The
 * ServerComm field supplies the cipher and is stopped after every test.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.nokia.sm.net.ItemList;
import com.nokia.sm.net.ServerComm;

import java.util.Vector;

import org.junit.After;
import org.junit.Test;

/** Replies of each kind come out under ReturnValues' names and types. */
public class ReturnValuesTest
{
  /**
   * Each test instance gets its own ServerComm; parseRawData takes it, and the password test
   * builds its wire text with this object's cipher.
   */
  private final ServerComm comm = new ServerComm("127.0.0.1", 1, "http", 0);

  @After
  public void stop()
  {
    // JUnit runs this after every test method, so no test leaves its ServerComm running.
    comm.stop();
  }

  private ItemList parse(String reply, int cmd)
  {
    return ReturnValues.parseRawData(comm, reply, cmd);
  }

  private static String b64(String s)
  {
    return Base64.encodeString(s);
  }

  /**
   * Fetches the element at the given index of the named list and casts it to ItemList, so every
   * list element is expected to be an ItemList.
   */
  private static ItemList at(ItemList reply, String list, int index)
  {
    return (ItemList) reply.getList(list).elementAt(index);
  }

  @Test
  public void scalarsThenListsSeparatedByAnEmptyLine()
  {
    // A command 1 reply has four scalars on the first row, then one buddy row per line, an empty
    // line, then message rows. The personal message contains a comma, yet it stays one field
    // because it is Base64 encoded.
    ItemList login = parse("200 OK\nw1,i2,s3,7\n" + b64("ann") + ",2," + b64("busy, back soon") + "\n\n"
                           + b64("bob") + "," + b64("hi") + "\n", 1);
    assertEquals("w1", login.getString("webSessionID"));
    assertEquals("s3", login.getString("snapSessionID"));
    assertEquals("7", login.getString("snapUserID"));
    assertEquals(1, login.getList("buddyList").size());
    assertEquals(2, at(login, "buddyList", 0).getInteger("presence"));
    assertEquals("busy, back soon", at(login, "buddyList", 0).getString("personalMessage"));
    assertEquals("hi", at(login, "messageList", 0).getString("message"));

    // With the empty line directly after the scalars, buddyList comes back as an empty list rather
    // than null, and the following row still lands in messageList.
    ItemList empty = parse("200 OK\nw1,i2,s3,7\n\n" + b64("bob") + "," + b64("hi") + "\n", 1);
    assertEquals(0, empty.getList("buddyList").size());
    assertEquals("bob", at(empty, "messageList", 0).getString("userName"));
  }

  @Test
  public void emptyFieldsKeepTheirPlaces()
  {
    // Empty fields between commas keep their positions, so description is null while assetLength,
    // assetData, isFree and transactionID still map to their own slots. The data field carries
    // Base64 of raw bytes, including a negative one.
    ItemList asset = parse("200 OK\n3,avatar,12,,," + 2 + ",ff," + new String(Base64.encode(new byte[] { 1, -2 }))
                           + ",,1,77\n", 251);
    assertNull(asset.getItem("description"));
    assertEquals(2, asset.getInteger("assetLength"));
    assertArrayEquals(new byte[] { 1, -2 }, asset.getByteArray("assetData"));
    assertTrue(asset.getBoolean("isFree"));
    assertEquals("77", asset.getString("transactionID"));

    // Each command 125 row becomes one gameRoomList entry. hasPassword reads "1" as true and
    // "false" as false, and a maxUsers of -1 comes through as is.
    ItemList rooms = parse("200 OK\n5," + b64("Table, 1") + ",4,1,2,1\n6," + b64("Open") + ",4,0,-1,false\n", 125);
    assertEquals("Table, 1", at(rooms, "gameRoomList", 0).getString("gameRoomName"));
    assertTrue(at(rooms, "gameRoomList", 0).getBoolean("hasPassword"));
    assertEquals(-1, at(rooms, "gameRoomList", 1).getInteger("maxUsers"));
    assertFalse(at(rooms, "gameRoomList", 1).getBoolean("hasPassword"));
  }

  @Test
  public void passwordIsCipheredOnTheWireAndReadInPlain()
  {
    // The wire form is the Base64 text run through cipherString, and the next line checks that it
    // really differs from the plain Base64.
    String wire = comm.cipher.cipherString(b64("p@ss, word"));
    assertFalse(wire.equals(b64("p@ss, word")));
    assertEquals("p@ss, word", parse("200 OK\n" + wire + "\n", 204).getString("password"));
    // Only the fields that the cipher covers are deciphered.
    assertEquals(wire, parse("200 OK\n" + wire + "\n", 201).getString("websessionID"));
  }

  @Test
  public void callbacksAreTypedByTheirId()
  {
    // Each command 3 row is a callback whose first field is its id. The fields after the id take
    // names that depend on that id, and an unlisted id such as 999 still yields an entry holding
    // its id.
    Vector events = parse("200 OK\n112," + b64("ann") + "," + b64("hello, all") + "\n116," + b64("ann") + ","
                          + new String(Base64.encode(new byte[] { 0, 9 })) + "\n303,704," + b64("No such user")
                          + "\n307," + b64("bob") + ",," + b64("away") + "\n999,x\n", 3).getList("callbacks");
    ItemList chat = (ItemList) events.elementAt(0);
    assertEquals(ItemList.GAMEROOM_TEXT_CHAT, chat.getInteger("id"));
    assertEquals("hello, all", chat.getString("message"));
    assertArrayEquals(new byte[] { 0, 9 }, ((ItemList) events.elementAt(1)).getByteArray("data"));
    assertEquals(704, ((ItemList) events.elementAt(2)).getInteger("errorCode"));
    assertEquals("No such user", ((ItemList) events.elementAt(2)).getString("errorMessage"));
    assertNull(((ItemList) events.elementAt(3)).getItem("presence"));
    assertEquals("away", ((ItemList) events.elementAt(3)).getString("personalMessage"));
    assertEquals(999, ((ItemList) events.elementAt(4)).getInteger("id"));
  }

  @Test
  public void errorStatusLineGivesCodeMessageAndTheRest()
  {
    // In an error reply, the status line splits into a numeric code and the rest of that line as
    // the message. The later lines are joined with newlines into "additional", and the command's
    // usual fields are absent.
    ItemList error = parse("702 Invalid session\nfirst\nsecond\n", 125);
    assertEquals(702, error.getInteger("errorCode"));
    assertEquals("Invalid session", error.getString("errorMessage"));
    assertEquals("first\nsecond", error.getString("additional"));
    assertNull(error.getItem("gameRoomList"));
    // A status line with no message
    assertEquals("", parse("755\n", 311).getString("errorMessage"));
  }
}
