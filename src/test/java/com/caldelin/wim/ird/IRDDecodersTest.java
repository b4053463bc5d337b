package com.caldelin.wim.ird;

import static org.junit.jupiter.api.Assertions.*;

import com.caldelin.wim.DecoderRun;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.WimnetTally;
import com.wellalin.traffic.processor.MultiStationTrafficFileDecoder;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * IRD binary files: the WIM formats 1, 2 and 3, the iSINC records, the TCC 540 binned hours and the
 * universal binary storage (also read by the Diamond variant without tallies).
 */
class IRDDecodersTest {

	@TempDir
	File dir;

	/** 2023-05-17 08:12:34 GMT in seconds. */
	private static final int SECS = 1684311154;

	private static final long TIME = TimeUtils.newCalendar(2023, 4, 17, 8, 12, 34, 0).getTimeInMillis();

	private File write(String name, ByteBuffer b) throws Exception {
		File f = new File(dir, name);
		byte[] bytes = new byte[b.position()];
		b.flip();
		b.get(bytes);
		Files.write(f.toPath(), bytes);
		return f;
	}

	private static ByteBuffer buffer(int size) {
		return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
	}

	/**
	 * Format 1: a 16 byte header and 24 hourly blocks of 1400 bytes, then vehicles: seconds at
	 * bytes 3-6, lane at 8, 11 at byte 10 for a record with axles, speed and axle count, then the
	 * spacings (cm) and masses (kg). Times are taken back 7 hours.
	 */
	@Test
	void format1Vehicle() throws Exception {
		ByteBuffer b = buffer(16 + 24 * 1400 + 15 + 8);
		b.position(16 + 24 * 1400);
		b.put(new byte[3]).putInt(SECS).put((byte) 0).put((byte) 2).put((byte) 0).put((byte) 11);
		b.put(new byte[2]).put((byte) 97).put((byte) 2);
		b.putShort((short) 430).putShort((short) 5400).putShort((short) 7800).putShort((short) 0);
		DecoderRun run = DecoderRun.run("ird_p4n", null, write("site.bin", b), DecoderRun.station(2));
		Vehicle v = run.vehicles.get(0);
		assertEquals(TIME - 7 * 3600000L, v.getTime());
		assertEquals(11, v.getLocId());
		assertEquals(97.0, v.getSpeed(), 1e-9);
		assertEquals(4.3, v.getAxle(1).getSpacing(), 1e-9);
		assertEquals(7.8, v.getAxle(1).getMass(), 1e-9);
	}

	/**
	 * Format 2: a 16 byte header (byte 1: hours to take off), then the first vehicle's id 1 and its
	 * record: seconds, hundredths, lane, then overhang, speed, axles, spacings and left and right
	 * masses.
	 */
	@Test
	void format2Vehicle() throws Exception {
		ByteBuffer b = buffer(100);
		b.put(new byte[] { 0, 2 }).put(new byte[14]);
		b.put((byte) 1).put((byte) 0);
		b.put((byte) 0).putInt(SECS).put((byte) 45).put((byte) 1).put((byte) 0);
		b.put((byte) 0).putShort((short) 0).put((byte) 97).put((byte) 2);
		b.putShort((short) 430);
		b.putShort((short) 2700).putShort((short) 2700).putShort((short) 3900).putShort((short) 3900);
		b.putShort((short) 0);
		DecoderRun run = DecoderRun.run("ird_old", null, write("site.ird", b), DecoderRun.station(2));
		Vehicle v = run.vehicles.get(0);
		assertEquals(TIME + 450 - 2 * 3600000L, v.getTime());
		assertEquals(10, v.getLocId());
		assertEquals(97.0, v.getSpeed(), 1e-9);
		assertEquals(4.3, v.getAxle(1).getSpacing(), 1e-9);
		assertEquals(7.8, v.getAxle(1).getMass(), 1e-9);
	}

	/** Format 3 (1067): a 16 byte header, records marked 12 at byte 10 with speed and axle count. */
	@Test
	void format3Vehicle() throws Exception {
		ByteBuffer b = buffer(100);
		b.put(new byte[] { 1, 10, 2 }).put(new byte[13]);
		b.put(new byte[3]).putInt(SECS).put((byte) 0).put((byte) 2).put((byte) 0).put((byte) 12);
		b.put(new byte[2]).put((byte) 97).put((byte) 2);
		b.put(new byte[2 * 6 - 4 + 2]).put(new byte[2]);
		DecoderRun run = DecoderRun.run("ird_502", null, write("site.502", b), DecoderRun.station(2));
		Vehicle v = run.vehicles.get(0);
		assertEquals(TIME, v.getTime());
		assertEquals(11, v.getLocId());
		assertEquals(97.0, v.getSpeed(), 1e-9);
		assertEquals(2, v.numberOfAxles());
	}

