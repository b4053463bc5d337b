package gov.jaldavo.traffic;

import bias.security.User;

import com.wellalin.traffic.common.NameDescriptionInterface;
import com.wellalin.traffic.common.NameDescriptionInterfaceImpl;
import com.wellalin.traffic.common.RegionalHierarchy;
import com.wellalin.traffic.common.StationIdentification;

/**
 * Implementation of the Louisiana DOTD mainframe system of station ids.
 * <p>
 * Station ids are of varying lengths depending on use, purpose and data type.
 *
 */
public class LaStationNamingConvention extends StationIdentification {

	/**
	 * Permanent vs Volume vs Class vs WIM
	 */
	public enum PermVolClassWIM implements NameDescriptionInterface {
		perm('p', 0, "Permanent"), axlevol('0', 1, "Axle Volume"), classification('c', 3, "Classification"), wim('w',
				4, "WIM");
		private String desc;

		// Keys used within the 6 digit mainframe station id
		public final char prnSwitchKey;

		// Keys used in the 9 digit station ids
		public final int standardizedKey;

		PermVolClassWIM(char prnKey, int standardKey, String desc) {
			this.prnSwitchKey = prnKey;
			this.standardizedKey = standardKey;
			this.desc = desc;
		}

		@Override
		public String getId() {
			return Integer.toString(standardizedKey);
		}

		@Override
		public String getDescription() {
			return desc;
		}

		/**
		 * Decode from a PRN switch key character
		 */
		public static PermVolClassWIM decodeFromPRNSwitch(char key) {
			for (PermVolClassWIM k : values()) {
				if (k.prnSwitchKey == key)
					return k;
			}
			// Unknown keys fall back to axle volume instead of failing.
			return axlevol;
		}

		public static PermVolClassWIM decodeFromStandardKey(char key) {
			// A non-digit key throws NumberFormatException. An unmatched digit, such as '2', falls
			// back to axle volume.
			int standardKey = Integer.parseInt(Character.toString(key));
			for (PermVolClassWIM k : values()) {
				if (k.standardizedKey == standardKey)
					return k;
			}

			return axlevol;
		}
	}

	/**
	 * Station Identification field definitions.
	 * <p>
	 * Station IDs are decoded into constituent values using this definition.
	 */
	private static StationIdentificationFieldDefinition[] defs = {
			new StationIdentificationFieldDefinition(StationIdentificationFieldEnum.Generic_Integer,
					"On System Area", true, FirstDigitMeaning.values(), true),
			new StationIdentificationFieldDefinition(StationIdentificationFieldEnum.Generic_Integer, "Sequence Id",
					true, null, null, true),
			new StationIdentificationFieldDefinition(StationIdentificationFieldEnum.Generic_Boolean, "Rural/Urban", true,
					null, new String[] { "Rural", "Urban" }, false),
			new StationIdentificationFieldDefinition(StationIdentificationFieldEnum.Generic_String, "Data type", true,
					PermVolClassWIM.values(), false)

	};

	private int sequenceId;
	private FirstDigitMeaning firstDigit = FirstDigitMeaning.offsystem;

	/**
	 * Data type in the station field
	 */
	private PermVolClassWIM dataType = PermVolClassWIM.axlevol;

	/**
	 * True means rural. The fourth field labels true as "Rural", and set() stores true when the
	 * last character is '0'.
	 */
	private boolean ruralOrUrban;

	/**
	 * Lengths of the mainframe station ids
	 */
	private static final int NUMBER_OF_CHARS = 6;
	/**
	 * This is the length of permanent station ids. set() tests for a literal 3, so the two must
	 * stay equal.
	 */
	private static final int NUMBER_OF_CHARS_PERM = 3;

	/**
	 * Meaning for the first character of a station id.
	 * <p>
	 * This character used to indicate whether station is on or off the system.
	 */
	enum FirstDigitMeaning implements NameDescriptionInterface {
		offsystem("Blanket"), north("On North"), south("Off South");

		private String desc;

		FirstDigitMeaning(String desc) {
			this.desc = desc;
		}

		/**
		 * First position station id is encoded digit
		 */
		@Override
		public String getId() {
			// The ordinal is the digit written into the id: offsystem is 0, north 1, south 2. Keep
			// the declaration order.
			return Integer.toString(ordinal());
		}

		@Override
		public String getDescription() {
			return desc;
		}

