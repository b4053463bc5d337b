package org.bralevan.wimnet;

import static org.junit.jupiter.api.Assertions.*;

import com.caldelin.wim.DecoderRun;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.WimnetTally;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BRALEVANReaderTest {

	@TempDir
	File dir;

	/**
	 * A version 200 file: header block H0 to H9 (metric units, lanes, the detailed vehicle record 13 and the
	 * class count record 30 of 4 classes), then a record 13 vehicle in fixed columns (time to the
	 * hundredth, lane, speed, length cm, classes, axles, each axle's weight in 100 kg and spacing
	 * in cm) and the record 30 ending at 09:00, which closes the hour.
	 */
	@Test
	void version200VehicleAndHourlyClasses() throws Exception {
		File f = new File(dir, "site.rsa");
		Files.write(f.toPath(), Arrays.asList(
			"H0 200 test",
			"D0 M A",
			"L0 02 02",
			"13 01 17 02 17 000000 030 010",
			"30 01 60 01 04",
			"H9",
			"13 0 230517 08123456 02 02 1 097 1250 100 0 0 0 0 09 00 02 054 0430 078",
			"30 0 230517 0900 60 02 0001 0002 0003 0004"));
		DecoderRun run = DecoderRun.run("bralevan", null, f, DecoderRun.station(2));
		assertEquals(0, run.errors.size(), "" + run.errors);
		Vehicle v = run.vehicles.get(0);
		// 08123456 is read to the hundredth: 08:12:34.56, so 560 ms. The month argument 4 is May.
		assertEquals(TimeUtils.newCalendar(2023, 4, 17, 8, 12, 34, 560).getTimeInMillis(), v.getTime());
		assertEquals(11, v.getLocId());
		assertEquals(97.0, v.getSpeed(), 1e-9);
		assertEquals(9, v.getVehicleClass());
		// 1250 cm is 12.5 m.
		assertEquals(12.5, v.getLength(), 1e-9);
		// A weight of 078 in 100 kg units is 7.8, and a spacing of 0430 cm is 4.3 m.
		assertEquals(7.8, v.getAxle(1).getMass(), 1e-9);
		assertEquals(4.3, v.getAxle(1).getSpacing(), 1e-9);

		WimnetTally hour = run.tallies.get(0);
		// The record 30 ending at 09:00 is stored as the hour that starts at 08:00.
		assertEquals(TimeUtils.newCalendar(2023, 4, 17, 8, 0, 0, 0).getTimeInMillis(), hour.getTime());
		assertEquals(11, hour.getLocId());
		// 1 + 2 + 3 + 4 = 10. Index 2 gives the third count, 3.
		assertEquals(10, hour.getVehCount());
		assertEquals(3, hour.getVehClassCount(2));
	}
}
