/*
 * Checks that a request made while an earlier one is still waiting gets the newer reply, not the
 * late older one. A local server thread replies to each request with its path as the body, and
 * holds "/old" for a second after it counts down a latch. The test sends "/old", waits for the
 * latch, sends "/new" once the worker accepts it, then waits on the thread's lock until it is no
 * longer busy.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;

/** The http transport's thread serves one request at a time, each with its own reply. */
public class HttpThreadTest
{
  /** Waits out a refusal while the thread's worker is not free */
  private static void request(HttpThread thread, String url) throws InterruptedException
  {
    // Retries every 10 ms with no limit, so a worker that never frees up hangs the test.
    while (true)
    {
      try
      {
        thread.request(null, url, null);
        return;
      }
      catch (RuntimeException e)
      {
        Thread.sleep(10);
      }
    }
  }

  @Test
  public void requestAfterAnAbandonedOneGetsItsOwnReply() throws Exception
  {
    // Answers each request with its path, "/old" after a second.
    final ServerSocket server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
    final CountDownLatch oldArrived = new CountDownLatch(1);
    Thread answering = new Thread()
    {
      public void run()
      {
        try
        {
          while (true)
          {
            Socket socket = server.accept();
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
            // A request line reads like "GET /old HTTP/1.0", so field 1 is the path.
            String path = in.readLine().split(" ")[1];
            // Reads header lines up to the blank line that ends them.
            while (in.readLine().length() > 0)
              ;
            if (path.equals("/old"))
            {
              oldArrived.countDown();
              Thread.sleep(1000);
            }
            OutputStream out = socket.getOutputStream();
            // ISO-8859-1 gives one byte per character, so the path's length is the body's byte
            // count.
            out.write(("HTTP/1.0 200 OK\r\nContent-Length: " + path.length() + "\r\n\r\n" + path).getBytes("ISO-8859-1"));
            socket.close();
          }
        }
        catch (Exception e)
        {
        }
      }
    };
    answering.setDaemon(true);
    answering.start();
    String url = "http://127.0.0.1:" + server.getLocalPort();
    try
    {
      HttpThread thread = new HttpThread(0);
      request(thread, url + "/old");
      oldArrived.await();
      // The server is still holding "/old" at this point, so no reply can be there yet.
      assertNull(thread.getResponse());
      request(thread, url + "/new");
      synchronized (thread.lock)
      {
        long end = System.currentTimeMillis() + 5000;
        // wait releases the lock between checks; after 5 s it stops waiting and leaves the outcome
        // to the assertion.
        while (thread.busy && System.currentTimeMillis() < end)
          thread.lock.wait(100);
      }
      assertEquals("/new", new String(thread.getResponse()));
    }
    finally
    {
      server.close();
    }
  }
}
