/*
 * Checks the tally export pipeline built for two locations, each with its own location-level time
 * filter.
 */
package com.wellalin.traffic.filters;

import static org.junit.jupiter.api.Assertions.*;

import com.wellalin.traffic.common.TimeFilter;
import com.wellalin.traffic.common.TimeFilterGroupLevel;
import com.wellalin.traffic.common.WimnetTally;

import org.junit.jupiter.api.Test;

class VehicleProcessTreeBuilderTest {

	/** Each location's tallies pass its own time filter and reach the output once. */
	@Test
	void tallyExportOfTwoLocationsWritesEachTallyOnce() throws Exception {
		// A plain VehicleFilter serves as the output so that its summary counts the tallies
		// reaching it.
		VehicleFilter output = new VehicleFilter();
		int[] locids = { 1, 2 };
		TimeFilter[] tf = { new TimeFilter("tf", TimeFilterGroupLevel.LOCATION), new TimeFilter("tf", TimeFilterGroupLevel.LOCATION) };
		VehicleFilter tree = new VehicleProcessTreeBuilder(null).standardTallyExportPipeline(output, locids, tf);

		WimnetTally tally = new WimnetTally();
		tally.setLocId(2);
		// A tally for location 2 must pass through the second time filter, tf[1], and be counted
		// once at the output.
		tree.consume(tally);
		assertEquals(1, output.getSummary().numberTalliesIn);
		assertEquals(1, tf[1].getSummary().numberTalliesIn);
	}
}
