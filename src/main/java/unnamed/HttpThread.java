/*
 * Runs one background thread that performs HTTP GET or POST requests one at a time. request stores
 * a URL and an optional form body, sets busy and wakes the worker. The worker sends the request
 * and stores the response bytes or the exception. It then closes the connection, clears busy and
 * notifies threads waiting on lock. getResponse takes the result; if it is called while still
 * busy, it abandons the request. The aborted flag then stops the worker from clearing busy when
 * that late request finishes.
 */
package unnamed;

import com.nokia.sm.net.ServerComm;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class HttpThread implements Runnable{
	private String url;
	/**
	 * Set only by the worker itself, so a request made before the thread has started throws.
	 */
	private boolean running;
	private InputStream stream;
	private HttpConnection connection;
	private String requestBody;
	private byte[] responseData;
	private boolean finished;
	private boolean aborted;
	// True while the worker serves a request, abandoned or not.
	private boolean serving;
	private Exception error;
	public boolean busy;
	/**
	 * Callers wait on this object; it is notified whenever busy is cleared.
	 */
	public Object lock;
	private int threadId;
	
	/**
	 * Returns the last failure and clears it, so each error is reported once.
	 */
	public final Exception takeError() {
		Exception e = this.error;
		this.error = null;
		return e;
	}
	
	public HttpThread(int threadId) {
		this.threadId = threadId;
		this.lock = new Object();
		this.busy = false;
		this.finished = false;
		this.aborted = false;

		Thread thread = new Thread(this);
		
		// The thread starts at once and waits in run until request sets busy.
		thread.start();
	}
	
	/**
	 * Fails unless the worker is running, idle and not still serving an abandoned request.
	 */
	public final synchronized void request(ServerComm client, String url, String body) {
		// An abandoned request still in flight would clear busy for this one when it ends.
		if (this.busy || this.serving) {
			throw new RuntimeException("Http thread busy!");
		}
		if (!this.running || this.finished) {
			throw new RuntimeException("HTTP thread not running!");
		}
		this.url=url;
		this.requestBody = body;
		this.busy = true;
		// Reset so that this request's completion clears busy again.
		this.aborted = false;
		this.notifyAll();
	}
	
	/**
	 * The stream is closed before its connection; IO failures are printed. Nulling the fields
	 * makes a later call skip them.
	 */
	public final synchronized void closeConnection() {
		this.requestBody=null;
		try {
			if (stream!=null) {
				stream.close();
				stream = null;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		try {
			if (connection!=null){
				connection.close();
				connection = null;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Abandons the current request: busy drops and lock waiters wake at once, without waiting for
	 * the worker.
	 */
	public final synchronized void finishRequest(){
		this.busy = false;
		this.aborted = true;

		synchronized(this.lock){
			this.lock.notifyAll();
		}
	}
	
	/**
	 * Takes the stored response and clears it. While still busy it returns null and abandons the
	 * request instead.
	 */
	public final byte[] getResponse() {
		synchronized (this) {
			byte[] r = this.responseData;
			this.responseData = null;
			this.requestBody = null;
			if (!this.busy) {
				return r;
			}
			this.finishRequest();
			return null;
		}
	}

	public final String toString(){
		return "["+this.threadId+"]";
	}
	public final void run(){
		this.running = true;
		while(running){
			try{
				synchronized(this){
					while(running && !this.busy){
						try {
							this.wait();
						} catch (InterruptedException e) {
						}
					}
					// Recorded under the monitor, so request can see that a request is still in
					// flight.
					this.serving = this.busy;
				}
				this.error = null;
				// The third argument asks for timeout exceptions.
				connection = (HttpConnection)Connector.open(this.url, Connector.READ_WRITE, true);
				connection.setRequestProperty("Connection", "close");
				if (requestBody == null) {
					connection.setRequestMethod(HttpConnection.GET);
				} else {
					connection.setRequestMethod(HttpConnection.POST);
					connection.setRequestProperty("Content-type", "application/x-www-form-urlencoded");
					DataOutputStream out = new DataOutputStream(connection.openOutputStream());
					// write(int) sends only the low 8 bits of each char.
					for (int i=0; i<requestBody.length(); ++i) {
						out.write(requestBody.charAt(i));
					}
					
					try{
						out.flush();
						out.close();
					} catch (Exception e2) {}

					requestBody = null;
				}

				int response;

				// A non-OK status is stored as text such as "404 Not Found" rather than as an
				// error.
				if ((response=connection.getResponseCode())!=HttpConnection.HTTP_OK) {
					responseData = ("" + response + " " + connection.getResponseMessage()).getBytes();
				} else {
					stream=connection.openInputStream();
					
					int i = (int)connection.getLength();
					if (i>=0) {
						DataInputStream in = new DataInputStream(stream);
						
						ByteArrayOutputStream data = new ByteArrayOutputStream();
						byte[] buf = new byte[1024];
						int remaining = i;
						while (remaining > 0) {
							// Reads at most the buffer size or the bytes left: a length of 2500
							// takes up to 1024, 1024, then 452.
							int n = in.read(buf, 0, Math.min(buf.length, remaining));
							if (n < 0) {
								// The stream ended before the declared length, so the request
								// fails and is recorded in error.
								throw new EOFException();
							}
							data.write(buf, 0, n);
							remaining -= n;
						}
						responseData = data.toByteArray();
					} else {
						// Length unknown: read byte by byte until the stream ends
						ByteArrayOutputStream out = new ByteArrayOutputStream();
						
						while((i=stream.read())>0) {
							if (i == 13) continue; // skip carriage returns
							out.write(i);
						}
						responseData = out.toByteArray();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				this.error = e;
			} finally {
				// Runs on success and failure alike, so no stream or connection outlives a
				// request.
				this.closeConnection();
			}

			synchronized(this){
				this.serving = false;
				// An abandoned request had busy cleared by finishRequest, and a newer caller may
				// not own it.
				if(this.running && !this.aborted){
					this.clearBusy();
				}
			}
		}

		this.finished = true;
	}

	/**
	 * Clears busy under this object's monitor, then wakes waiters on lock.
	 */
	public final void clearBusy(){
		synchronized(this){
			this.busy = false;
		}

		synchronized(this.lock){
			this.lock.notifyAll();
		}
	}
}
