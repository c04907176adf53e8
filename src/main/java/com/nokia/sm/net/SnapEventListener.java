package com.nokia.sm.net;

import java.util.Vector;

/**
 * This interface is implemented by the client to receive async events from the server.
 */
public interface SnapEventListener {
	/**
	 * Values for the severity argument of processServerError.
	 */
	public static final int SEVERITY_NON_FATAL = 0;
	public static final int SEVERITY_REQUIRES_LOGOUT = 1;
	public static final int SEVERITY_FATAL = 2;
	public static final int SEVERITY_TRANSPORT = 3;
	public static final int SEVERITY_TRANSPORT_WARNING = 4;

	/**
	 * Codes in the 988 to 999 range, defined here for use as the code argument of
	 * processServerError.
	 */
	public static final int TIMEOUT_ERROR_CODE = 999;
	public static final int INTERRUPTED_ERROR_CODE = 998;
	public static final int CANTCONNECT_ERROR_CODE = 997;
	public static final int TIMEOUT_WARNING_CODE = 989;
	public static final int LISTENER_ERROR_CODE = 988;

	/**
	 * Process the currently batched events.
	 * @param events
	 */
	public void processEvents(Vector events);

	/**
	 * Receive a reported error from the server
	 * @param code
	 * @param errorMessage
	 * @param severity
	 */
	public void processServerError(int code, String errorMessage, int severity);
}