	/**
	 * iSINC: sequence, lane (from 0), error code, class, seconds, hundredths, temperature, then the
	 * record type (12: left and right weights), speed, length, axles, spacings, weights and the
	 * fixed tail. The M switch reads the weights as kg.
	 */
	@Test
	void isincSplitWeightsVehicle() throws Exception {
		ByteBuffer b = buffer(200);
		b.put(new byte[] { 1, 10, 2 }).put(new byte[13]);
		b.putShort((short) 7).put((byte) 1).put((byte) 0).put(new byte[4]).put((byte) 9).put((byte) 0);
		b.putInt(SECS).put((byte) 34).putShort((short) 21).put((byte) 0);
		b.put((byte) 12);
		b.put((byte) 97).putShort((short) 1250).put(new byte[4]).put((byte) 2);
		b.putShort((short) 430);
		b.putShort((short) 2700).putShort((short) 2700).putShort((short) 3900).putShort((short) 3900);
		b.put(new byte[4 + 4 + 2 + 2 + 4 + 4 + 1 + 4 + 2]);
		DecoderRun run = DecoderRun.run("ird_501", "+M", write("site.isc", b), DecoderRun.station(2));
		Vehicle v = run.vehicles.get(0);
		assertEquals(TIME + 340, v.getTime());
		assertEquals(11, v.getLocId());
		assertEquals(9, v.getVehicleClass());
		assertEquals(12.5, v.getLength(), 1e-9);
		assertEquals(4.3, v.getAxle(1).getSpacing(), 1e-9);
		assertEquals(7.8, v.getAxle(1).getMass(), 1e-9);
	}

	/**
	 * TCC 540: a header record (site, start ticks high byte first, bin counts and file names, lane blocks, padded
	 * to 292 bytes) then an axle class record of the 4 lanes; the hour is put out at the end.
	 */
	@Test
	void tcc540AxleClassHour() throws Exception {
		ByteBuffer b = buffer(1 + 292 + 1 + 24);
		b.put((byte) 0x01).put(new byte[40]).order(ByteOrder.BIG_ENDIAN).putInt(100).order(ByteOrder.LITTLE_ENDIAN).put(new byte[36]);
		b.put((byte) 2).put(new byte[12]).put((byte) 3).put(new byte[12]).put((byte) 0).put(new byte[12]);
		b.put((byte) 0).put(new byte[12]).put((byte) 0).put(new byte[12]);
		b.position(1 + 292);
		b.put((byte) 0x91).putShort((short) 0).putShort((short) 0).putShort((short) 0);
		b.putShort((short) 4).putShort((short) 5).putShort((short) 6);
		b.put(new byte[12]);
		DecoderRun run = DecoderRun.run("tcc540", null, write("site.540", b), DecoderRun.station(4));
		assertEquals(4, run.tallies.size());
		WimnetTally lane2 = run.tallies.get(1);
		assertEquals(11, lane2.getLocId());
		assertEquals(867283200000L + 131835L, lane2.getTime());
		assertEquals(15, lane2.getVehCount());
		assertEquals(6, lane2.getVehClassCount(3));
	}

	/** A second header record puts out the hour read under the first one before starting anew. */
	@Test
	void tcc540SecondHeaderKeepsFirstHour() throws Exception {
		ByteBuffer b = buffer(2 * (1 + 292 + 1 + 24));
		for (int block = 0; block < 2; block++) {
			int start = b.position();
			b.put((byte) 0x01).put(new byte[40]).order(ByteOrder.BIG_ENDIAN).putInt(100).order(ByteOrder.LITTLE_ENDIAN).put(new byte[36]);
			b.put((byte) 2).put(new byte[12]).put((byte) 3).put(new byte[12]).put((byte) 0).put(new byte[12]);
			b.put((byte) 0).put(new byte[12]).put((byte) 0).put(new byte[12]);
			b.position(start + 1 + 292);
			b.put((byte) 0x91).putShort((short) 0).putShort((short) 0).putShort((short) 0);
			b.putShort((short) (4 - 3 * block)).putShort((short) 5).putShort((short) 6);
			b.put(new byte[12]);
		}
		DecoderRun run = DecoderRun.run("tcc540", null, write("site.540", b), DecoderRun.station(4));
		assertEquals(8, run.tallies.size());
		assertEquals(15, run.tallies.get(1).getVehCount());
		assertEquals(12, run.tallies.get(5).getVehCount());
	}

