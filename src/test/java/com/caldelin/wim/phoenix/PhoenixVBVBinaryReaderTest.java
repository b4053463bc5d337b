package com.caldelin.wim.phoenix;

import static org.junit.jupiter.api.Assertions.*;

import com.caldelin.wim.DecoderRun;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.WimnetTally;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PhoenixVBVBinaryReaderTest {

	@TempDir
	File dir;

	/**
	 * A file of the day named in its first 8 characters: a 16 byte header, 24 hourly records of
	 * 700 bytes (class 1 to 13 volumes from byte 58), then vehicles of 10 fixed bytes, 5 more
	 * (length in cm, speed, axles) and 2 bytes per axle of spacings (cm), all on channel 1.
	 */
	@Test
	void hourlyClassVolumesAndVehicles() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[16]);
		for (int hr = 0; hr < 24; hr++) {
			byte[] rec = new byte[700];
			if (hr == 8) {
				// Volumes are one byte per class from byte 58, so class 1 is at 58 and class 9 at
				// 66. The volume 7 is 5 + 2.
				rec[58] = 5;
				rec[66] = 2;
			}
			out.write(rec);
		}
		byte[] fixed = new byte[10];
		fixed[0] = 7;
		out.write(fixed);
		// Length 0x04E2 is 1250 cm, or 12.5 m, little endian. Speed is 97, with 2 axles.
		out.write(new byte[] { 0, (byte) 0xE2, 0x04, 97, 2 });
		// Spacings take 2 bytes per axle. The first, 0x01AE = 430 cm, is axle 1's 4.3 m.
		out.write(new byte[] { (byte) 0xAE, 0x01, 0, 0 });
		// The day is read from the first 8 characters of the name.
		File f = new File(dir, "20230517.pvb");
		Files.write(f.toPath(), out.toByteArray());

		DecoderRun run = DecoderRun.run("pbvbv", null, f, DecoderRun.station(2));
		assertEquals(24, run.tallies.size());
		WimnetTally eight = run.tallies.get(8);
		assertEquals(TimeUtils.newCalendar(2023, 4, 17, 8, 0, 0, 0).getTimeInMillis(), eight.getTime());
		assertEquals(10, eight.getLocId());
		assertEquals(7, eight.getVehCount());
		assertEquals(2, eight.getVehClassCount(9));

		Vehicle veh = run.vehicles.get(0);
		assertEquals(10, veh.getLocId());
		assertEquals(97.0, veh.getSpeed(), 1e-9);
		assertEquals(12.5, veh.getLength(), 1e-9);
		assertEquals(4.3, veh.getAxle(1).getSpacing(), 1e-9);
	}

	/** Class volumes and speeds are unsigned bytes: 200 vehicles of class 1, a vehicle at 130 kph. */
	@Test
	void byteValuesOf128AndAbove() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[16]);
		for (int hr = 0; hr < 24; hr++) {
			byte[] rec = new byte[700];
			// (byte) 200 is -56 as a signed Java byte. Read signed, it would give a negative
			// count.
			rec[58] = (byte) 200;
			out.write(rec);
		}
		out.write(new byte[10]);
		// 130 is likewise negative as a signed byte.
		out.write(new byte[] { 0, (byte) 0xE2, 0x04, (byte) 130, 2 });
		out.write(new byte[] { (byte) 0xAE, 0x01, 0, 0 });
		File f = new File(dir, "20230517.pvb");
		Files.write(f.toPath(), out.toByteArray());

		DecoderRun run = DecoderRun.run("pbvbv", null, f, DecoderRun.station(2));
		assertEquals(200, run.tallies.get(8).getVehCount());
		assertEquals(200, run.tallies.get(8).getVehClassCount(1));
		assertEquals(130.0, run.vehicles.get(0).getSpeed(), 1e-9);
	}

	/** A file of five lanes gives the fifth lane's tallies to channel 5. */
	@Test
	void binaryTalliesOfFiveLanes() throws Exception {
		byte[] header = new byte[181];
		// These are the speed limit digits "100".
		header[26] = '1';
		header[27] = '0';
		header[28] = '0';
		header[41] = 46;
		// Month 5 and day 17 are packed as month * 32 + day = 177.
		header[42] = (byte) (5 * 32 + 17);
		header[43] = 8;
		header[50] = 5;
		// There are 2 speed bins and 5 length bins; with the lane count they size each block.
		header[81] = 2;
		header[107] = 5;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(header);
		// Each lane takes 25 bytes after the header.
		out.write(new byte[5 * 25]);
		for (int bin = 1; bin <= 5; bin++) {
			// Record 150, then the length bin number.
			out.write(new byte[] { (byte) 150, (byte) bin });
			// Block size is lanes × speed bins × 2 bytes = 20. Each lane's speed bins run in turn,
			// so byte 18 is lane 5's second speed bin.
			byte[] block = new byte[5 * 2 * 2];
			if (bin == 1) {
				block[18] = 7;
			}
			out.write(block);
		}
		// 255 ends the records.
		out.write(255);
		File f = new File(dir, "site.phx");
		Files.write(f.toPath(), out.toByteArray());

		DecoderRun run = DecoderRun.run("phoenix_bin", null, f, DecoderRun.station(5));
		assertEquals(5, run.tallies.size());
		assertEquals(14, run.tallies.get(4).getLocId());
		assertEquals(7, run.tallies.get(4).getVehCount());
	}

	/**
	 * Phoenix binary tallies: a 181 byte header (speed limit digits, packed start date, hour,
	 * lanes, speed and length bin counts) and 25 bytes a lane, then speed by lane blocks for
	 * length bins 1 to 5 (record 150); the fifth closes the hour. Channel 1 takes the first lane.
	 */
	@Test
	void binaryTalliesByLengthAndSpeed() throws Exception {
		byte[] header = new byte[181];
		header[26] = '1';
		header[27] = '0';
		header[28] = '0';
		header[41] = 46;
		header[42] = (byte) (5 * 32 + 17);
		header[43] = 8;
		header[50] = 2;
		header[81] = 2;
		header[107] = 5;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(header);
		out.write(new byte[2 * 25]);
		for (int bin = 1; bin <= 5; bin++) {
			out.write(new byte[] { (byte) 150, (byte) bin });
			// Lane 1's second speed bin (bytes 2-3) holds 3, the value of property s1. Lane 2's
			// first (bytes 4-5) holds 4.
			out.write(bin == 1 ? new byte[] { 0, 0, 3, 0, 4, 0, 0, 0 } : new byte[8]);
		}
		out.write(255);
		File f = new File(dir, "site.phx");
		Files.write(f.toPath(), out.toByteArray());

		DecoderRun run = DecoderRun.run("phoenix_bin", null, f, DecoderRun.station(4));
		WimnetTally lane1 = run.tallies.get(0);
		assertEquals(10, lane1.getLocId());
		assertEquals(TimeUtils.newCalendar(2023, 4, 17, 8, 0, 0, 0).getTimeInMillis(), lane1.getTime());
		assertEquals(3, lane1.getVehCount());
		assertEquals(3, lane1.getProperty("s1", -1));
		assertEquals(4, run.tallies.get(1).getVehCount());
	}
}
