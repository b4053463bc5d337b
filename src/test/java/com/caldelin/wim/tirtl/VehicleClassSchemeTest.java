/*
 * Checks that a classification scheme, given a vehicle whose axles are not yet grouped, groups
 * them itself and then matches a class whose single pattern asks for exactly two groups.
 */
package com.caldelin.wim.tirtl;

import static org.junit.jupiter.api.Assertions.*;

import com.wellalin.traffic.common.Vehicle;

import org.junit.jupiter.api.Test;

class VehicleClassSchemeTest {

	/**
	 * Steer axle and tandem: the ungrouped vehicle is grouped into two groups before matching.
	 */
	@Test
	void anUngroupedVehicleIsGroupedAndClassified() throws Exception {
		VehiclePattern p = new VehiclePattern(1);
		p.minGroups = 2;
		p.maxGroups = 2;
		VehicleClass vc = new VehicleClass("Single unit truck");
		vc.number = 6;
		vc.addPattern(p);
		VehicleClassScheme scheme = new VehicleClassScheme();
		scheme.setNameDescription(1, "TIRTL", "TIRTL");
		scheme.addVehicleClass(0, vc);
		Vehicle v = new Vehicle();
		// The first spacing is 0, as for the front axle, and the test expects the axles with
		// spacings 3.5 and 1.3 to end up as two groups.
		for (double spacing : new double[] { 0, 3.5, 1.3 })
			v.addAxle(5000, spacing);
		assertEquals(6, scheme.getVehicleClass(v));
	}
}
