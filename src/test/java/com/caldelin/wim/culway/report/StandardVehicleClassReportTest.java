package com.caldelin.wim.culway.report;

import static org.junit.jupiter.api.Assertions.*;

import com.caldelin.wim.culway.CulwayLegalLoadCalculator;
import com.caldelin.wim.culway.CulwayLocationLoadFactors;
import com.wellalin.traffic.common.SimpleSpeedLimit;
import com.wellalin.traffic.common.Vehicle;

import org.junit.jupiter.api.Test;

class StandardVehicleClassReportTest {

	/**
	 * Two single-axle groups with limits of 6 t and GVM limits of 20 t each: a 7 t steer axle
	 * overloads group 0 while the 12 t vehicle stays within its GVM.
	 */
	@Test
	void overloadedGroupWithinGVMCountsItsPositionOnce() throws Exception {
		CulwayLocationLoadFactors llf = new CulwayLocationLoadFactors();
		for (int g = 0; g < 3; g++) {
			llf.getGroup(g).setThreshold(1, 6.0);
			llf.getGroup(g).setMaxLoad(1, 20.0);
		}
		Vehicle v = new Vehicle();
		v.addAxle(7.0, 0.0);
		v.addAxle(5.0, 4.0);
		v.addGroup(0, 0);
		v.addGroup(1, 1);
		StandardVehicleClassReport report = new StandardVehicleClassReport(1.0, 1.0, 1.0,
				new CulwayLegalLoadCalculator(llf), new SimpleSpeedLimit());

		report.addVehicle(v, 8);

		assertEquals(1, report.getNumberInBin(StandardVehicleClassReport.GRP));
		assertEquals(1, report.countGroupsByPosition()[0]);
		assertEquals(1, report.countGroupsOverloadedByPosition()[0]);
		assertEquals(0, report.countGroupsOverloadedByPosition()[1]);
	}
}
