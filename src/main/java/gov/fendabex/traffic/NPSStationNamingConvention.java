package gov.fendabex.traffic;

import bias.security.User;

import com.wellalin.traffic.common.RegionalHierarchy;
import com.wellalin.traffic.common.StationIdentification;

/**
 * Station IDs are the park and counter numbers, each two digits, with an optional "N" prefix and
 * one-letter suffix together.
 */
public class NPSStationNamingConvention extends StationIdentification {

	public int ParkID;
	public int CounterID;
	public NPSStationSuffix s;

	public boolean hasSuffix() {
		return s != null;
	}

	@Override
	public String getSystemName() {
		return "NPS Station ID";
	}

	private static StationIdentificationFieldDefinition[] defs = {
		new StationIdentificationFieldDefinition(StationIdentificationFieldEnum.Generic_Boolean, "Is CCS", false, null, new String[]{"CCS", "Virtual/Balanced"}, false),
		new StationIdentificationFieldDefinition(StationIdentificationFieldEnum.Primary_Region, "Park ID", true, null, null, true),
		new StationIdentificationFieldDefinition(StationIdentificationFieldEnum.Generic_Integer, "Counter ID", true, null, null, true),
		new StationIdentificationFieldDefinition(StationIdentificationFieldEnum.Generic_String, "Suffix", true, NPSStationSuffix.values(), false) };

	/**
	 * This should only return the full Park ID (that is, the consolidated park
	 * location). It should not return the counter ID.
	 */
	@Override
	public int getPrimaryRegionFieldId() {
		return 1;
	}

	@Override
	public String toStationId(int displayFormatID) {
		StringBuilder result = new StringBuilder();
		// The "N" prefix appears only when there is a suffix, mirroring the "Is CCS" rule in the
		// field constraints.
		if (hasSuffix()) {
			result.append("N");
		}
		// Zero-pads to two digits, e.g. park 4 and counter 7 give "0407"; values of 100 or more
		// print wider.
		if (ParkID < 10) {
			result.append("0");
		}
		result.append(ParkID);
		if (CounterID < 10) {
			result.append("0");
		}
		result.append(CounterID);
		if (hasSuffix()) {
			result.append(s);
		}
		return result.toString();
	}

	@Override
	/**
	 * This creates an explanation of what the user needs to do to use this field.
	 */
	public StationIdentificationUserInformation getFieldConstraintInformation() {
		StationIdentificationUserInformation result = new StationIdentificationUserInformation(new String[]{"n4803n"});
		result.addField("Is CCS", "Blank or N", "none", 0, 2, "If this is set to N you must include a suffix");
		result.addField("Park ID", "Exactly 2", "zeros", 1, 0, null);
		result.addField("Counter ID", "Exactly 2", "zeros", 1, 0, null);
		result.addField("Suffix", "Blank or 1 character", "none", 0, 2, null);
		return result;
	}

	@Override
	public int getMinimumNumberOfStartingCharsForSearch() {
		return 2;
	}

	@Override
	@SuppressWarnings("null")
	public StationIdentificationField[] getFields(User user) {
		// Entry order must match defs, since each field is built from the definition at the same
		// index.
		StationIdentificationField[] result = new StationIdentificationField[4];
		result[0] = new StationIdentificationField(defs[0], hasSuffix(), hasSuffix() ? "N" : "");
		NationalParkRegionalHierarchy.Park p = NationalParkRegionalHierarchy.instance.getParkFromID(ParkID);
		result[1] = new StationIdentificationField(defs[1], p, p != null ? p.getDescription() : null);
		result[2] = new StationIdentificationField(defs[2], CounterID, Integer.toString(CounterID));
		result[3] = new StationIdentificationField(defs[3], s, s != null ? s.getDescription() : null);
		return result;
	}

	@Override
	public StationIdentificationFieldDefinition[] getFieldDefinitions(User user) {
		return defs;
	}

	@Override
	public void reset() {
		ParkID = 0;
		CounterID = 0;
		s = null;
	}

	/**
	 * A three-character ID is read as a one-digit park and two-digit counter, e.g. "407" gives
	 * park 4, counter 7; otherwise the first four characters are read and any extra are ignored.
	 */
	private void setParkCounterID(String id) throws NumberFormatException {
		if (id.length() == 3) {
			ParkID = Integer.parseInt((id.substring(0, 1)));
			CounterID = Integer.parseInt((id.substring(1, 3)));
		} else {
			ParkID = Integer.parseInt(id.substring(0, 2));
			CounterID = Integer.parseInt(id.substring(2, 4));
		}
	}

	/**
	 * We need to support two types of station ID layouts: a numeric one,
	 * optionally prefixed with 000000, and n4803n (a prefix letter, park and
	 * counter IDs, and a one-character suffix).
	 * 
	 * @param stationId the station ID to parse
	 * @param hierarchy the regional hierarchy
	 * @throws Exception if the station ID matches neither layout
	 */
	@Override
	protected void set(String stationId, RegionalHierarchy hierarchy) throws Exception {
		// Evaluate Format #1
		try {
			// The six-zero prefix is stripped before parsing, so "0000000407" gives park 4,
			// counter 7.
			if (stationId.startsWith("000000")) {
				stationId = stationId.substring(6);
			}
			// A letter prefix or suffix makes parsing fail with NumberFormatException, which falls
			// through to the lettered layout; an ID under three characters throws instead.
			setParkCounterID(stationId);
			return;
		} catch (NumberFormatException ex) {
		}

		// Now format #2
		setParkCounterID(stationId.substring(1, 5));
		// The suffix letter is lowercased before lookup, so the NPSStationSuffix constants must be
		// lowercase; an unknown letter throws.
		s = NPSStationSuffix.valueOf(stationId.substring(5, 6).toLowerCase());
	}

}
