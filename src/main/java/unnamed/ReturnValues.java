/*
 * Turns a server reply into an ItemList. The reply's first line is a status header: a code other
 * than 200 yields errorCode, errorMessage and additional items and stops there. For 200, the
 * command code picks a schema from three tables that match by index. Scalar fields are then read
 * one comma- or line-separated token at a time, and list fields are read one line per entry.
 * parseRawData is static synchronized, so all parsing is serialized on the class.
 */
package unnamed;

import com.nokia.sm.net.ItemList;
import com.nokia.sm.net.ServerComm;
import com.nokia.sm.util.StringTokenizer;

import java.util.Vector;

/**
 * Utility to encapsulate all the various return values from the server.
 */
public final class ReturnValues {

	/**
	 * Built once in the static block below, so specs[i] describes the reply to commandCodes[i].
	 */
	private static FieldSchema[] specs;

	// Command codes; each index matches fieldNames and fieldTypes
	private static final int[] commandCodes = {
			1, 2, 3, 5, 6, 7, 8, 9, 10, 260,
			ItemList.ECHO,
			103, 104, 106, 107, 109, 110, 112, 113, 114, 115, 116, 117,
			118, 119, 121, 122, 123, 124, 125, 126, 127, 128, 129, 130,
			131, 132, 133, 134, 135,
			201, 202, 203, 204, 205, 206, 207, 208, 209, 210, 211, 212,
			213, 214, 215, 216, 217, 218, 219, 220, 221,
			250, 251, 252, 253, 254, 265,
			301, 302, 303, 305, 306, 307, 308, 309, 310, 311, 312,
			313, 314, 315
	};

	/**
	 * Each row must be as long as the matching fieldTypes row, and both tables need one row per
	 * commandCodes entry, or replies are mapped to the wrong names.
	 */
	private static final String[][] fieldNames = {
			{ "webSessionID", "impsSessionID", "snapSessionID", "snapUserID",
					"buddyList", "messageList" },
			{ },
			{ "callbacks" },
			{ "lobbyID", "gameRoomID", "rivalList" },
			{ "lobbyID", "gameRoomID", "createdRoom", "rivalList" },
			{ },
			{ },
			{ },
			{ "lobbyID", "gameRoomID" },
			{ "gameInfoList" },
			{ "data" },
			{ "snapSessionID", "snapUserID" },
			{ },
			{ "lobbyID" },
			{ },
			{ },
			{ },
			{ "attributeValue" },
			{ "gameRoomList" },
			{ "lobbyList" },
			{ },
			{ "gameRoomID" },
			{ },
			{ },
			{ "attributeValue" },
			{ },
			{ },
			{ },
			{ "ageInfo" },
			{ "gameRoomList" },
			{ "lobbyList" },
			{ "userList" },
			{ "userList" },
			{ "userList" },
			{ "callbacks" },
			{ "data" },
			{ },
			{ },
			{ },
			{ },
			{ "websessionID" },
			{ },
			{ },
			{ "password" },
			{ "question" },
			{ },
			{ "playerList" },
			{ },
			{ "accountList" },
			{ },
			{ "quote" },
			{ },
			{ },
			{ },
			{ "favoriteList" },
			{ },
			{ },
			{ },
			{ "alertList" },
			{ "messageList" },
			{ "message" },
			{ "assetList" },
			{ "gameClassID", "assetClass", "assetID", "description",
					"metaData", "assetLength", "checksum", "assetData",
					"locale", "isFree", "transactionID" },
			{ "gameClassID", "assetClass", "assetID", "description",
					"metaData", "assetLength", "checksum", "assetData",
					"locale", "isFree", "transactionID" },
			{ "assetID" },
			{ },
			{ "messageList" },
			{ "impsSessionID" },
			{ "buddyList" },
			{ },
			{ },
			{ },
			{ },
			{ },
			{ },
			{ },
			{ "callbacks" },
			{ "rankingList" },
			{ "rankingList" },
			{ "statsList" },
			{ }
	};

	// Field type codes: 0 int, 1 boolean, 2 string, 3 encoded string,
	// 4 encoded bytes, 5 and above are lists
	private static final byte[][] fieldTypes = {
			{ 2, 2, 2, 2, 16, 15 },
			new byte[0],
			{ 5 },
			{ 2, 2, 9 },
			{ 2, 2, 0, 9 },
			new byte[0],
			new byte[0],
			new byte[0],
			{ 2, 2 },
			{ 20 },
			{ 2 },
			{ 2, 2 },
			new byte[0],
			{ 2 },
			new byte[0],
			new byte[0],
			new byte[0],
			{ 3 },
			{ 7 },
			{ 8 },
			new byte[0],
			{ 2 },
			new byte[0],
			new byte[0],
			{ 3 },
			new byte[0],
			new byte[0],
			new byte[0],
			{ 0 },
			{ 7 },
			{ 8 },
			{ 9 },
			{ 9 },
			{ 10 },
			{ 5 },
			{ 3 },
			new byte[0],
			new byte[0],
			new byte[0],
			new byte[0],
			{ 2 },
			new byte[0],
			new byte[0],
			{ 2 },
			{ 3 },
			new byte[0],
			{ 11 },
			new byte[0],
			{ 12 },
			new byte[0],
			{ 3 },
			new byte[0],
			new byte[0],
			new byte[0],
			{ 13 },
			new byte[0],
			new byte[0],
			new byte[0],
			{ 14 },
			{ 15 },
			{ 3 },
			{ 19 },
			{ 2, 2, 2, 3, 3, 0, 2, 4, 0, 1, 2 },
			{ 2, 2, 2, 3, 3, 0, 2, 3, 0, 1, 2 },
			{ 2 },
			new byte[0],
			{ 15 },
			{ 2 },
			{ 16 },
			new byte[0],
			new byte[0],
			new byte[0],
			new byte[0],
			new byte[0],
			new byte[0],
			new byte[0],
			{ 5 },
			{ 17 },
			{ 17 },
			{ 18 },
			new byte[0]
	};

