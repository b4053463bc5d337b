/*
 * Checks that a lower segment length bound on its own makes the station group filter active.
 */
package com.wellalin.traffic.tagext.laf;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class SiteFinderHelperTest {

	@Test
	void segmentLengthAloneIsAFilter() {
		SiteFinderHelper.ByStationGroupFilterFields fields = new SiteFinderHelper.ByStationGroupFilterFields();
		// Only the lower bound is set; no other field of the filter is given a value.
		fields.segmentLengthBetweenKm[0] = 2.0;
		assertTrue(fields.isFiltered());
	}
}
