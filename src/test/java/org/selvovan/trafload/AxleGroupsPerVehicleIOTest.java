/*
 * Prints the axle-groups-per-vehicle table for a site whose name contains a comma and reads it
 * back, so the name must not shift the columns.
 */
package org.selvovan.trafload;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.LineNumberReader;
import java.io.PrintStream;
import java.io.StringReader;

import org.junit.jupiter.api.Test;

class AxleGroupsPerVehicleIOTest {

	/** Class 5 with only single axle groups is read back with a single axle ratio of 1. */
	@Test
	void siteNameWithACommaIsReadBack() throws Exception {
		TrafficFactorsFile file = new TrafficFactorsFile("17", "Main St, North");
		file.getVehicleClassDistribution().getClassInfo(5).addGroup(0, 2);
		AxleGroupsPerVehicleIO io = new AxleGroupsPerVehicleIO();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		io.print(new PrintStream(out), file);

		VehicleClassDistributionFactors result = new VehicleClassDistributionFactors();
		io.read(new LineNumberReader(new StringReader(out.toString("UTF-8"))), result);
		// The value read back is a ratio of 1.0 for single groups, not the raw count of 2 added
		// above.
		assertEquals(1.0, result.getClassInfo(5).groupCounts[0], 1e-9);
	}
}
