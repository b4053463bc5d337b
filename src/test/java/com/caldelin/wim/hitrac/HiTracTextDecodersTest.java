package com.caldelin.wim.hitrac;

import static org.junit.jupiter.api.Assertions.*;

import com.caldelin.wim.DecoderRun;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.Vehicle;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * HiTrac 100 and 88 text files, one vehicle a line in the field layout the config names; "set1"
 * is date, time, lane (from 1), validity, speed, axles, axle weights (kg) and spacings (cm).
 */
class HiTracTextDecodersTest {

	@TempDir
	File dir;

	private File write(String... lines) throws Exception {
		File f = new File(dir, "site.txt");
		Files.write(f.toPath(), Arrays.asList(lines));
		return f;
	}

	@Test
	void hitrac100Vehicles() throws Exception {
		// Lanes count from 1, so lane 2 is location 11; 5400 kg is 5.4 t and 430 cm is 4.3 m.
		File f = write("17/05/2023 08:12:34 2 0 97.5 2 5400 7800 430");
		DecoderRun run = DecoderRun.run("hitrac100", "set1", f, DecoderRun.station(2));
		Vehicle veh = run.vehicles.get(0);
		assertEquals(TimeUtils.newCalendar(2023, 4, 17, 8, 12, 34, 0).getTimeInMillis(), veh.getTime());
		assertEquals(11, veh.getLocId());
		assertEquals(97.5, veh.getSpeed(), 1e-9);
		assertEquals(5.4, veh.getAxle(0).getMass(), 1e-9);
		assertEquals(4.3, veh.getAxle(1).getSpacing(), 1e-9);
	}

	/** The station of a file has one position for each lane its vehicles use. */
	@Test
	void hitrac88StationFromLanes() throws Exception {
		File f = write(
			"17/05/2023 08:12:34 1 0 97.5 2 5400 7800 430",
			"17/05/2023 08:12:40 2 0 90 2 5000 7000 400");
		// Lanes 1 and 2 in the vehicles give two positions, in lane order.
		TrafficMonitoringStation site = DecoderRun.decoder(DecoderRun.info("hitrac88"), "set1", f).createStation(f);
		assertEquals(2, site.size());
		assertEquals(1, site.getPosition(0).getLaneAsInt());
		assertEquals(2, site.getPosition(1).getLaneAsInt());
	}
}
