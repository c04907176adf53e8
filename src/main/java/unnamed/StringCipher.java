package unnamed;

/**
 * Ciphers the secret fields of the protocol: the password that retrievePassword's reply carries,
 * and the password parameters of the login and account requests. A secret value travels as its
 * Base64 text with each character mirrored within the Base64 alphabet ('A' and '/', 'B' and '+',
 * ...). The mirror is its own inverse, so one method ciphers and deciphers, and ciphered Base64
 * text stays one token of Base64 text.
 */
public final class StringCipher {
	private static final String ALPHABET =
			"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

	// Commands with a secret field; each index matches secretFields. A reply's field goes by its
	// name, a request's parameter by its number.
	private static final int[] secretCommands = { 204, 1, 103, 201, 202, 301 };
	private static final String[] secretFields = { "password", "2", "2", "2", "2", "2" };

	public boolean isAllowedString(int cmd, String fieldName) {
		for (int i = 0; i < secretCommands.length; i++) {
			if (cmd == secretCommands[i] && secretFields[i].equals(fieldName)) {
				return true;
			}
		}
		return false;
	}

	public String cipherString(String s) {
		StringBuffer buf = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			int index = ALPHABET.indexOf(c);
			// Characters outside the alphabet, such as the '=' padding, stay as they are.
			buf.append(index < 0 ? c : ALPHABET.charAt(63 - index));
		}
		return buf.toString();
	}
}
