/*
 * Checks the registry decoder "kistlerjson" on a file with one crossing whose units are pounds and
 * miles per hour. It expects one vehicle with speed and gross mass converted to metric, both axles
 * kept with their spacing, and the lane number turned into a loc id.
 */
package com.wellalin.traffic.codecs.kistler;

import static org.junit.jupiter.api.Assertions.*;

import com.wellalin.traffic.codecs.DecoderHarness;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.Vehicle;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KistlerJSONDataDecoderTest {

	/** The logger's JSON: a crossings array, each crossing with its own array of axles. */
	@Test
	void jsonCrossingsBecomeWeighedVehicles(@TempDir File dir) throws Exception {
		File f = new File(dir, "kistler.json");
		Files.writeString(f.toPath(), "{\"crossings\":[{\"ID\":5,\"StartTimeStr\":\"2024-03-05T10:15:30.250\",\"LaneNo\":21,"
			+ "\"VehicleLength\":12.5,\"GrossWeight\":23000,\"Velocity\":55,\"ClassID\":9,\"MassUnit\":\"lb\",\"VelocityUnit\":\"mph\","
			+ "\"DistanceUnit\":\"m\",\"Axles\":[{\"AxleWeight\":9000,\"AxleDistance\":0},{\"AxleWeight\":14000,\"AxleDistance\":4.3}]}]}");

		DecoderHarness.Decoded out = DecoderHarness.decode("kistlerjson", f, null, new TrafficMonitoringStation(2));

		assertEquals(1, out.vehicles.size());
		Vehicle truck = out.vehicles.get(0);
		assertEquals(TimeUtils.newCalendar(2024, 2, 5, 10, 15, 30, 250).getTimeInMillis(), truck.getTime());
		// LaneNo 21 is expected on loc id 1 of a bare station of size 2, its first digit minus
		// one.
		assertEquals(1, truck.getLocId());
		assertEquals(9, truck.getVehicleClass());
		// 55 mph × 1.609344 km per mile ≈ 88.514 km/h.
		assertEquals(55 * 1.609344, truck.getSpeed(), 1e-6);
		// 23000 lb ÷ 2.205 lb per kg ≈ 10430.8 kg, then ÷ 1000 ≈ 10.431 tonnes.
		assertEquals(23000 / 2.205 / 1000, truck.grossMass(), 1e-9);
		assertEquals(2, truck.numberOfAxles());
		assertEquals(4.3, truck.getAxle(1).getSpacing(), 1e-9);
	}
}
