import com.nokia.sm.net.ItemList;
import com.nokia.sm.net.ServerComm;
import com.nokia.sm.net.SnapEventListener;

import java.util.Vector;

/**
 * The library's example, run against the stand-in server: two users log in and meet in a game
 * room; one sends a chat line and a game packet, and the other's listener prints them; then a
 * score is reported and the top rankings printed.
 *
 * Run: java -cp <classpath> ServiceExample <host> <port> <http|tcp>
 */
public class ServiceExample implements SnapEventListener
{
  private final String name;
  private int received = 0;

  ServiceExample(String name)
  {
    this.name = name;
  }

  public synchronized void processEvents(Vector events)
  {
    for (int i = 0; i < events.size(); i++)
    {
      ItemList event = (ItemList) events.elementAt(i);
      int id = event.getInteger("id");
      if (id == ItemList.GAMEROOM_TEXT_CHAT)
        System.out.println(name + " hears " + event.getString("userName") + ": " + event.getString("message"));
      else if (id == ItemList.GAME_PACKET)
        System.out.println(name + " gets a packet from " + event.getString("userName") + ": "
                           + new String(event.getByteArray("data")));
      else
        continue;
      received++;
      notifyAll();
    }
  }

  public void processServerError(int code, String errorMessage, int severity)
  {
    System.out.println(name + " error " + code + " (severity " + severity + "): " + errorMessage);
  }

  public static void main(String[] args) throws Exception
  {
    String host = args[0];
    int port = Integer.parseInt(args[1]);
    String protocol = args[2];

    ServerComm alice = new ServerComm(host, port, protocol, 0);
    ServerComm bob = new ServerComm(host, port, protocol, 0);
    alice.extendedLogin("alice", "secret-a", 1, "example");
    bob.extendedLogin("bob", "secret-b", 1, "example");

    ServiceExample bobsEars = new ServiceExample("bob");
    bob.setListenTimeOutSeconds(1);
    bob.addSnapEventListener(bobsEars);

    alice.createLobby("Othello", null, 10, 1);
    alice.joinLobby("Othello", null);
    alice.createGameRoom("Table 1", null, 2, 2, 0);
    bob.joinLobby("Othello", null);
    bob.joinGameRoom("Table 1", null);

    alice.sendTextChat("Hello, bob!", null, ServerComm.EVENT_MASK_GROOM_CHAT);
    alice.sendGamePacket("d3-c5".getBytes());
    synchronized (bobsEars)
    {
      long end = System.currentTimeMillis() + 10000;
      while (bobsEars.received < 2 && System.currentTimeMillis() < end)
        bobsEars.wait(500);
    }

    alice.reportScores(1, "alice", "Othello", "discs", "40", null, null, null, null);
    bob.reportScores(1, "bob", "Othello", "discs", "24", null, null, null, null);
    Vector rankings = alice.getTopRankings(1, "discs", 10, null, null).getList("rankingList");
    for (int i = 0; i < rankings.size(); i++)
    {
      ItemList entry = (ItemList) rankings.elementAt(i);
      System.out.println("#" + entry.getInteger("rank") + " " + entry.getString("userName") + " "
                         + entry.getString("statValue"));
    }

    alice.unifiedLogout();
    bob.unifiedLogout();
    alice.stop();
    bob.stop();
    // The library's http and event threads run on; the example is done.
    System.exit(0);
  }
}
