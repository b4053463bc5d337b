package com.caldelin.wim.peek;

import static org.junit.jupiter.api.Assertions.*;

import com.caldelin.wim.DecoderRun;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.WimnetTally;
import com.wellalin.traffic.processor.TrafficFileAggregator;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Peek ADR files: the binary summaries (BIN) with their header and blocks of class counts, the
 * PRN text summaries, the monthly text counts, the per vehicle records (PVR) of the ADR 1000 to
 * 4000, and the aggregators that gather a station's files.
 */
class PeekDecodersTest {

	@TempDir
	File dir;

	private static final long EIGHT = TimeUtils.newCalendar(2023, 4, 17, 8, 0, 0, 0).getTimeInMillis();

	private static ByteBuffer buffer() {
		return ByteBuffer.allocate(1000).order(ByteOrder.LITTLE_ENDIAN);
	}

	private File write(String name, ByteBuffer b) throws Exception {
		File f = new File(dir, name);
		Files.write(f.toPath(), Arrays.copyOf(b.array(), b.position()));
		return f;
	}

	/**
	 * The BIN header of 17/05/2023 00:00 to 23:59: station id, 2 lanes, 2 loop pair arrays. A
	 * summary goes on with 60 minute periods and one study of 3 classes by 2 channels.
	 */
	private static void binHeader(ByteBuffer b, String station, boolean summary) {
		b.put(new byte[3]).put(new byte[] { 0, 0, 17, 5, 23 }).put(new byte[2]).put(new byte[] { 59, 23, 17, 5, 23 });
		b.put((byte) 0).put(new byte[8]).put(new byte[] { 0, 1 }).put(new byte[2]);
		b.put(station.getBytes(StandardCharsets.US_ASCII)).put((byte) 0).put("SITE00000001".getBytes(StandardCharsets.US_ASCII)).put((byte) 0);
		b.put((byte) 2).put((byte) 0).put((byte) 2).put((byte) 12).put((byte) 12).put((byte) 0);
		if (summary) {
			b.put((byte) 60).put(new byte[4]).put((byte) 1).put(new byte[8]).put((byte) 0).put((byte) 3).put((byte) 0);
			b.put((byte) 0).put((byte) 0).put((byte) 0);
			b.put((byte) 0);
			b.put(new byte[] { 2, 3, 0 }).put(new byte[6]);
			b.put(new byte[] { 1, 2, 0 }).put(new byte[4]);
			b.put(new byte[] { 0, 0, 0 });
		}
	}

	/** A summary whose period ending 09:00 counts 1, 2, 3 of classes 1-3 on lane 1 and 4, 6, 0 on lane 2. */
	private static byte[] summary(String station) {
		ByteBuffer b = buffer();
		binHeader(b, station, true);
		b.put(new byte[] { 0, 9, 6, 10 }).put(new byte[] { 1, 2, 3, 4, 6, 0 });
		return Arrays.copyOf(b.array(), b.position());
	}

	private static void assertLane2Hour(Iterable<WimnetTally> tallies) {
		WimnetTally lane2 = null;
		for (WimnetTally t : tallies)
			if (t.getLocId() == 11 && t.getVehCount() > 0) lane2 = t;
		assertEquals(EIGHT, lane2.getTime());
		assertEquals(10, lane2.getVehCount());
		assertEquals(6, lane2.getVehClassCount(2));
	}

	@Test
	void adr3000SummaryBin() throws Exception {
		File f = new File(dir, "S0517.bin");
		Files.write(f.toPath(), summary("000000001234"));
		DecoderRun run = DecoderRun.run("peek_3000_tally", "+B", f, DecoderRun.station(2));
		assertEquals(0, run.errors.size(), "" + run.errors);
		assertLane2Hour(run.tallies);
	}

	/** The zip of a station's summaries is unpacked beside it, each file decoded, and the folder removed. */
	@Test
	void adr3000SummaryZip() throws Exception {
		File zip = new File(dir, "000000001234.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("S0517.bin"));
			out.write(summary("000000001234"));
			out.closeEntry();
		}
		DecoderRun run = DecoderRun.run("peek_3000_tally_zip", "+B", zip, DecoderRun.station(2));
		assertLane2Hour(run.tallies);
		assertFalse(new File(dir, "000000001234").exists());
	}

	/** The aggregator zips the files of the first file's station into the aggregation folder and removes them. */
	@Test
	void adrAggregatorZipsOneStation() throws Exception {
		File first = new File(dir, "A.bin");
		Files.write(first.toPath(), summary("000000001234"));
		Files.write(new File(dir, "B.bin").toPath(), summary("000000001234"));
		Files.write(new File(dir, "C.bin").toPath(), summary("000000009999"));
		TrafficFileAggregator agg = (TrafficFileAggregator) DecoderRun.info("peek_adr_aggregator").createDecoder();
		File dest = new File(dir, "out");
		dest.mkdirs();
		assertEquals(2, agg.aggregate(null, first, dest, null));
		try (ZipFile z = new ZipFile(new File(dest, "000000001234.zip"))) {
			assertEquals(2, z.size());
		}
		assertFalse(first.exists());
		assertTrue(new File(dir, "C.bin").exists());
	}

