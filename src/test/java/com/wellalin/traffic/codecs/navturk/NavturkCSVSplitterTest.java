/*
 * Tests the navturk CSV splitter, run through DecoderHarness.split, on semicolon-separated sensor
 * rows that follow one header line. The splitter writes one traffic data file per sensor into a
 * "split" directory beside the input. The row helper builds each row. The test then reloads sensor
 * 7's file with RawTrafficDataFileTXTDecoder to check that each lane's volumes for one hour add
 * up.
 */
package com.wellalin.traffic.codecs.navturk;

import static org.junit.jupiter.api.Assertions.*;

import com.wellalin.traffic.codecs.DecoderHarness;
import com.wellalin.traffic.common.TimeUtils;

import solvedex.formats.io.RawTrafficDataFileTXTDecoder;
import solvedex.traffic.formats.RawTrafficData;
import solvedex.traffic.formats.VehicleTallyRec;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NavturkCSVSplitterTest {

	/** A sensor row: time, sensor, lanes each way, then speeds from column 5, volumes from 15, occupancies from 23. */
	private static String row(String time, int sensor, int[] volumes, int[] speeds) {
		// With 25 fields the last index is 24, so two lanes fill occupancy slots 23 and 24
		// exactly.
		String[] f = new String[25];
		Arrays.fill(f, "");
		f[0] = time;
		f[1] = Integer.toString(sensor);
		f[3] = "1";
		// Field 4 holds one less than the number of lanes given, so two lanes write 1 and a single
		// lane writes 0.
		f[4] = Integer.toString(volumes.length - 1);
		for (int lane = 0; lane < volumes.length; lane++) {
			f[5 + lane] = Integer.toString(speeds[lane]);
			f[15 + lane] = Integer.toString(volumes[lane]);
			f[23 + lane] = "4";
		}
		return String.join(";", f) + "\n";
	}

	/** Sensor rows are split into a file per sensor, of hourly tallies per lane for each day. */
	@Test
	void sensorRowsSplitIntoAFilePerSensor(@TempDir File dir) throws Exception {
		File f = new File(dir, "navturk.csv");
		Files.writeString(f.toPath(), "header\n"
			+ row("2024-03-05 10:15:00.000", 7, new int[] { 10, 4 }, new int[] { 80, 60 })
			+ row("2024-03-05 10:30:00.000", 7, new int[] { 6, 0 }, new int[] { 90, 0 })
			+ row("2024-03-05 11:00:00.000", 12, new int[] { 3 }, new int[] { 70 }));

		// Sensors 7 and 12 make two files, which is the count split returns.
		assertEquals(2, DecoderHarness.split("navturkcsvsplit", f, null));

		File[] written = new File(dir, "split").listFiles();
		Arrays.sort(written);
		assertEquals(2, written.length);
		// Once sorted by name, sensor 7's file comes first, its name padded to four digits.
		assertTrue(written[0].getName().startsWith("0007"), written[0].getName());
		RawTrafficData sensor7 = RawTrafficDataFileTXTDecoder.loadFromFile(written[0], true);
		long ten = TimeUtils.newCalendar(2024, 2, 5, 10, 0, 0, 0).getTimeInMillis();
		int lane1 = -1, lane2 = -1;
		for (VehicleTallyRec t : sensor7.tallies()) {
			if (t.getTime() == ten && t.channelID == 1) lane1 = (int) t.trafficmonitoring.totalMotorized;
			if (t.getTime() == ten && t.channelID == 2) lane2 = (int) t.trafficmonitoring.totalMotorized;
		}
		// Lane 1 of sensor 7 adds its 10:15 and 10:30 volumes, 10 + 6 = 16, into the 10:00 tally;
		// lane 2 gets 4 + 0 = 4.
		assertEquals(16, lane1);
		assertEquals(4, lane2);
	}
}
