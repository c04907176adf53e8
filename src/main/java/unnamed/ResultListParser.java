package unnamed;

import com.nokia.sm.net.ItemList;
import com.nokia.sm.util.StringTokenizer;

/**
 * Parses one entry of a list field (type 6 and up in ReturnValues): a line of comma-separated
 * fields, typed as ReturnValues types scalars.
 */
final class ResultListParser {

	// List type codes; each index matches fieldNames and fieldTypes
	private static final int[] listTypes = { 7, 8, 9, 10, 15, 16, 17, 18, 19, 20 };

	private static final String[][] fieldNames = {
			{ "gameRoomID", "gameRoomName", "lobbyID", "numUsers", "maxUsers", "hasPassword" },
			{ "lobbyID", "lobbyName", "numUsers", "maxUsers" },
			{ "userID", "userName" },
			{ "userID", "userName", "property", "online" },
			{ "userName", "message" },
			{ "userName", "presence", "personalMessage" },
			{ "rank", "userName", "statValue" },
			{ "statName", "statValue" },
			{ "assetID", "assetClass", "description", "assetLength" },
			{ "gameName", "numPlayers", "numGames" }
	};

	private static final byte[][] fieldTypes = {
			{ 2, 3, 2, 0, 0, 1 },
			{ 2, 3, 0, 0 },
			{ 2, 3 },
			{ 2, 3, 3, 1 },
			{ 3, 3 },
			{ 3, 0, 3 },
			{ 0, 3, 3 },
			{ 3, 3 },
			{ 2, 2, 3, 0 },
			{ 3, 0, 0 }
	};

	private ResultListParser() {}

	public static ItemList parseList(String line, int type) {
		for (int i = 0; i < listTypes.length; i++) {
			if (type == listTypes[i]) {
				return new FieldSchema(fieldNames[i], fieldTypes[i])
						.parseFields(new StringTokenizer(line, ","));
			}
		}
		throw new RuntimeException("Rogue list type: " + type);
	}
}
