package unnamed;

import com.nokia.sm.net.ServerComm;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * ServerComm's platform adapter: sends requests over http through HttpThreads, or over tcp through
 * one MIDP socket that carries a request a line and a reply up to a zero byte.
 */
public final class ServerConnection {
	public boolean connected;

	// One HttpThread serves one request at a time, so a call that finds them all busy (an event
	// poll open, say) gets a new one.
	private final Vector httpThreads = new Vector();

	// The tcp caller, for its timeout
	private ServerComm comm;
	private StreamConnection socket;
	private InputStream in;
	private OutputStream out;
	private Timer timer;
	private boolean timedOut;

	public ServerConnection() {
	}

	public void connect(String host, int port, ServerComm comm) {
		this.comm = comm;
		try {
			socket = (StreamConnection) Connector.open("socket://" + host + ":" + port);
			in = socket.openInputStream();
			out = socket.openOutputStream();
		} catch (IOException e) {
			throw new RuntimeException(e.toString());
		}
		if (timer == null) {
			timer = new Timer();
		}
		connected = true;
	}

	/**
	 * Makes the first contact with the server over http; a failure throws.
	 */
	public void initHttp(String url) throws IOException {
		// No caller yet whose timeout applies: waits for the reply.
		exchange(url, null, null, Long.MAX_VALUE / 2);
	}

	/**
	 * Sends one http request and waits for its reply up to comm's timeout. A timed-out request is
	 * abandoned and answered with TRANSPORT_TIMEOUT as its status, which ServerComm reports.
	 * hideTraceParam is non-zero for the calls made too often to trace (the event polls).
	 */
	public byte[] sendHttpRequest(String url, String postData, ServerComm comm,
			int hideTraceParam) throws IOException {
		if (hideTraceParam == 0) {
			System.out.println("ServerConnection: " + url);
		}
		byte[] response = exchange(url, postData, comm, comm.getTimeout());
		return (response != null) ? response : timeoutReply();
	}

	/**
	 * Hands the request to an HttpThread and waits up to timeout ms for its reply; null when it
	 * timed out. A failed request throws.
	 */
	private byte[] exchange(String url, String body, ServerComm comm, long timeout) throws IOException {
		HttpThread thread = startHttp(url, body, comm);
		long end = System.currentTimeMillis() + timeout;
		synchronized (thread.lock) {
			long left;
			while (thread.busy && (left = end - System.currentTimeMillis()) > 0) {
				try {
					thread.lock.wait(left);
				} catch (InterruptedException e) {
				}
			}
		}
		Exception error = thread.takeError();
		byte[] response;
		synchronized (httpThreads) {
			response = thread.getResponse();
			if (response == null && error == null) {
				// Abandoned while its worker still waits on the server: never reused.
				httpThreads.removeElement(thread);
				return null;
			}
		}
		if (error != null) {
			throw new IOException(error.toString());
		}
		return response;
	}

	private HttpThread startHttp(String url, String body, ServerComm comm) {
		synchronized (httpThreads) {
			for (int i = 0; i < httpThreads.size(); i++) {
				HttpThread thread = (HttpThread) httpThreads.elementAt(i);
				if (!thread.busy) {
					thread.request(comm, url, body);
					return thread;
				}
			}
			HttpThread thread = new HttpThread(httpThreads.size());
			httpThreads.addElement(thread);
			while (true) {
				try {
					thread.request(comm, url, body);
					return thread;
				} catch (RuntimeException e) {
					// Its worker thread has not started yet.
					Thread.yield();
				}
			}
		}
	}

	/**
	 * Sends one request down the socket and reads its reply up to a zero byte, waiting up to
	 * comm's timeout. Calls do not interleave. A dropped socket throws, and the next call
	 * reconnects; msgOnEmpty is false for the event polls, which do not trace a dropped socket.
	 */
	public synchronized byte[] sendAndAwait(String data, boolean msgOnEmpty) throws IOException {
		timedOut = false;
		TimerTask watchdog = new TimerTask() {
			public void run() {
				timedOut = true;
				close();
			}
		};
		timer.schedule(watchdog, comm.getTimeout());
		try {
			out.write(data.getBytes());
			out.flush();
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			int c;
			while ((c = in.read()) > 0) {
				reply.write(c);
			}
			if (c < 0) {
				throw new IOException("Connection closed");
			}
			return reply.toByteArray();
		} catch (IOException e) {
			close();
			if (timedOut) {
				return timeoutReply();
			}
			if (msgOnEmpty) {
				System.out.println("ServerConnection: " + e.toString());
			}
			throw e;
		} finally {
			watchdog.cancel();
		}
	}

	private void close() {
		connected = false;
		try {
			socket.close();
		} catch (IOException e) {
		}
	}

	private static byte[] timeoutReply() {
		return (ServerComm.TRANSPORT_TIMEOUT + " NetworkTimeoutError").getBytes();
	}
}
