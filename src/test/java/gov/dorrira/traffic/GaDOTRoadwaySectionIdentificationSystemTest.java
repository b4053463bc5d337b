/*
 * Checks that an LRS id parsed with fromLRSId comes back unchanged from toString.
 */
package gov.dorrira.traffic;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class GaDOTRoadwaySectionIdentificationSystemTest {

	@Test
	void aParsedLrsIdIsWrittenBackAsItWasGiven() throws Exception {
		GaDOTRoadwaySectionIdentificationSystem lrs = new GaDOTRoadwaySectionIdentificationSystem();
		lrs.fromLRSId("1211000100");
		assertEquals("1211000100", lrs.toString());
	}
}
