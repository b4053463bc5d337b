package gov.miteza.traffic;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class WVStationIdentificationSystemTest {

	/** A turning movement id without a year: Kanawha, site 12. */
	@Test
	void turningMovementIdWithoutYear() throws Exception {
		WVStationIdentificationSystem id = new WVStationIdentificationSystem();
		// "KAN" is the county, followed directly by site 12 with no year digits.
		id.decode("KAN12", null);
		assertEquals(12, id.getSiteCode());
	}
}