	/**
	 * Universal binary storage: file header (metric, raw storage, 2 lanes, 17/05/2023 08:00), a
	 * 60 minute record interval, lane counts, a raw vehicle of lane 2 (time word, speed, axle
	 * spaces) and the end of file.
	 */
	private File universalFile() throws Exception {
		ByteBuffer b = buffer(200);
		b.put((byte) 0x01).put("UBF1".getBytes()).put(new byte[36]);
		b.put((byte) 0x2E).put((byte) 0xB1).put((byte) 8).put((byte) 0);
		b.put((byte) 0x2E).put((byte) 0xB1).put((byte) 9).put((byte) 0);
		b.put((byte) 0x22).put((byte) 2).put((byte) 8).putShort((short) 1).put((byte) 1);
		b.put(new byte[2 + 16 + 5 + 2]);
		b.put((byte) 0xF1).putShort((short) 60);
		b.put((byte) 0x90).putShort((short) 5).putShort((short) 7);
		b.put((byte) 0x21).put(new byte[] { 0x41, (byte) 0x91, 0x02 }).put((byte) 97).putShort((short) 430).putShort((short) 120);
		b.put((byte) 0xFF).put(new byte[5]);
		return write("site.ubf", b);
	}

	@Test
	void universalBinaryCountsAndVehicle() throws Exception {
		DecoderRun run = DecoderRun.run("ird_tcc_bin", null, universalFile(), DecoderRun.station(2));
		Vehicle v = run.vehicles.get(0);
		assertEquals(TIME, v.getTime());
		assertEquals(11, v.getLocId());
		assertEquals(97.0, v.getSpeed(), 1e-9);
		assertEquals(5.5, v.getLength(), 1e-9);
		assertEquals(1.2, v.getAxle(1).getSpacing(), 1e-9);
		WimnetTally lane2 = null;
		for (WimnetTally t : run.tallies)
			if (t.getLocId() == 11 && t.getVehCount() > 0) lane2 = t;
		assertEquals(TimeUtils.newCalendar(2023, 4, 17, 8, 0, 0, 0).getTimeInMillis(), lane2.getTime());
		assertEquals(7, lane2.getVehCount());
	}

	/**
	 * Two axle class records (2 bins of the 2 lanes, after a bin setup record) at a 15 minute
	 * interval fall in one hour, whose class counts take both.
	 */
	@Test
	void universalBinaryAxleClassSubperiodsAddUp() throws Exception {
		ByteBuffer b = buffer(200).put(Arrays.copyOf(Files.readAllBytes(universalFile().toPath()), 80));
		b.put((byte) 0x02).put(new byte[13]).put((byte) 2).put(new byte[12 + 3 * 13]);
		b.put((byte) 0xF1).putShort((short) 15);
		b.put((byte) 0x91).putShort((short) 0).putShort((short) 0).putShort((short) 3).putShort((short) 4);
		b.put((byte) 0x91).putShort((short) 0).putShort((short) 0).putShort((short) 5).putShort((short) 1);
		b.put((byte) 0xFF).put(new byte[5]);
		DecoderRun run = DecoderRun.run("ird_tcc_bin", null, write("axle.ubf", b), DecoderRun.station(2));
		WimnetTally hour = null;
		for (WimnetTally t : run.tallies)
			if (t.getLocId() == 11 && !t.isSubPeriod() && t.getVehCount() > 0) hour = t;
		assertEquals(13, hour.getVehCount());
		assertEquals(8, hour.getVehClassCount(1));
		assertEquals(5, hour.getVehClassCount(2));
	}

	/** The Diamond reader of the same files keeps the vehicles and puts out no tallies. */
	@Test
	void diamondUniversalWithoutTallies() throws Exception {
		DecoderRun run = DecoderRun.run("diamond_universal_notallies", null, universalFile(), DecoderRun.station(2));
		assertEquals(TIME, run.vehicles.get(0).getTime());
		assertEquals(0, run.tallies.size());
	}

