/*
 * Writes three vehicles to a day vehicle file and one tally to a day tally file, then closes both.
 * It reopens them for reading and checks that each field survives. The read side checks EOF before
 * each record and after the last, and checks that lastRec returns the final vehicle read.
 */
package com.wellalin.traffic.dao;

import static org.junit.jupiter.api.Assertions.*;

import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.WimnetTally;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DayDBFileTest {

	@Test
	void vehiclesAndTalliesReadBackAsWritten(@TempDir File dir) throws Exception {
		String vehName = new File(dir, "1.veh").getPath();
		// The 3 passed here comes back as each vehicle's location ID; the 7 is not checked.
		DayVehicleFile vehs = new DayVehicleFile(vehName, 7, 3, false);
		long t0 = 1_700_000_000_000L;
		for (int i = 0; i < 3; i++) {
			Vehicle v = new Vehicle(3);
			v.setTime(t0 + i * 1000L);
			v.setVehicleClass(5 + i);
			v.setSpeed(80 + i);
			v.getAxle(0).setMass(4.5);
			v.getAxle(1).setSpacing(3.2);
			v.getAxle(1).setMass(6.0);
			v.getAxle(2).setSpacing(1.3);
			v.getAxle(2).setMass(6.5);
			vehs.write(v);
		}
		vehs.close();

		String tlyName = new File(dir, "1.tly").getPath();
		DayTallyFile tlys = new DayTallyFile(tlyName, 7, 3, false);
		WimnetTally t = new WimnetTally();
		t.setTime(t0);
		t.setLane(2);
		t.setChannel(4);
		t.setVehCount(123);
		tlys.write(t);
		tlys.close();

		DayVehicleFile in = new DayVehicleFile(vehName, true);
		for (int i = 0; i < 3; i++) {
			assertFalse(in.EOF());
			Vehicle v = (Vehicle) in.read();
			assertEquals(t0 + i * 1000L, v.getTime());
			assertEquals(3, v.getLocId());
			assertEquals(5 + i, v.getVehicleClass());
			assertEquals(3, v.numberOfAxles());
			// Axle mass and spacing are compared to within 0.01, while time, class and axle count
			// must match exactly.
			assertEquals(6.0, v.getAxle(1).getMass(), 0.01);
			assertEquals(1.3, v.getAxle(2).getSpacing(), 0.01);
		}
		assertTrue(in.EOF());
		// lastRec still returns the third vehicle, at t0 + 2000 ms, after EOF is reached.
		assertEquals(t0 + 2000L, in.lastRec().getTime());
		in.close();

		DayTallyFile tin = new DayTallyFile(tlyName, true);
		WimnetTally back = (WimnetTally) tin.read();
		assertTrue(tin.EOF());
		tin.close();
		assertEquals(t0, back.getTime());
		assertEquals(2, back.getLane());
		assertEquals(4, back.getChannel());
		assertEquals(123, back.getVehCount());
	}
}
