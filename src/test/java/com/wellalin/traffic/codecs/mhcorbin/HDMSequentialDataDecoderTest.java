/*
 * Checks the registry decoder "hdm_sequential" on a CSV in US units. The malformed middle row
 * should be skipped and both time layouts should parse. Speed, length and temperature are expected
 * in metric units.
 */
package com.wellalin.traffic.codecs.mhcorbin;

import static org.junit.jupiter.api.Assertions.*;

import com.wellalin.traffic.codecs.DecoderHarness;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.Vehicle;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HDMSequentialDataDecoderTest {

	/**
	 * A sequential file in US units, in either time layout; a row that does not parse is skipped.
	 */
	@Test
	void rowsBecomeMetricVehicles(@TempDir File dir) throws Exception {
		File f = new File(dir, "hdm.csv");
		Files.writeString(f.toPath(), "DateTime,Advice,Speed,Length,Stop,Temp,Occ,Gap,Headway\n"
			+ "2024-03-05 10:15:30,2,50,20,0,68,2.5,30,40\n"
			+ "not,a,row\n"
			+ "3/5/2024 10:16,4,30,45,0,0,1,10,12\n");

		DecoderHarness.Decoded out = DecoderHarness.decode("hdm_sequential", f, null, new TrafficMonitoringStation(1));

		assertEquals(2, out.vehicles.size());
		Vehicle car = out.vehicles.get(0);
		assertEquals(TimeUtils.newCalendar(2024, 2, 5, 10, 15, 30, 0).getTimeInMillis(), car.getTime());
		// 50 mph × 1.609344 ≈ 80.467 km/h.
		assertEquals(50 * 1.609344, car.getSpeed(), 1e-6);
		// 20 ft × 0.3048 = 6.096 m.
		assertEquals(20 * 0.3048, car.getLength(), 1e-6);
		// Temp 68 is expected as 20, which is (68 − 32) × 5 ÷ 9 in Celsius.
		assertEquals(20, car.getTemperatureSurface());
		// The vendor status is expected to equal the Advice column: 2 here and 4 in the later row.
		assertEquals(2, car.getVendorstatus());
		Vehicle second = out.vehicles.get(1);
		// The second layout has no seconds field, so the seconds are expected to be zero.
		assertEquals(TimeUtils.newCalendar(2024, 2, 5, 10, 16, 0, 0).getTimeInMillis(), second.getTime());
		assertEquals(4, second.getVendorstatus());
	}
}