	/** A first period that starts after the top of the hour opens the first hourly tally. */
	@Test
	void universalBinaryStartingAfterTheHour() throws Exception {
		byte[] bytes = Files.readAllBytes(universalFile().toPath());
		bytes[44] = 15; // start minute of the file header
		Files.write(new File(dir, "site.ubf").toPath(), bytes);
		DecoderRun run = DecoderRun.run("ird_tcc_bin", null, new File(dir, "site.ubf"), DecoderRun.station(2));
		assertEquals(0, run.errors.size(), "" + run.errors);
		WimnetTally lane2 = null;
		for (WimnetTally t : run.tallies)
			if (t.getLocId() == 11 && t.getVehCount() > 0) lane2 = t;
		assertEquals(8, lane2.getHour());
		assertEquals(7, lane2.getVehCount());
	}

	/** An unreadable record after the data is reported, and what was read before it is kept. */
	@Test
	void universalBinaryUnreadableRecordReported() throws Exception {
		byte[] bytes = Files.readAllBytes(universalFile().toPath());
		bytes[bytes.length - 6] = 0x0E; // no record type, where the end of file record was
		Files.write(new File(dir, "site.ubf").toPath(), bytes);
		DecoderRun run = DecoderRun.run("ird_tcc_bin", null, new File(dir, "site.ubf"), DecoderRun.station(2));
		assertEquals(1, run.errors.size());
		assertEquals(97.0, run.vehicles.get(0).getSpeed(), 1e-9);
	}

	/** A lane error record as the first record after the file header leaves the counts that follow. */
	@Test
	void universalBinaryLaneErrorFirst() throws Exception {
		byte[] bytes = Files.readAllBytes(universalFile().toPath());
		byte[] withError = new byte[bytes.length + 5];
		System.arraycopy(bytes, 0, withError, 0, 80);
		withError[80] = 0x1F; // lane error of lane 1: time with hundredths and the error byte
		System.arraycopy(bytes, 80, withError, 85, bytes.length - 80);
		Files.write(new File(dir, "site.ubf").toPath(), withError);
		DecoderRun run = DecoderRun.run("ird_tcc_bin", null, new File(dir, "site.ubf"), DecoderRun.station(2));
		WimnetTally lane2 = null;
		for (WimnetTally t : run.tallies)
			if (t.getLocId() == 11 && t.getVehCount() > 0) lane2 = t;
		assertEquals(TimeUtils.newCalendar(2023, 4, 17, 8, 0, 0, 0).getTimeInMillis(), lane2.getTime());
		assertEquals(7, lane2.getVehCount());
	}

	/**
	 * The splitter writes each segment between a pair of MARLBORO markers, opening marker included,
	 * to its own file; a marker right after a lone 'M' is still found.
	 */
	@Test
	void universalSplitterSegments() throws Exception {
		File f = new File(dir, "multi.ubf");
		Files.write(f.toPath(), "MARLBOROaMMARLBOROMARLBOROcdMARLBORO".getBytes());
		File out = new File(dir, "out");
		out.mkdir();
		MultiStationTrafficFileDecoder splitter = (MultiStationTrafficFileDecoder) DecoderRun.info("diamond_ubf_splitter").createDecoder();
		assertEquals(2, splitter.split(f, out, null));
		assertArrayEquals("MARLBOROaM".getBytes(), Files.readAllBytes(new File(out, "multi.ubf0").toPath()));
		assertArrayEquals("MARLBOROcd".getBytes(), Files.readAllBytes(new File(out, "multi.ubf1").toPath()));
	}

	/**
	 * TCC Link text export (an external decoder): nine header lines (class file, start date, time and
	 * 60 minute bins, one column-header line), a date marker row and a class row of total and classes.
	 */
	@Test
	void tccLinkTextDateMarkerAndClasses() throws Exception {
		File f = new File(dir, "SITE.txt");
		Files.write(f.toPath(), String.join("\n", "x,CLASS", "\"05/17/23\",\"08:00\",60", "x", "x,0,1", "x", "x", "x", "x",
			"x", "Lane 1", "4,14:00:00.0,2023/05/18", "5,1,2,2").getBytes());
		DecoderRun run = DecoderRun.run(DecoderRun.decoder(
			DecoderRun.custom(Arrays.asList("com.caldelin.wim.ird.IRDTextFormat"), "ird_tcc"), null, f), DecoderRun.station(2));
		WimnetTally lane1 = run.tallies.get(0);
		assertEquals(10, lane1.getLocId());
		assertEquals(TimeUtils.newCalendar(2023, 4, 18, 14, 0, 0, 0).getTimeInMillis(), lane1.getTime());
		assertEquals(5, lane1.getVehCount());
		assertEquals(2, lane1.getVehClassCount(3));
	}
}
