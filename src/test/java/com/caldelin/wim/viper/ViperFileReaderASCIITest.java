package com.caldelin.wim.viper;

import static org.junit.jupiter.api.Assertions.*;

import com.caldelin.wim.DecoderRun;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.Vehicle;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ViperFileReaderASCIITest {

	@TempDir
	File dir;

	/** A tab separated header line (no temperature column), then one vehicle a line. */
	@Test
	void tabSeparatedVehicle() throws Exception {
		String header = String.join("\t", "Time", "Site Number", "Site ID", "Serial Number", "Lane", "Speed KPH", "Speed MPH");
		// Vehicle lines carry more fields than the header names. 13200 is the sum of the two axle
		// weights, 5400 and 7800.
		String veh = String.join("\t", "2023/05/17 08:12:34:567", "1", "S1", "5", "Lane2", "0", "60", "N", "Truck", "6", "0",
			"1250", "430", "1000", "2000", "OK", "0", "100", "0", "0", "0", "0", "0", "0", "0", "0", "0",
			"13200", "2", "5400", "430", "7800");
		File f = new File(dir, "viper.txt");
		Files.write(f.toPath(), Arrays.asList(header, veh));
		DecoderRun run = DecoderRun.run("viper", null, f, DecoderRun.station(2));
		Vehicle v = run.vehicles.get(0);
		assertEquals(TimeUtils.newCalendar(2023, 4, 17, 8, 12, 34, 567).getTimeInMillis(), v.getTime());
		// The "Lane2" field maps to location 11 of station(2).
		assertEquals(11, v.getLocId());
		assertEquals(96.0, v.getSpeed(), 1e-9);
		assertEquals(6, v.getVehicleClass());
		assertEquals(12.5, v.getLength(), 1e-9);
		// 1250 reads back as a length of 12.5, 7800 as a weight of 7.8 and 430 as a spacing of
		// 4.3.
		assertEquals(7.8, v.getAxle(1).getMass(), 1e-9);
		assertEquals(4.3, v.getAxle(1).getSpacing(), 1e-9);
	}

	/**
	 * A binary hour file (all numbers low byte first, strings as a 4 byte length then the text):
	 * header of version, year, month, day, hour, 8 lanes, 257 classes, storage settings 2000 (of
	 * 25 flags: axle count, spacings, weights and length stored), site settings and the vehicle
	 * count; then vehicles: version, serial, ms into the hour, lane, speed (km/h x 36), sub class,
	 * validity, length, axles, weights (kg) and spacings (cm).
	 */
	private File binaryHour(String name, int hour, int serial) throws Exception {
		// 4000 bytes is more than one hour with one vehicle needs; the file is cut to the bytes
		// actually written.
		ByteBuffer b = ByteBuffer.allocate(4000).order(ByteOrder.LITTLE_ENDIAN);
		b.putShort((short) 1).putInt(2023).put((byte) 5).put((byte) 17).put((byte) hour);
		for (int i = 0; i < 8; i++)
			b.put((byte) 0).putInt(0);
		// 257 class entries, each a 4 byte number followed by the class index as a byte.
		for (int i = 0; i < 257; i++)
			b.putInt(0).put((byte) i);
		b.putShort((short) 2000);
		// Only flags 8, 9, 10 and 17 are set, matching the fields the vehicle record below writes.
		for (int i = 0; i < 25; i++)
			b.put((byte) (i == 8 || i == 9 || i == 10 || i == 17 ? 1 : 0));
		// This 16 byte site block is written twice in the header.
		ByteBuffer base = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
		base.putShort((short) 1).putInt(2023).put(new byte[5]).put((byte) 0).putInt(0);
		b.put(base.array());
		b.putShort((short) 1).putInt(0).putShort((short) 7).put((byte) 0).putInt(0).putInt(0).putInt(0);
		b.put(new byte[4]).putInt(0).put(new byte[1 + 2 + 1 + 2 + 1 + 2 + 2]);
		b.put(new byte[1 + 4 + 5]).put(new byte[1 + 4 + 5]).put(new byte[3]).putInt(0).put(new byte[2]);
		b.put(base.array());
		b.putInt(1);
		// 754560 ms into hour 8 is 12 min 34.560 s, so 08:12:34.560; the speed 97 × 36 = 3492
		// reads back as 97 km/h.
		b.putShort((short) 100).putInt(serial).putInt(754560).put((byte) 2).putShort((short) (97 * 36)).put((byte) 6).putInt(0);
		b.putShort((short) 1250).put((byte) 2);
		// Axle count 2, then one weight per axle.
		b.put((byte) 2).putShort((short) 5400).putShort((short) 7800);
		// One spacing, 430, which reads back as 4.3.
		b.put((byte) 1).putShort((short) 430);
		File f = new File(dir, name);
		// Writing only up to the position keeps unused zero bytes from being read as more data.
		Files.write(f.toPath(), Arrays.copyOf(b.array(), b.position()));
		return f;
	}

	@Test
	void binaryHourVehicle() throws Exception {
		// The file name carries the same day and hour as the header.
		Vehicle veh = DecoderRun.run("viper_b", null, binaryHour("23051708.vbv", 8, 5), DecoderRun.station(2)).vehicles.get(0);
		assertEquals(TimeUtils.newCalendar(2023, 4, 17, 8, 12, 34, 560).getTimeInMillis(), veh.getTime());
		assertEquals(11, veh.getLocId());
		assertEquals(97.0, veh.getSpeed(), 1e-9);
		// The sub class byte, 6, comes back as the second vehicle class.
		assertEquals(6, veh.getVehicleClass2());
		assertEquals(12.5, veh.getLength(), 1e-9);
		assertEquals(7.8, veh.getAxle(1).getMass(), 1e-9);
		assertEquals(4.3, veh.getAxle(1).getSpacing(), 1e-9);
	}

	/** The 24 hour reader loads the hour files of the named file's day that are beside it. */
	@Test
	void binaryDayFromHourFiles() throws Exception {
		// The 09 file is only written beside the named file, never passed to the decoder.
		binaryHour("23051709.vbv", 9, 6);
		DecoderRun run = DecoderRun.run("viper_24", null, binaryHour("23051708.vbv", 8, 5), DecoderRun.station(2));
		assertEquals(2, run.vehicles.size());
		// The second vehicle comes from the 09 file at the same offset into its hour.
		assertEquals(TimeUtils.newCalendar(2023, 4, 17, 9, 12, 34, 560).getTimeInMillis(), run.vehicles.get(1).getTime());
	}
}