	/**
	 * A PRN text summary: the header line (station, site, times and dates, interval, lane layout,
	 * lanes, records), two more header lines, the three dimensions (class, channel, none), then
	 * one line per channel of the period ending 09:00. The state modified variant reads the same.
	 */
	@Test
	void tdpTextSummary() throws Exception {
		String line1 = String.format("%-12s %-12s %-2s %-4s %-6s %-4s %-6s %-4s %-2s %-1s %-3s    %-5s%-4s",
			"000000001234", "SITE00000001", "01", "0000", "051723", "2359", "051723", "0060", "04", "2", "001", "    2", "001");
		File f = new File(dir, "S0517.prn");
		Files.write(f.toPath(), Arrays.asList(line1, "X", " City                 County               Main road",
			"02 03        0001 0002 0003", "01 02        0001 0002", "00 00",
			"0 0 A 0900 1 2 3", "0 1 A 0900 4 6 0"));
		for (String key : new String[] { "peek_txt1", "peek_mdot" }) {
			DecoderRun run = DecoderRun.run(key, "+B", f, DecoderRun.station(2));
			assertEquals(0, run.errors.size(), key + run.errors);
			assertLane2Hour(run.tallies);
		}
	}

	/**
	 * Monthly counts: the file name gives month and year (M0523...), the header line the channels
	 * and their directions, then each day has one line per channel with 24 hourly counts ("####":
	 * none).
	 */
	@Test
	void monthlyTextCounts() throws Exception {
		String header = String.format("%-12s %-12s %-2s  %-20s %-20s %-41s2%6d%s", "000000001234", "SITE1", "01", "Park", "x", "Main road", 48, "01");
		StringBuilder ch1 = new StringBuilder("1 0 17 x");
		StringBuilder ch2 = new StringBuilder("2 1 17 x");
		for (int h = 0; h < 24; h++) {
			ch1.append(h == 8 ? " 5" : " ####");
			ch2.append(h == 8 ? " 7" : " ####");
		}
		File f = new File(dir, "M0523001.prn");
		Files.write(f.toPath(), Arrays.asList(header, ch1.toString(), ch2.toString()));
		DecoderRun run = DecoderRun.run("peek_tally_month", null, f, DecoderRun.station(2));
		assertEquals(2, run.tallies.size());
		WimnetTally lane2 = run.tallies.get(1);
		assertEquals(11, lane2.getLocId());
		assertEquals(EIGHT, lane2.getTime());
		assertEquals(7, lane2.getVehCount());
	}

	/**
	 * ADR 1000: a 130 byte header (day, month, year; byte 59 the vehicle record id), then records of
	 * 12 fixed bytes (fraction of the hour, hour, channel, axles, speed, class, length) and a
	 * variable part ending with the spacings (mm) and masses (half kg); a tally record is skipped.
	 */
	@Test
	void adr1000Vehicle() throws Exception {
		ByteBuffer b = buffer();
		byte[] header = new byte[130];
		header[5] = 17;
		header[6] = 5;
		header[7] = 23;
		header[59] = 0x11;
		b.put(header).put((byte) 0x11);
		b.putShort((short) 0x3000).putShort((short) 0).put((byte) 2).put((byte) 2).put((byte) 0).put((byte) 97).put((byte) 8);
		b.putShort((short) 12500).put((byte) 0);
		b.put((byte) 10).putShort((short) 0).putShort((short) 4300).putShort((short) 10800).putShort((short) 15600);
		b.put(PeekTallyRecord.ID_2000_TALLY_RECORD).put(new byte[PeekTallyRecord.SIZE_2000]);
		DecoderRun run = DecoderRun.run("peek_1000_pvr", null, write("S0517.pvr", b), DecoderRun.station(2));
		Vehicle v = run.vehicles.get(0);
		assertEquals(EIGHT - 8 * 3600000L + 675000, v.getTime());
		assertEquals(10, v.getLocId());
		assertEquals(97.0, v.getSpeed(), 1e-9);
		assertEquals(4.3, v.getAxle(1).getSpacing(), 1e-9);
		assertEquals(7.8, v.getAxle(1).getMass(), 1e-9);
	}

	/** ADR 2000: a 160 byte header (byte 62 the vehicle record id); records of 11 fixed bytes and a length pair. */
	@Test
	void adr2000Vehicle() throws Exception {
		ByteBuffer b = buffer();
		byte[] header = new byte[160];
		header[5] = 17;
		header[6] = 5;
		header[7] = 23;
		header[62] = 0x11;
		b.put(header).put((byte) 0x11);
		b.putShort((short) 0x3000).putShort((short) 0).put((byte) 2).put((byte) 2).put((byte) 0).put((byte) 97).put((byte) 8);
		b.putShort((short) 12500).put((byte) 0).put((byte) 10);
		b.putShort((short) 0).putShort((short) 4300).putShort((short) 10800).putShort((short) 15600);
		DecoderRun run = DecoderRun.run("peek_2000_pvr", null, write("S0517.pvr", b), DecoderRun.station(2));
		Vehicle v = run.vehicles.get(0);
		assertEquals(EIGHT - 8 * 3600000L + 675000, v.getTime());
		assertEquals(11, v.getLocId());
		assertEquals(9, v.getVehicleClass());
		assertEquals(12.5, v.getLength(), 1e-9);
		assertEquals(4.3, v.getAxle(1).getSpacing(), 1e-9);
		assertEquals(7.8, v.getAxle(1).getMass(), 1e-9);
	}