		/**
		 * Is this digit indicating that station is on system.
		 * 
		 * @return True if design digit identifies as part of the state system
		 *         (that is the station is not an off-system station)
		 */
		public boolean isOnSystem() {
			return this != offsystem;
		}
	}

	/**
	 * Default constructor
	 */
	public LaStationNamingConvention() {
	}

	@Override
	public String getSystemName() {
		return "Louisiana DOTD mainframe station ids";
	}

	@Override
	public StationIdentificationField[] getFields(User user) {
		StationIdentificationField[] result = new StationIdentificationField[4];

		result[0] = new StationIdentificationField(defs[0], firstDigit.getId(), firstDigit.getDescription());
		result[1] = new StationIdentificationField(defs[1], sequenceId, null);

		// For off-system stations the rural/urban slot stays null in the returned array.
		if (onOrOffSystem())
			result[2] = new StationIdentificationField(defs[2], ruralOrUrban, ruralOrUrban ? "Rural" : "Urban");

		result[3] = new StationIdentificationField(defs[3], dataType.getId(), dataType.getDescription());

		return result;
	}

	@Override
	public StationIdentificationFieldDefinition[] getFieldDefinitions(User user) {
		return defs;
	}

	@Override
	public void reset() {
		sequenceId = 0;
		// After reset, dataType returns to axle volume, its initial value.
		dataType = PermVolClassWIM.axlevol;
		ruralOrUrban = false;
		firstDigit = FirstDigitMeaning.offsystem;
	}

	@Override
	protected void set(String stationId, RegionalHierarchy hierarchy) throws Exception {
		// Length checks run in this order: 3 means permanent, 4 or 5 is rejected, 9 is delegated,
		// and anything else, including 7 and 8, is parsed as a 6-character id.
		if (stationId.length() == 3) {
			sequenceId = Integer.parseInt(stationId);
			dataType = PermVolClassWIM.perm;
			return;
		} else if (stationId.length() < NUMBER_OF_CHARS) {
			throw new Exception("Station ID not correctly formatted: " + stationId);
		} else if (stationId.length() == 9) {
			LaStationNamingConvention_9Digit newNC = new LaStationNamingConvention_9Digit();
			newNC.decode(stationId, hierarchy);
			// The area digit, sequence and rural flag come from the 6-character id inside, the
			// reverse of to9DigitRoutineCount ("001" then the id; no parish is 00) and of
			// to9DigitBlanketCount (its first 2 characters, the data type key, then the rest zero
			// padded to 6). The data type is taken from the 9-digit decode.
			set(stationId.startsWith("00") ? stationId.substring(3)
					: stationId.substring(0, 2) + stationId.substring(5), hierarchy);
			dataType = newNC.vcw;
			return;
		}

		char firstChar = stationId.charAt(0);
		char lastChar = stationId.charAt(stationId.length() - 1);
		dataType = PermVolClassWIM.axlevol;
		if ((firstChar == '1') || (firstChar == '2')) {
			// An axle volume id is '1' or '2', four sequence digits, then '0' for rural or '1' for
			// urban. For example "112340" gives north, sequence 1234, rural.
			if ((lastChar == '0') || (lastChar == '1')) {
				if (firstChar == '1') {
					firstDigit = FirstDigitMeaning.north;
				} else {
					firstDigit = FirstDigitMeaning.south;
				}
				ruralOrUrban = (lastChar != '1');
				sequenceId = Integer.parseInt(stationId.substring(1, 5));
				return;
			}
		}

		// PVC station test for 'w'. Normal stations can have a 'w' in
		// position
		// 2
		// through 6 of the station id
		for (int d = 1; d < NUMBER_OF_CHARS; d++) {
			if (stationId.charAt(d) == PermVolClassWIM.wim.prnSwitchKey) {
				dataType = PermVolClassWIM.wim;
				// Everything after the 'w' is the sequence. For example "0w1234" gives 1234.
				sequenceId = Integer.parseInt(stationId.substring(d + 1));
				return;
			}
		}

		// Assume a classification station of the format "NN YYYY"
		dataType = PermVolClassWIM.classification;
		// This drops the first two characters. For example "991234" gives 1234, and non-digits
		// throw.
		sequenceId = Integer.parseInt(stationId.substring(2));
	}