	// Initialize the static field collection
	static {
		// Pairs names with types by position.
		specs = new FieldSchema[fieldNames.length];
		for (int i = 0; i < specs.length; i++) {
			specs[i] = new FieldSchema(fieldNames[i], fieldTypes[i]);
		}
	}

	// Pass a command code
	private static FieldSchema findSpec(int code) {
		// A linear search where the first match wins; an unknown code throws, and parseRawData
		// rethrows that unchanged.
		for (int i = 0; i < commandCodes.length; i++) {
			if (code == commandCodes[i]) {
				return specs[i];
			}
		}
		throw new RuntimeException("Rogue return value: " + code);
	}

	/**
	 * Newline alone delimits here, so commas stay inside each entry. The loop ends at the end of
	 * input or at an empty line, where the tokenizer returns null. Type 5 entries go to
	 * CallbackParser; every other list type goes to ResultListParser with its type. The caller's
	 * delimiters are restored afterwards.
	 */
	private static Vector parseList(StringTokenizer t, int type) {
		String delimiters = t.getDelimiters();
		t.setDelimiters("\n");
		String line;
		Vector list = new Vector();
		while ((line = t.nextToken()) != null) {
			line = line.trim();
			ItemList resp;
			if (type == 5) {
				resp = CallbackParser.parseCallback(line);
			} else {
				resp = ResultListParser.parseList(line, type);
			}
			list.addElement(resp);
		}
		t.setDelimiters(delimiters);
		return list;
	}

	private static StringTokenizer parseHeader(ServerComm comm,
			StringTokenizer t, ItemList list) {
		String delimiters = t.getDelimiters();
		t.setDelimiters("\n");
		// The header line is split on whitespace; its first word is the status.
		StringTokenizer s = new StringTokenizer(t.nextToken());
		try {
			int code = Integer.parseInt(s.nextToken());
			// For "404 Not found\nline a\nline b" this gives errorCode 404, errorMessage "Not
			// found" and additional "line a\nline b".
			if (code != 200) {
				list.setItem("errorCode", new Integer(code));
				list.setItem("errorMessage", s.getRemainder());

				StringBuffer buf = new StringBuffer();
				while (t.hasMoreTokens()) {
					buf.append(t.nextToken());
					if (t.hasMoreTokens()) {
						buf.append("\n");
					}
				}

				list.setItem("additional", buf.toString());
				// Returning null leaves the tokenizer on newline delimiters; the caller detects
				// the error through the list being non-empty.
				return null;
			}
		} catch (NumberFormatException e) {
			// A missing or non-numeric status, including an empty header line, becomes an
			// unchecked error.
			throw new RuntimeException("Invalid SNAP Mobile return code: "
					+ e.getMessage());
		}
		t.setDelimiters(delimiters);
		return t;
	}

	/**
	 * Parses raw data sent back from the server into an ItemList.
	 * @param comm
	 * @param s
	 * @param cmd
	 * @return
	 */
	public static final synchronized ItemList parseRawData(ServerComm comm,
			String s, int cmd) {

		// Static synchronized, so only one parse runs at a time across all threads.
		// The data is not traced: it carries session ids and passwords.
		System.out.println("ReturnValues.parseRawData(), cmd = " + cmd);
		try {
			StringCipher cipher = comm.cipher;
			// Empty or null input gives null, not an empty list.
			if (s == null || s.equals("")) {
				return null;
			}
			ItemList list = new ItemList();
			// Two delimiters in a row, such as a CRLF ending, make the next nextToken return null,
			// so that field is left unset.
			StringTokenizer t = new StringTokenizer(s, ",\r\n");
			t = parseHeader(comm, t, list);
			// This must run before t is used, because t is null after an error header.
			if (list.getSize() > 0) {
				return list;
			}
			// The schema comes from the cmd argument, not from anything in the reply.
			FieldSchema schema = findSpec(cmd);
			String[] names = schema.names;
			byte[] types = schema.types;
			for (int i = 0; i < names.length; i++) {
				byte type = types[i];
				// Types 5 and above are stored as a Vector holding one ItemList per line.
				if (ItemList.isListType(type)) {
					Vector vect = parseList(t, type);
					list.setItem(names[i], vect);
				} else {
					String resp = t.nextToken();
					if (resp != null) {
						// Only fields the cipher covers for this command are deciphered.
						// They are then Base64-decoded, in that order, before type conversion.
						if (cipher != null
								&& cipher.isAllowedString(cmd, names[i])) {
							System.out.println(names[i]);
							resp = cipher.cipherString(resp);
							resp = Base64.decodeString(resp);
						}
						// The token text is stored under the field name with its type code.
						FieldSchema.setItem(list, names[i], type, resp);
					}
				}
			}
			return list;
		} catch (RuntimeException e) {
			// Unchecked errors pass through as they are; checked ones are wrapped with the command
			// and the raw input text.
			throw e;
		} catch (Exception e) {
			throw new RuntimeException("ReturnValues: cmd=" + cmd + ", data=" + s
					+ e.toString());
		}
	}

}
