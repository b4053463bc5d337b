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

class KistlerWIMDecoderTest {

	/**
	 * The logger's text export: six lines skipped, a header naming the vehicle columns and the
	 * first axle's block, then one crossing a line, sorted by start time; masses in kg become
	 * tonnes and a two-digit lane number keeps its first digit.
	 */
	@Test
	void crossingsBecomeWeighedVehiclesByLane(@TempDir File dir) throws Exception {
		File f = new File(dir, "kistler.txt");
		// ID 6 comes first in the file but starts later (StartTime 2000), so finding ID 5 at index
		// 0 checks the sort.
		Files.writeString(f.toPath(), "1\n2\n3\n4\n5\n6\n"
			+ "ID,StartTime,StartTimeStr,LaneNo,VehicleLength,GrossWeight,Velocity,AxlesCount,ClassID,MassUnit,VelocityUnit,DistanceUnit,"
			+ "Axle Weight 1,Axle Distance 1,Axle Weight 2,Axle Distance 2\n"
			+ "6,2000,2024-03-05T10:16:00.000,21,4.4,1500,55,2,1,kg,kph,m,700,0,800,2.6\n"
			+ "5,1000,2024-03-05T10:15:30.250,12,12.5,23000,88,2,9,kg,kph,m,9000,0,14000,4.3\n");

		DecoderHarness.Decoded out = DecoderHarness.decode("kistler_wim", f, null, new TrafficMonitoringStation(2));

		assertEquals(2, out.vehicles.size());
		Vehicle truck = out.vehicles.get(0);
		assertEquals(5, truck.getId());
		assertEquals(TimeUtils.newCalendar(2024, 2, 5, 10, 15, 30, 250).getTimeInMillis(), truck.getTime());
		// Lane 12 keeps its first digit, 1, giving loc id 0; lane 21 below gives loc id 1.
		assertEquals(0, truck.getLocId());
		assertEquals(9, truck.getVehicleClass());
		// 23000 kg is 23.0 t, and the 14000 kg second axle is 14.0 t.
		assertEquals(23.0, truck.grossMass(), 1e-9);
		// kph speeds pass through unchanged.
		assertEquals(88.0, truck.getSpeed(), 1e-9);
		assertEquals(2, truck.numberOfAxles());
		assertEquals(14.0, truck.getAxle(1).getMass(), 1e-9);
		assertEquals(4.3, truck.getAxle(1).getSpacing(), 1e-9);
		assertEquals(1, out.vehicles.get(1).getLocId());
	}
}
