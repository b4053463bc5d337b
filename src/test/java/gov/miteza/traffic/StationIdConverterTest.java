/*
 * Parses a 14-digit id in the A_2009 layout and checks that the site code is only the final five
 * digits.
 */
package gov.miteza.traffic;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class StationIdConverterTest {

	/** After 2009: group 1, county 02, year 2015, series 11 and site 12345. */
	@Test
	void twoDigitSeriesIsNotPartOfTheSiteCode() {
		StationIdConverter id = StationIdConverter.parse(StationIdConverter.StationIdConverterFormatVersion.A_2009, "10220151112345");
		assertEquals(12345, id.getSiteCode());
	}
}
