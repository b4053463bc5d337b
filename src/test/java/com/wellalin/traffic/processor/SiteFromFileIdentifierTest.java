/*
 * Checks how a partial file identifier cuts the station id out of a file name.
 */
package com.wellalin.traffic.processor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;

import org.junit.jupiter.api.Test;

class SiteFromFileIdentifierTest {

	@Test
	void stationIdIsTakenFromItsRangeOfTheFileName() throws Exception {
		SiteFromFileIdentifier id = new PartialFileIdentifier(0, 0);
		// With 6 and 4 as the range, the four characters from index 6 of ABCDEF1234.dat are 1234.
		id.init("ds", new File("."), 1, null, 6, 4, null, null, null, 2020, null, null);
		assertEquals("1234", id.extractStationID("ABCDEF1234.dat"));
		// a name too short for the range keeps the whole name
		id.init("ds", new File("."), 1, null, 2, 4, null, null, null, 2020, null, null);
		assertEquals("AB1", id.extractStationID("AB1"));
	}
}
