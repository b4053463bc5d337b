/*
 * Writes a small CSV into a temp folder and runs the registry decoder "cross_class_armitage"
 * through DecoderHarness.decode. It checks that the vehicles come out in timestamp order, although
 * the file lists the later one first, and that speed, length, class and lane are carried over.
 */
package com.wellalin.traffic.codecs.cross;

import static org.junit.jupiter.api.Assertions.*;

import com.wellalin.traffic.codecs.DecoderHarness;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.Vehicle;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CrossClassDecoderTest {

	/** A header naming the columns (one unknown), then vehicle rows out of time order. */
	@Test
	void decodesVehiclesSortedByTimeOnTheirLaneChannel(@TempDir File dir) throws Exception {
		File f = new File(dir, "cross.csv");
		Files.writeString(f.toPath(),
			"Id,CounterId,Timestamp,Lane,Direction,Gap,Busy,Speed,Length,Status,Class,Extra\n"
			+ "7,3,2024-03-05 10:15:30.250,2,S,12,1,88,12500,0,9,x\n"
			+ "6,3,2024-03-05 10:15:00.000,1,N,8,1,61,4500,4,2,x\n");

		// A bare station of size 2 with no added positions; the test expects lane 1 on loc id 0
		// and lane 2 on loc id 1.
		DecoderHarness.Decoded out = DecoderHarness.decode("cross_class_armitage", f, null, new TrafficMonitoringStation(2));

		assertEquals(2, out.vehicles.size());
		Vehicle first = out.vehicles.get(0);
		assertEquals(TimeUtils.newCalendar(2024, 2, 5, 10, 15, 0, 0).getTimeInMillis(), first.getTime());
		assertEquals(2, first.getVehicleClass());
		assertEquals(61.0, first.getSpeed(), 1e-9);
		// The file's Length 4500 is expected as 4.5, and 12500 as 12.5, a factor of 1000 down.
		assertEquals(4.5, first.getLength(), 1e-9);
		assertEquals(0, first.getLocId());
		Vehicle second = out.vehicles.get(1);
		assertEquals(TimeUtils.newCalendar(2024, 2, 5, 10, 15, 30, 250).getTimeInMillis(), second.getTime());
		assertEquals(9, second.getVehicleClass());
		assertEquals(1, second.getLocId());
		assertEquals(12.5, second.getLength(), 1e-9);
	}
}
