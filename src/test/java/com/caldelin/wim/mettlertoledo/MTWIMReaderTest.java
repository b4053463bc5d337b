package com.caldelin.wim.mettlertoledo;

import static org.junit.jupiter.api.Assertions.*;

import com.caldelin.wim.DecoderRun;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.Vehicle;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MTWIMReaderTest {

	@TempDir
	File dir;

	/**
	 * Comma separated: sequence, MM/DD/YYYY, HH:mm:ss:fraction, day of week, station, direction,
	 * lane, class, mph, ESAL, 32 violation bits, gross, axles, then left, right and total weight
	 * (lb) of each axle with the spacing (0.1 ft) behind it; here inside a zip file.
	 */
	@Test
	void zippedRawRecords() throws Exception {
		// The spacing 145 means 14.5 ft. Each axle's total weight comes third, here 10000 and
		// 20000 lb.
		String rec = "12,05/17/2023,08:12:34:5670,4,123456,1,2,9,60,1.25," + "0".repeat(32) + ",30000,2,"
			+ "5000,5000,10000,145,10000,10000,20000";
		// The name is the record's station 123456 followed by the date 05172023.
		File f = new File(dir, "12345605172023.zip");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(f))) {
			zip.putNextEntry(new ZipEntry("12345605172023.txt"));
			zip.write((rec + "\r\n").getBytes(StandardCharsets.US_ASCII));
			zip.closeEntry();
		}
		DecoderRun run = DecoderRun.run("mtwim", null, f, DecoderRun.station(2));
		Vehicle veh = run.vehicles.get(0);
		// The fraction ":5670" is read as 567 ms.
		assertEquals(TimeUtils.newCalendar(2023, 4, 17, 8, 12, 34, 567).getTimeInMillis(), veh.getTime());
		assertEquals(11, veh.getLocId());
		assertEquals(9, veh.getVehicleClass());
		assertEquals(96.56064, veh.getSpeed(), 1e-9);
		// The spacing written after the first axle is read on axle 1: 14.5 ft * 0.3048.
		assertEquals(14.5 * 0.3048, veh.getAxle(1).getSpacing(), 1e-9);
		// Axle 1's total of 20000 lb becomes 20000 / 2.205 / 1000.
		assertEquals(20000 / 2.205 / 1000, veh.getAxle(1).getMass(), 1e-9);
	}
}
