/*
 * Checks that a route identifier survives a parse, print and reparse, keeping its numeric route
 * and its letter suffix.
 */
package gov.velvoza.traffic;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class AlaskaRoadSectionIdentificationTest {

	@Test
	void aRouteWithLeadingZerosAndASuffixIsParsedBackFromItsText() throws Exception {
		AlaskaRoadSectionIdentification lrs = new AlaskaRoadSectionIdentification();
		lrs.fromLRSId("000123AB");
		// Reparsing the toString output makes this a round trip; the leading zeros of 000123 leave
		// the number 123.
		lrs.fromLRSId(lrs.toString());
		assertEquals(123, lrs.getComponentValue(0, 0));
		assertEquals("AB", lrs.getComponentValue(0, 1));
	}
}
