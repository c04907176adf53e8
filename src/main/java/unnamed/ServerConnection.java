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
 * MIDP sockets that carry a request a line and a reply up to a zero byte.
 */
public final class ServerConnection {
	public boolean connected;

	// The idle HttpThreads. One serves one request at a time and comes back here once its caller
	// has taken the reply, so a call that finds none idle (an event poll open, say) gets a new one.
	private final Vector httpThreads = new Vector();
	private int httpThreadCount;

	// The idle tcp connections, each { StreamConnection, InputStream, OutputStream }. One carries
	// one request at a time, so a call that finds none idle opens one.
	private final Vector sockets = new Vector();
	private String host;
	private int port;
	// The tcp caller, for its timeout
	private ServerComm comm;
	private Timer timer;

	public ServerConnection() {
	}

	/**
	 * Opens a tcp connection to the server and keeps it for the next request; a failure throws.
	 */
	public synchronized void connect(String host, int port, ServerComm comm) {
		this.host = host;
		this.port = port;
		this.comm = comm;
		Object[] connection;
		try {
			connection = open();
		} catch (IOException e) {
			throw new RuntimeException(e.toString());
		}
		if (timer == null) {
			timer = new Timer();
		}
		// Published last, so that a request that takes it sees the fields above.
		sockets.addElement(connection);
		connected = true;
	}

	private Object[] open() throws IOException {
		StreamConnection socket = (StreamConnection) Connector.open("socket://" + host + ":" + port);
		try {
			return new Object[] { socket, socket.openInputStream(), socket.openOutputStream() };
		} catch (IOException e) {
			close(socket);
			throw e;
		}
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
	 * A non-zero hideTraceParam leaves the request untraced: 1 for the event polls (3, 311), 2 for
	 * gameStartCancel and echo (9, 99).
	 */
	public byte[] sendHttpRequest(String url, String postData, ServerComm comm,
			int hideTraceParam) throws IOException {
		if (hideTraceParam == 0) {
			// Traced up to the command: the parameters carry session ids and passwords.
			int params = url.indexOf('&');
			System.out.println("ServerConnection: " + (params < 0 ? url : url.substring(0, params)));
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
		Exception error;
		byte[] response;
		boolean abandoned;
		synchronized (thread) {
			abandoned = thread.busy;
			error = thread.takeError();
			response = thread.getResponse();
		}
		if (abandoned) {
			// Its worker still waits on the server: never reused.
			return null;
		}
		httpThreads.addElement(thread);
		if (error != null) {
			throw new IOException(error.toString());
		}
		return response;
	}

	private HttpThread startHttp(String url, String body, ServerComm comm) {
		HttpThread thread;
		synchronized (httpThreads) {
			if (httpThreads.isEmpty()) {
				thread = new HttpThread(httpThreadCount++);
			} else {
				thread = (HttpThread) httpThreads.lastElement();
				httpThreads.removeElementAt(httpThreads.size() - 1);
			}
		}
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

	/**
	 * Sends one request down an idle socket, or a new one, and reads its reply up to a zero byte,
	 * waiting up to comm's timeout. A timed-out or dropped socket is closed and throws, and the
	 * next call connects again; msgOnEmpty is false for the event polls, which do not trace a
	 * dropped socket.
	 */
	public byte[] sendAndAwait(String data, boolean msgOnEmpty) throws IOException {
		Object[] connection = null;
		synchronized (sockets) {
			if (!sockets.isEmpty()) {
				connection = (Object[]) sockets.lastElement();
				sockets.removeElementAt(sockets.size() - 1);
			}
		}
		if (connection == null) {
			connection = open();
		}
		final StreamConnection socket = (StreamConnection) connection[0];
		final boolean[] timedOut = new boolean[1];
		TimerTask watchdog = new TimerTask() {
			public void run() {
				timedOut[0] = true;
				close(socket);
			}
		};
		timer.schedule(watchdog, comm.getTimeout());
		try {
			OutputStream out = (OutputStream) connection[2];
			out.write(data.getBytes());
			out.flush();
			InputStream in = (InputStream) connection[1];
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			int c;
			while ((c = in.read()) > 0) {
				reply.write(c);
			}
			if (c < 0) {
				throw new IOException("Connection closed");
			}
			// A watchdog that has already fired has closed the socket.
			if (watchdog.cancel()) {
				sockets.addElement(connection);
			}
			return reply.toByteArray();
		} catch (IOException e) {
			connected = false;
			close(socket);
			if (timedOut[0]) {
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

	private static void close(StreamConnection socket) {
		try {
			socket.close();
		} catch (IOException e) {
		}
	}

	private static byte[] timeoutReply() {
		return (ServerComm.TRANSPORT_TIMEOUT + " NetworkTimeoutError").getBytes();
	}
}
