package gov.uscensus;

import bias.app.BIASConfiguration;

/**
 * Links into the US Census Bureau's data site (data.census.gov), addressed by census geographic
 * identifiers (GEOIDs): summary level 040 for a state, 050 for a county, then "00US" and the FIPS
 * codes. The site's address is the setting uscensus.url, e.g. https://data.census.gov/.
 */
public class CensusDotGov {

	/** the setting that holds the site's base URL */
	public static final String URL_SETTING = "uscensus.url";

	/**
	 * FIPS 5-2 codes of the states, the District of Columbia and Puerto Rico, by USPS code.
	 */
	private static final String[] STATE_CODES = {
		"AL01", "AK02", "AZ04", "AR05", "CA06", "CO08", "CT09", "DE10", "DC11", "FL12", "GA13",
		"HI15", "ID16", "IL17", "IN18", "IA19", "KS20", "KY21", "LA22", "ME23", "MD24", "MA25",
		"MI26", "MN27", "MS28", "MO29", "MT30", "NE31", "NV32", "NH33", "NJ34", "NM35", "NY36",
		"NC37", "ND38", "OH39", "OK40", "OR41", "PA42", "RI44", "SC45", "SD46", "TN47", "TX48",
		"UT49", "VT50", "VA51", "WA53", "WV54", "WI55", "WY56", "PR72"
	};

	/**
	 * @return the link to the statistics profile of a county, e.g. profile?g=0500000US08031
	 */
	public String getQuickFacts(int stateFips, int countyFips) {
		// Codes are zero-padded, e.g. state 8 and county 31 give 08031.
		return BIASConfiguration.getServerUrl(URL_SETTING, "census data site") + "profile?g=0500000US" + String.format("%02d%03d", stateFips, countyFips);
	}

	/**
	 * @param state the state's FIPS code ("8" or "08") or USPS code ("CO")
	 * @return the link to the table of the state's counties, which gives each county's FIPS code
	 * @throws IllegalArgumentException for a state that is neither
	 */
	public String getFipsLookup(String state) {
		// "$0500000" asks for the counties within the state, e.g. table?g=0400000US08$0500000 for
		// CO.
		return BIASConfiguration.getServerUrl(URL_SETTING, "census data site") + "table?g=0400000US" + String.format("%02d", stateFips(state)) + "$0500000";
	}

	static int stateFips(String state) {
		String s = state == null ? "" : state.trim().toUpperCase();
		// One or two digits are taken as the code itself, so "8" and "08" both give 8.
		if (s.matches("\\d{1,2}")) {
			return Integer.parseInt(s);
		}
		for (String code : STATE_CODES) {
			// The length check keeps a one-letter prefix such as "C" from matching "CA06". Null
			// and "" end in the exception.
			if (code.startsWith(s) && s.length() == 2) {
				return Integer.parseInt(code.substring(2));
			}
		}
		throw new IllegalArgumentException("Not a US state FIPS or USPS code: " + state);
	}
}
