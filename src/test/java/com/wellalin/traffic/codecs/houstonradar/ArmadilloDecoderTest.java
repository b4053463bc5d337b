/*
 * Checks the registry decoder "hr_arm" on its CSV layout, built from ArmadilloDecoder.HEADER_V2
 * followed by two rows. It expects the 12-hour clock time converted, the speed as written, and the
 * size word mapped to an ArmadilloClasses ordinal. Each direction of travel should go to the
 * station position that faces it.
 */
package com.wellalin.traffic.codecs.houstonradar;

import static org.junit.jupiter.api.Assertions.*;

import com.wellalin.traffic.codecs.DecoderHarness;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.Vehicle;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ArmadilloDecoderTest {

	/** The CSV layout: each vehicle goes to the station position facing its direction of travel. */
	@Test
	void csvVehiclesGoToThePositionFacingTheirDirection(@TempDir File dir) throws Exception {
		File f = new File(dir, "arm.csv");
		Files.writeString(f.toPath(), ArmadilloDecoder.HEADER_V2 + "\n"
			+ "5/3/2024 1:15:30 PM,54,Small,North\n"
			+ "5/3/2024 1:16:00 PM,71,Large,South\n");
		TrafficMonitoringStation station = new TrafficMonitoringStation(0);
		// The two positions differ in their last two arguments, 5 then 1 against 1 then 5. The
		// North row is expected at loc id 7 and the South row at 8.
		station.addPosition(7, 1, 1, 5, 1);
		station.addPosition(8, 2, 2, 1, 5);

		DecoderHarness.Decoded out = DecoderHarness.decode("hr_arm", f, null, station);

		assertEquals(2, out.vehicles.size());
		Vehicle north = out.vehicles.get(0);
		// The row's 1:15:30 PM is expected as hour 13.
		assertEquals(TimeUtils.newCalendar(2024, 2, 5, 13, 15, 30, 0).getTimeInMillis(), north.getTime());
		assertEquals(54.0, north.getSpeed(), 1e-9);
		assertEquals(ArmadilloVehicleClassifier.ArmadilloClasses.VEH_SM.ordinal(), north.getVehicleClass());
		assertEquals(7, north.getLocId());
		Vehicle south = out.vehicles.get(1);
		assertEquals(ArmadilloVehicleClassifier.ArmadilloClasses.VEH_LG.ordinal(), south.getVehicleClass());
		assertEquals(8, south.getLocId());
	}
}
