package unnamed;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

/**
 * One request to the server: the command, the version, the session and numbered parameters,
 * serialized as "C=cmd&V=version&S=session&1=value&2=value...", each value percent-encoded. Over
 * http the text is the URL's query or the POST body; over tcp it goes down the socket as a line.
 */
public final class ServerRequest {
	public int commandId;
	public StringCipher cipher;
	public String version;
	public String sessionId;

	private String protocol;
	// Parameter numbers and their values, in the order added
	private Vector numbers = new Vector();
	private Vector values = new Vector();

	public ServerRequest(int commandId, String protocol) {
		this.commandId = commandId;
		this.protocol = protocol;
	}

	/**
	 * Adds a parameter. A null value is left out.
	 */
	public void addParam(int number, String value) {
		if (value != null) {
			numbers.addElement(new Integer(number));
			values.addElement(value);
		}
	}

	/**
	 * Adds a binary parameter, sent as its Base64 text.
	 */
	public void addParam(int number, byte[] value) {
		addParam(number, new String(Base64.encode(value)));
	}

	public void addIntParam(int number, int value) {
		addParam(number, String.valueOf(value));
	}

	public String serialize() {
		StringBuffer buf = new StringBuffer("C=").append(commandId);
		if (version != null) {
			buf.append("&V=").append(encode(version));
		}
		if (sessionId != null) {
			buf.append("&S=").append(encode(sessionId));
		}
		for (int i = 0; i < numbers.size(); i++) {
			String number = numbers.elementAt(i).toString();
			String value = (String) values.elementAt(i);
			// A secret parameter goes as ciphered Base64 text, as StringCipher says.
			if (cipher != null && cipher.isAllowedString(commandId, number)) {
				value = cipher.cipherString(Base64.encodeString(value));
			}
			buf.append('&').append(number).append('=').append(encode(value));
		}
		// A socket carries one request a line.
		if ("tcp".equals(protocol)) {
			buf.append('\n');
		}
		return buf.toString();
	}

	/**
	 * Percent-encodes the UTF-8 bytes of a value; MIDP has no URLEncoder.
	 */
	private static String encode(String s) {
		byte[] bytes;
		try {
			bytes = s.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			bytes = s.getBytes();
		}
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < bytes.length; i++) {
			int b = bytes[i] & 0xFF;
			if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9')
					|| b == '-' || b == '_' || b == '.' || b == '~') {
				buf.append((char) b);
			} else {
				buf.append('%').append("0123456789ABCDEF".charAt(b >> 4))
						.append("0123456789ABCDEF".charAt(b & 0xF));
			}
		}
		return buf.toString();
	}
}
