/*
 * Decodes and builds 9-character station ids made of a two-digit parish code, a one-digit data
 * type key and six other characters. set splits an id into county, vcw and otherDigits, and
 * toStationId and getFields read those fields back. A missing county is written as "00" and
 * reported as region 0. LaStationNamingConvention decodes 9-character ids through this class and
 * takes its data type from vcw.
 */
package gov.jaldavo.traffic;

import bias.security.User;

import com.wellalin.traffic.common.RegionalHierarchy;
import com.wellalin.traffic.common.StationIdentification;

import org.selvovan.CountyDistrictRegionalHierarchy;

/**
 * JaldaVo 2015 9 digit station ids: parish code, data type and other code.
 */
public class LaStationNamingConvention_9Digit extends StationIdentification {

	/**
	 * Looked up in the hierarchy from the first two digits; null after reset.
	 */
	private CountyDistrictRegionalHierarchy.RegionalHierarchyCounty county;

	/**
	 * Read directly by LaStationNamingConvention after a 9-character decode.
	 */
	protected LaStationNamingConvention.PermVolClassWIM vcw;

	/**
	 * Other code digits
	 */
	public String otherDigits;

	private StationIdentificationUserInformation userInfo = new StationIdentificationUserInformation(
			new String[] { "033000254 Ascension Class station 254" });

	/**
	 * Default constructor
	 */
	public LaStationNamingConvention_9Digit() {
		// The hints follow the id layout: parish, then data type, then other code.
		userInfo.addField("Parish Code: 1 through 64", "Fixed 2 characters", "Zero padded", 1, 1, null);
		userInfo.addField("Data type", "1 number", null, 1, 1, null);
		userInfo.addField("Other code", "6 values", "zero padded, flushed right", 2, 2, null);
	}

	private static StationIdentificationFieldDefinition[] defs = {
			new StationIdentificationFieldDefinition(StationIdentificationFieldEnum.Primary_Region, "Parish Code", true,
					null, null, false),
			new StationIdentificationFieldDefinition(StationIdentificationFieldEnum.Generic_Integer, "Data type", true,
					LaStationNamingConvention.PermVolClassWIM.values(), false),
			new StationIdentificationFieldDefinition(StationIdentificationFieldEnum.Generic_String, "Other code", true,
					null, null, false) };

	@Override
	public String getSystemName() {
		return "JaldaVo 2015 station identifiers";
	}

	@Override
	public int getPrimaryRegionFieldId() {
		return 0;
	}

	@Override
	public String toStationId(int displayFormatID) {

		StringBuilder result = new StringBuilder();

		if (county != null) {
			result.append(county.asZeroPaddedString(2));
		} else {
			result.append("00");
		}
		// vcw must be set by set or reset first; on a new instance that has had neither, vcw is
		// null and this throws NullPointerException.
		result.append(vcw.standardizedKey);

		// Six other characters
		pad(otherDigits, 6, '0', result);

		return result.toString();
	}

	@Override
	public StationIdentificationUserInformation getFieldConstraintInformation() {
		return userInfo;
	}

	@Override
	public int getMinimumNumberOfStartingCharsForSearch() {
		return 3;
	}

	@Override
	public StationIdentificationField[] getFields(User user) {

		StationIdentificationField[] result = new StationIdentificationField[3];

		// A null county, for example after reset or an unknown parish, gives region 0 and no name,
		// matching the "00" written by toStationId.
		result[0] = new StationIdentificationField(defs[0], county == null ? 0 : county.getRegionIndex(),
				county == null ? null : county.getName());
		result[1] = new StationIdentificationField(defs[1], vcw.standardizedKey, vcw.getDescription());
		result[2] = new StationIdentificationField(defs[2], otherDigits, null);

		return result;
	}

	@Override
	public StationIdentificationFieldDefinition[] getFieldDefinitions(User user) {
		return defs;
	}

	@Override
	public void reset() {
		// Reset gives the defaults a blank id shows: parish "00" and axle volume, whose key is 1.
		county = null;
		vcw = LaStationNamingConvention.PermVolClassWIM.axlevol;
		otherDigits = null;
	}

	@Override
	protected void set(String stationId, RegionalHierarchy hierarchy) throws Exception {

		// The hierarchy must be a CountyDistrictRegionalHierarchy, or the cast throws
		// ClassCastException.
		CountyDistrictRegionalHierarchy hier = (CountyDistrictRegionalHierarchy) hierarchy;
		// For "033000254" the parish number is 3; ids shorter than two characters throw
		// StringIndexOutOfBoundsException.
		county = hier.getCounty(Integer.parseInt(stationId.substring(0, 2)));

		// Character 2, which is '3' in the example, selects classification by standardized key. A
		// digit with no match gives axle volume, and a non-digit throws NumberFormatException.
		vcw = LaStationNamingConvention.PermVolClassWIM.decodeFromStandardKey(stationId.charAt(2));

		// Everything after the third character is kept as it is, "000254" in the example.
		otherDigits = stationId.substring(3);
	}

}
