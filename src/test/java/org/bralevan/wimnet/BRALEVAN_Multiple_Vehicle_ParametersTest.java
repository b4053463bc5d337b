package org.bralevan.wimnet;

import static org.junit.jupiter.api.Assertions.*;

import com.wellalin.traffic.common.Vehicle;

import org.junit.jupiter.api.Test;

class BRALEVAN_Multiple_Vehicle_ParametersTest {

	/**
	 * A 10 m vehicle at 36 km/h (10 m/s) takes 1000 ms to clear the loop, so the next vehicle
	 * arriving 3500 ms after it has a 2500 ms gap, under the 3000 ms following limit.
	 */
	@Test
	void gapSubtractsTheOccupancyInMilliseconds() {
		// 3000 ms is the following limit: a gap under it counts as following.
		BRALEVAN_Multiple_Vehicle_Parameters params = new BRALEVAN_Multiple_Vehicle_Parameters(3000L);
		params.newVehicle(vehicle(0));
		params.replace();
		params.newVehicle(vehicle(3500));
		assertEquals(2500, params.Gap_Time());
		// 2500 ms is under 3000 ms, so the second vehicle is following.
		assertTrue(params.following());
	}

	private static Vehicle vehicle(long time) {
		Vehicle v = new Vehicle();
		v.setTime(time);
		v.setSpeed(36);
		v.setLength(10);
		return v;
	}
}
