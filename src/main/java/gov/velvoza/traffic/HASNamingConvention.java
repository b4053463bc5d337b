package gov.velvoza.traffic;

import bias.security.User;

import com.wellalin.traffic.common.RegionalHierarchy;
import com.wellalin.traffic.common.StationIdentification;

/**
 * Station IDs are kept as a single 8-character string; no separate fields are used.
 */
public class HASNamingConvention extends StationIdentification {

	private String stationID; // 8 character id.

	public String getSystemName() {
		return "HAS naming";
	}

	public int getPrimaryRegionFieldId() {
		return -1; // no such field
	}

	/**
	 * The display format is ignored; the same padded ID is always returned.
	 */
	public String toStationId(int displayFormatID) {
		return stationID;
	}

	/**
	 * Provide user information with guidance on how to specify this iden system.
	 */
	public StationIdentificationUserInformation getFieldConstraintInformation() {
		StationIdentificationUserInformation fields = new StationIdentificationUserInformation(null);

		fields.addField("The ID", "Exactly 8 characters", "0", 2,
				1,
				null);


		return fields;
	}

	/**
	 * If this is greater than zero, then exactly minimumNumberOfStartingCharsForSearch will be displayed.
	 * Otherwise, the format, number of characters, etc, will vary based on the format of the string id.
	 */
	public int getMinimumNumberOfStartingCharsForSearch() {
		return 3;
	}

	public StationIdentificationField[] getFields(User user) {
		// fields not utilized
		return new StationIdentificationField[0];
	}

	public StationIdentificationFieldDefinition[] getFieldDefinitions(User user) {
		// fields not utilized
		return new StationIdentificationFieldDefinition[0];
	}

	@Override
	public void reset() {
		stationID = "";
	}

	/**
	 * A null ID becomes empty and is then padded to "00000000".
	 */
	@Override
	protected void set(String stationId, RegionalHierarchy hierarchy)
			throws Exception {
		if (stationId == null)
			stationId = "";
		// pad short IDs to 8 characters
		if (stationId.length() < 8) {
			StringBuilder work = new StringBuilder(stationId);
			while (work.length() < 8)
				work.append('0'); // pad with zeroes
			stationID = work.toString();
		}
		else
			stationID = stationId;

	}

}