	/** An ADR 2000 record of unknown type fails the file: its length, so the next record, is unknown. */
	@Test
	void adr2000UnknownRecordFails() throws Exception {
		ByteBuffer b = buffer();
		byte[] header = new byte[160];
		header[62] = 0x11;
		File f = write("S0517.pvr", b.put(header).put((byte) 0x22));
		assertThrows(Exception.class, () -> DecoderRun.run("peek_2000_pvr", null, f, DecoderRun.station(2)));
	}

	/**
	 * ADR 3000 (and 4000, read alike): a 120 byte header, records of 14 fixed bytes (minutes times
	 * 1000, hour counter, channel, axles, speed, class, length) then spacing (mm) and axle units.
	 */
	@Test
	void adr3000And4000Vehicle() throws Exception {
		ByteBuffer b = buffer();
		byte[] header = new byte[120];
		header[5] = 17;
		header[6] = 5;
		header[7] = 23;
		b.put(header).put((byte) 0x87).putShort((short) 12000).putShort((short) 8).put((byte) 2).put((byte) 2);
		b.put((byte) 0).put((byte) 173).put((byte) 8).put((byte) 0).put((byte) 13).put(new byte[2]);
		b.put(new byte[3]).putShort((short) 4300).putShort((short) 1814).putShort((short) 1814);
		File f = write("S0517.pvr", b);
		for (String key : new String[] { "peek_3000_pvr", "peek_4000_pvr" }) {
			Vehicle v = DecoderRun.run(key, null, f, DecoderRun.station(2)).vehicles.get(0);
			assertEquals(EIGHT - 8 * 3600000L + 12 * 60000, v.getTime(), key);
			assertEquals(11, v.getLocId());
			assertEquals(9, v.getVehicleClass());
			assertEquals(160.9344, v.getSpeed(), 1e-9);
			assertEquals(4.3, v.getAxle(1).getSpacing(), 1e-9);
			assertEquals(1814 / 907.0 / 2.205, v.getAxle(1).getMass(), 1e-9);
		}
	}

	/**
	 * ADR WIM: the PVR file (BIN header, PVR header of class tree and recorded classes, vehicle
	 * records: flags, packed date, flow, axles, speed mm/s, class, length, gross, spacings and
	 * weights) with its summary BIN named 10 for 00.
	 */
	private File pvrPair() throws Exception {
		ByteBuffer b = buffer();
		binHeader(b, "000000001234", false);
		b.put((byte) 0).put(new byte[2]).put(new byte[8]).put((byte) 0).put((byte) 0).put(new byte[8]);
		b.put((byte) 0x21).putInt((5 << 26) | (17 << 21) | (8 << 16) | (12 << 10) | 345).put((byte) 2).put((byte) 2);
		b.putShort((short) 27000).put((byte) 8).putShort((short) 12500).put((byte) 0x38).put((byte) 11).put((byte) 1);
		b.order(ByteOrder.BIG_ENDIAN).putShort((short) 3900).order(ByteOrder.LITTLE_ENDIAN);
		b.putShort((short) 4300).putShort((short) 10800).putShort((short) 15600);
		Files.write(new File(dir, "S0510.bin").toPath(), summary("000000001234"));
		return write("S0500.pvr", b);
	}

	@Test
	void adrWimPvrWithBin() throws Exception {
		DecoderRun run = DecoderRun.run("peek_pvr", "+p", pvrPair(), DecoderRun.station(2));
		assertEquals(0, run.errors.size(), "" + run.errors);
		Vehicle v = run.vehicles.get(0);
		assertEquals(EIGHT + 12 * 60000 + 34500, v.getTime());
		assertEquals(11, v.getLocId());
		assertEquals(9, v.getVehicleClass());
		assertEquals(97.2, v.getSpeed(), 1e-9);
		assertEquals(12.5, v.getLength(), 1e-9);
		assertEquals(4.3, v.getAxle(1).getSpacing(), 1e-9);
		assertEquals(7.8, v.getAxle(1).getMass(), 1e-9);
		assertLane2Hour(run.tallies);
	}

	/** The PVR aggregator moves a PVR file and its BIN into the aggregation folder. */
	@Test
	void adrWimAggregatorMovesPair() throws Exception {
		File pvr = pvrPair();
		TrafficFileAggregator agg = (TrafficFileAggregator) DecoderRun.info("peek_pvr_aggregator").createDecoder();
		File dest = new File(dir, "aggregated");
		dest.mkdirs();
		assertEquals(2, agg.aggregate(null, pvr, dest, null));
		assertTrue(new File(dest, "S0500.pvr").exists());
		assertTrue(new File(dest, "S0510.bin").exists());
		assertFalse(pvr.exists());
	}
}
