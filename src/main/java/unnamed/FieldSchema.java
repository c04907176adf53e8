package unnamed;

import com.nokia.sm.net.ItemList;
import com.nokia.sm.util.StringTokenizer;

/**
 * The names and type codes of the fields of one reply, list entry or event, in the order the
 * server sends them. Type codes as in ReturnValues: 0 int, 1 boolean, 2 string, 3 encoded string,
 * 4 encoded bytes, 5 and above lists.
 */
final class FieldSchema {
	public String[] names;
	public byte[] types;

	public FieldSchema(String[] names, byte[] types) {
		this.names = names;
		this.types = types;
	}

	/**
	 * Reads the next comma-separated scalar fields of a line into a new ItemList. An empty field is
	 * left unset, as ReturnValues leaves a missing scalar.
	 */
	public ItemList parseFields(StringTokenizer t) {
		ItemList list = new ItemList();
		for (int i = 0; i < names.length; i++) {
			String resp = t.nextToken();
			if (resp != null) {
				setItem(list, names[i], types[i], resp);
			}
		}
		return list;
	}

	/**
	 * Converts one scalar field from its text by its type code and sets it in the list.
	 */
	static void setItem(ItemList list, String name, byte type, String resp) {
		switch (type) {
		case 0:
			// A malformed number throws NumberFormatException, which ReturnValues rethrows
			// unchanged.
			list.setItem(name, new Integer(Integer
					.parseInt(resp)));
			break;
		case 1:
			// True for "true" in any case or for "1". Anything else is false.
			list.setItem(name, new Boolean("true"
					.equals(resp.toLowerCase())
					|| "1".equals(resp)));
			break;
		case 2:
			list.setItem(name, resp);
			break;
		case 3:
			list.setItem(name, Base64.decodeString(resp));
			break;
		case 4:
			list.setItem(name, Base64.decode(resp.getBytes()));
			break;
		default:
			throw new RuntimeException(
					"Impossible! Unknown type");
		}
	}
}