	/**
	 * Construct a 9 digit blanket counter id
	 * <p>
	 * Keeps the first 2 characters of the station id, adds the axle volume
	 * data type key and then the rest of the station id zero padded to 6
	 * characters.
	 * 
	 * @param stationID
	 *            6 digit station id
	 * @return String representing the new counter id
	 */
	public static String to9DigitBlanketCount(String stationID) {
		StringBuilder result = new StringBuilder();
		result.append(stationID.substring(0, 2));
		result.append(PermVolClassWIM.axlevol.standardizedKey);
		// The remainder is padded to 6 characters. For example "112340" gives "11" + "0" +
		// "002340" = "110002340".
		pad(stationID.substring(2), NUMBER_OF_CHARS, '0', result);
		return result.toString();
	}

	/**
	 * Construct a 9 digit routine count id
	 * <p>
	 * Prefixes the 6 digit station id with "001".
	 * 
	 * @param stationID
	 *            6 digit station id
	 * @return String representing the routine count id
	 */
	public static String to9DigitRoutineCount(String stationID) {
		return "001" + stationID;
	}

	/**
	 * Convert a station number to 6 digit station id for volume data
	 * 
	 * @param stationNumber
	 *            Integer value
	 * @return String representing the volume station id
	 */
	public static String getVolume6StationID(int stationNumber) {
		StringBuilder result = new StringBuilder();
		pad(Integer.toString(stationNumber), NUMBER_OF_CHARS, '0', result);

		return result.toString();
	}

	/**
	 * Convert a station number to 6 digit station id for class data
	 * <p>
	 * The station number is zero padded to 6 digits.
	 * 
	 * @param stationNumber
	 *            Integer value
	 * @return String representing the class station id
	 */
	public static String getClass6StationID(int stationNumber) {
		StringBuilder result = new StringBuilder();

		String stringVal = Integer.toString(stationNumber);
		pad(stringVal, NUMBER_OF_CHARS, '0', result);

		return result.toString();
	}

	/**
	 * Convert a station number to 3 digit station id for permanent detector
	 * data
	 * 
	 * @param stationNumber
	 *            Integer value
	 * @return String representing the permanent detector id
	 */
	public static String getPerm3StationID(int stationNumber) {
		StringBuilder result = new StringBuilder();

		String stringVal = Integer.toString(stationNumber);

		pad(stringVal, NUMBER_OF_CHARS_PERM, '0', result);
		return result.toString();
	}

	@Override
	public int getPrimaryRegionFieldId() {
		return -1;
	}

	/**
	 * Station is designed on system.
	 * 
	 * @return True if the station is on the state system
	 */
	public boolean onOrOffSystem() {
		return firstDigit.isOnSystem();
	}

	public boolean ruralOrUrban() {
		return ruralOrUrban;
	}

	@Override
	public NameDescriptionInterface[] getDisplayFormats() {
		return new NameDescriptionInterface[] { new NameDescriptionInterfaceImpl(0, "Default 6 digit Mainframe"),
				new NameDescriptionInterfaceImpl(1, "2015 format (Blanket)"),
				new NameDescriptionInterfaceImpl(2, "2015 format (Routine)") };
	}

	@Override
	public String toStationId(int displayFormatID) {
		switch (displayFormatID) {
		case 0:
			return toDefaultStationID();

		case 1:
			return to9DigitBlanketCount(toDefaultStationID());

		case 2:
			return to9DigitRoutineCount(toDefaultStationID());
		}
		// Unknown format ids return this fixed placeholder and ignore the current state.
		return "000000";
	}

	private String toDefaultStationID() {
		StringBuilder result = new StringBuilder();

		switch (dataType) {
		case perm:
			pad(sequenceId, NUMBER_OF_CHARS_PERM, '0', result);
			break;
		case axlevol:
			result.append(firstDigit.getId());
			// Four sequence digits fit between the area digit and the rural/urban digit. The
			// output is the reverse of set(), with '0' for rural.
			pad(sequenceId, NUMBER_OF_CHARS - 2, '0', result);
			result.append(ruralOrUrban ? '0' : '1');
			break;
		case classification:
			pad(sequenceId, NUMBER_OF_CHARS, '0', result);
			break;
		case wim:
			// The leading '0' and 'w' put the key at position 1, where set() searches for it.
			result.append('0');
			result.append(PermVolClassWIM.wim.prnSwitchKey);
			pad(sequenceId, NUMBER_OF_CHARS - 2, '0', result);
			break;
		}

		return result.toString();
	}

	@Override
	public StationIdentificationUserInformation getFieldConstraintInformation() {
		return new StationIdentificationUserInformation(null);
	}

	@Override
	public int getMinimumNumberOfStartingCharsForSearch() {
		return 3;
	}

}
