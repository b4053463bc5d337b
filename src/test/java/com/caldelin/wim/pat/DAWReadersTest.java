package com.caldelin.wim.pat;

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

/**
 * PAT DAW site files: 256 byte blocks of a 32 byte header (type at bytes 10-11, day, month, year
 * and hour at 12-15) and 224 data bytes. Type 2 blocks hold a period's class counts (15 two byte
 * counts for each of 4 lanes), stamped at the end of the period; type 7 blocks hold vehicle
 * records separated by two 0xFF bytes.
 */
class DAWReadersTest {

	@TempDir
	File dir;

	private static byte[] block(int type, int hour, byte[] data) {
		byte[] b = new byte[256];
		b[10] = (byte) type;
		b[12] = 17;
		b[13] = 5;
		b[14] = 23;
		b[15] = (byte) hour;
		System.arraycopy(data, 0, b, 32, data.length);
		return b;
	}

	/**
	 * A day of hourly class counts (lane 1, class 2: 5 vehicles from 08:00 to 09:00) and one US
	 * vehicle record: lane, day, hour, minute, second, number, each axle's load and spacing, then
	 * class, height, gross, length and speed (hundredths, low byte first).
	 */
	@Test
	void daw100UsHourlyCountsAndVehicle() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int hr = 1; hr <= 24; hr++) {
			byte[] counts = new byte[224];
			if (hr == 9) counts[2] = 5;
			out.write(block(2, hr, counts));
		}
		byte[] veh = new byte[] { '1', 17, 8, 12, 34, 1, 0,
			0x18, 0x15, 0, 0, 0x78, 0x1E, 0x1C, 0x0C,
			9, 0, 0, 0, 0, 0, 0x70, 0x17, 0 };
		byte[] data = new byte[224];
		System.arraycopy(veh, 0, data, 0, veh.length);
		data[veh.length] = -1;
		data[veh.length + 1] = -1;
		out.write(block(7, 8, data));
		File f = new File(dir, "D1230517.daw");
		Files.write(f.toPath(), out.toByteArray());

		DecoderRun run = DecoderRun.run("daw_1u", null, f, DecoderRun.station(4));
		Vehicle v = run.vehicles.get(0);
		assertEquals(TimeUtils.newCalendar(2023, 4, 17, 8, 12, 34, 0).getTimeInMillis(), v.getTime());
		assertEquals(10, v.getLocId());
		assertEquals(9, v.getVehicleClass());
		assertEquals(96.56064, v.getSpeed(), 1e-9);
		assertEquals(31.0 * 0.3048, v.getAxle(1).getSpacing(), 1e-9);

		long eight = TimeUtils.newCalendar(2023, 4, 17, 8, 0, 0, 0).getTimeInMillis();
		WimnetTally lane1 = null;
		for (WimnetTally t : run.tallies)
			if (t.getLocId() == 10 && t.getVehCount() > 0) lane1 = t;
		assertEquals(eight, lane1.getTime());
		assertEquals(5, lane1.getVehClassCount(2));
	}

	/** A DAW 100 US file of vehicle records only (no type 2 blocks) decodes its vehicles and no counts. */
	@Test
	void daw100UsVehiclesWithoutCountBlocks() throws Exception {
		byte[] veh = new byte[] { '1', 17, 8, 12, 34, 1, 0,
			0x18, 0x15, 0, 0, 0x78, 0x1E, 0x1C, 0x0C,
			9, 0, 0, 0, 0, 0, 0x70, 0x17, 0 };
		byte[] data = new byte[224];
		System.arraycopy(veh, 0, data, 0, veh.length);
		data[veh.length] = -1;
		data[veh.length + 1] = -1;
		File f = new File(dir, "D1230517.daw");
		Files.write(f.toPath(), block(7, 8, data));
		DecoderRun run = DecoderRun.run("daw_1u", null, f, DecoderRun.station(4));
		assertEquals(1, run.vehicles.size());
		assertEquals(9, run.vehicles.get(0).getVehicleClass());
		assertEquals(0, run.tallies.size());
	}

	/** A day of hourly type 2 blocks (all counts 0, or as given for 08:00 to 09:00) and a type 7 block of one vehicle record. */
	private File file(byte[] countsAt8, byte[] vehicle) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int hr = 1; hr <= 24; hr++)
			out.write(block(2, hr, hr == 9 ? countsAt8 : new byte[224]));
		if (vehicle != null) {
			byte[] data = new byte[224];
			System.arraycopy(vehicle, 0, data, 0, vehicle.length);
			data[vehicle.length] = -1;
			data[vehicle.length + 1] = -1;
			out.write(block(7, 8, data));
		}
		File f = new File(dir, "D1230517.daw");
		Files.write(f.toPath(), out.toByteArray());
		return f;
	}

	/** DAW 190 (metric): 6 bytes per axle (left and right load, spacing), then gross, length and speed. */
	@Test
	void daw190MetricVehicle() throws Exception {
		byte[] veh = new byte[] { '2', 17, 8, 12, 34, 1, 0,
			0x0E, 0x01, 0x0E, 0x01, 0, 0,
			(byte) 0x86, 0x01, (byte) 0x86, 0x01, (byte) 0xAE, 0x01,
			6, 0, 0, 0, 0, (byte) 0xE2, 0x04, (byte) 0xFA, 0x25, 0 };
		DecoderRun run = DecoderRun.run("daw_19", null, file(new byte[224], veh), DecoderRun.station(4));
		Vehicle v = run.vehicles.get(0);
		assertEquals(TimeUtils.newCalendar(2023, 4, 17, 8, 12, 34, 0).getTimeInMillis(), v.getTime());
		assertEquals(11, v.getLocId());
		assertEquals(6, v.getVehicleClass());
		assertEquals(97.22, v.getSpeed(), 1e-9);
		assertEquals(12.5, v.getLength(), 1e-9);
		assertEquals(7.8, v.getAxle(1).getMass(), 1e-9);
		assertEquals(4.3, v.getAxle(1).getSpacing(), 1e-9);
	}

	/** DAW 200: the day comes after a spare byte, the class is an ASCII digit near the end, speed last. */
	@Test
	void daw200Vehicle() throws Exception {
		byte[] veh = new byte[25];
		veh[0] = '1';
		veh[2] = 17; veh[3] = 8; veh[4] = 12; veh[5] = 34;
		veh[8] = 0x18; veh[9] = 0x15;
		veh[12] = 0x78; veh[13] = 0x1E; veh[14] = (byte) 0xAE; veh[15] = 0x01;
		veh[18] = '5';
		veh[23] = (byte) 0xFA; veh[24] = 0x25;
		DecoderRun run = DecoderRun.run("daw_a", null, file(new byte[224], veh), DecoderRun.station(4));
		Vehicle v = run.vehicles.get(0);
		assertEquals(TimeUtils.newCalendar(2023, 4, 17, 8, 12, 34, 0).getTimeInMillis(), v.getTime());
		assertEquals(10, v.getLocId());
		assertEquals(5, v.getVehicleClass());
		assertEquals(97.22, v.getSpeed(), 1e-9);
		assertEquals(4.3, v.getAxle(1).getSpacing(), 1e-9);
	}

	/** AVC 100 blocks give their number of classes in data byte 1, the counts from byte 2. */
	@Test
	void avc100ClassCounts() throws Exception {
		byte[] counts = new byte[224];
		counts[1] = 6;
		counts[2 + 12 + 2] = 4;
		DecoderRun run = DecoderRun.run("avc100", null, file(counts, null), DecoderRun.station(4));
		WimnetTally lane2 = null;
		for (WimnetTally t : run.tallies)
			if (t.getLocId() == 11 && t.getVehCount() > 0) lane2 = t;
		assertEquals(TimeUtils.newCalendar(2023, 4, 17, 8, 0, 0, 0).getTimeInMillis(), lane2.getTime());
		assertEquals(4, lane2.getVehClassCount(2));
		assertEquals(0, run.vehicles.size());
	}

	/** West Virginia type 2 blocks keep each lane's class counts in a 32 byte chunk. */
	@Test
	void daw100WestVirginiaLaneChunks() throws Exception {
		byte[] counts = new byte[224];
		counts[32 + 4] = 7;
		DecoderRun run = DecoderRun.run("daw_1uwv", null, file(counts, null), DecoderRun.station(4));
		WimnetTally lane2 = null;
		for (WimnetTally t : run.tallies)
			if (t.getLocId() == 11 && t.getVehCount() > 0) lane2 = t;
		assertEquals(TimeUtils.newCalendar(2023, 4, 17, 8, 0, 0, 0).getTimeInMillis(), lane2.getTime());
		assertEquals(7, lane2.getVehClassCount(3));
	}

	/**
	 * DAW 100 South Africa vehicle: class and mass flag, axles and lane, the time of day in 10 ms
	 * steps (three bytes, low first), length, speed, then the spacings and the axle masses.
	 */
	@Test
	void daw100SouthAfricaVehicle() throws Exception {
		byte[] veh = new byte[] { 0x49, 0x20, 0, (byte) 0xC0, 0x18, 0x2D, (byte) 0xE2, 0x04, 0, 0, 97, 0, 2,
			(byte) 0xAE, 0x01, 0x18, 0x06, 0x18, 0x06 };
		byte[] data = new byte[224];
		System.arraycopy(veh, 0, data, 0, veh.length);
		File f = new File(dir, "D1230517.daw");
		Files.write(f.toPath(), block(7, 8, data));
		DecoderRun run = DecoderRun.run("daw_1sa", null, f, DecoderRun.station(4));
		Vehicle v = run.vehicles.get(0);
		assertEquals(TimeUtils.newCalendar(2023, 4, 17, 8, 12, 34, 560).getTimeInMillis(), v.getTime());
		assertEquals(10, v.getLocId());
		assertEquals(9, v.getVehicleClass());
		assertEquals(97.0, v.getSpeed(), 1e-9);
		assertEquals(12.5, v.getLength(), 1e-9);
		assertEquals(4.3, v.getAxle(1).getSpacing(), 1e-9);
		assertEquals(15.6, v.getAxle(1).getMass(), 1e-9);
		assertEquals(0, run.tallies.size());
	}

	/**
	 * DAW 100 Australia: type 2 blocks hold sections (section 2: class counts by lane, its byte 1
	 * the number of classes) for the lanes of header byte 18; vehicle records end with class,
	 * height, gross, length, speed and status.
	 */
	@Test
	void daw100AusSectionsAndVehicle() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int hr = 1; hr <= 24; hr++) {
			byte[] counts = new byte[224];
			counts[0] = 2;
			counts[1] = 3;
			if (hr == 9) counts[2 + 6 + 2] = 6;
			byte[] b = block(2, hr, counts);
			b[18] = 2;
			out.write(b);
		}
		byte[] veh = new byte[26];
		veh[0] = '2';
		veh[2] = 17; veh[3] = 8; veh[4] = 12; veh[5] = 34;
		veh[8] = 0x18; veh[9] = 0x06;
		veh[12] = 0x18; veh[13] = 0x06; veh[14] = (byte) 0xAE; veh[15] = 0x01;
		veh[16] = 3;
		veh[21] = (byte) 0xE2; veh[22] = 0x04;
		veh[23] = (byte) 0xE4; veh[24] = 0x25;
		byte[] data = new byte[224];
		System.arraycopy(veh, 0, data, 0, veh.length);
		data[veh.length] = -1;
		data[veh.length + 1] = -1;
		out.write(block(7, 8, data));
		File f = new File(dir, "D1230517.daw");
		Files.write(f.toPath(), out.toByteArray());

		DecoderRun run = DecoderRun.run("daw_1b", null, f, DecoderRun.station(4));
		Vehicle v = run.vehicles.get(0);
		assertEquals(TimeUtils.newCalendar(2023, 4, 17, 8, 12, 34, 0).getTimeInMillis(), v.getTime());
		assertEquals(11, v.getLocId());
		assertEquals(3, v.getVehicleClass());
		assertEquals(97.0, v.getSpeed(), 1e-9);
		assertEquals(12.5, v.getLength(), 1e-9);
		assertEquals(4.3, v.getAxle(1).getSpacing(), 1e-9);
		assertEquals(15.6, v.getAxle(1).getMass(), 1e-9);
		WimnetTally lane2 = null;
		for (WimnetTally t : run.tallies)
			if (t.getLocId() == 11 && t.getVehCount() > 0) lane2 = t;
		assertEquals(TimeUtils.newCalendar(2023, 4, 17, 8, 0, 0, 0).getTimeInMillis(), lane2.getTime());
		assertEquals(6, lane2.getVehClassCount(2));
	}

	/** DAW 400 vehicles take the DAW 190 layout: left and right load and spacing per axle, class, gross, length and speed. */
	@Test
	void daw400Vehicle() throws Exception {
		byte[] veh = new byte[] { '1', 17, 8, 12, 34, 1, 0,
			0x0E, 0x01, 0x0E, 0x01, 0, 0,
			(byte) 0x86, 0x01, (byte) 0x86, 0x01, (byte) 0xAE, 0x01,
			6, 0, 0, 0, 0, (byte) 0xE2, 0x04, (byte) 0xFA, 0x25, 0 };
		DecoderRun run = DecoderRun.run("daw_b", null, file(new byte[224], veh), DecoderRun.station(4));
		Vehicle v = run.vehicles.get(0);
		assertEquals(10, v.getLocId());
		assertEquals(6, v.getVehicleClass());
		assertEquals(97.22, v.getSpeed(), 1e-9);
		assertEquals(12.5, v.getLength(), 1e-9);
		assertEquals(5.4, v.getAxle(0).getMass(), 1e-9);
		assertEquals(7.8, v.getAxle(1).getMass(), 1e-9);
		assertEquals(4.3, v.getAxle(1).getSpacing(), 1e-9);
	}
}
