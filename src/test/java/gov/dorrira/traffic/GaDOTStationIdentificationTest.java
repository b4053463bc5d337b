/*
 * Checks that decoding the station id 121s045 and writing it back with toStationId(0) gives the
 * same id, keeping its "s".
 */
package gov.dorrira.traffic;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class GaDOTStationIdentificationTest {

	@Test
	void aSpecialProjectIdKeepsItsType() throws Exception {
		GaDOTStationIdentification id = new GaDOTStationIdentification();
		id.decode("121s045", GeorgiaRegionalHierarchy.instance);
		assertEquals("121s045", id.toStationId(0));
	}
}
