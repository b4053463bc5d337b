package com.caldelin.wim.goldenriver;

import static org.junit.jupiter.api.Assertions.*;

import com.caldelin.wim.DecoderRun;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.WimnetTally;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Marksman 660 binary files: a 1152 byte header (site id at 133, channel names at 303, channel count at 381, the start
 * day, month, year and hour as 16 bit words from 199, low byte first) and then, for each period,
 * one record per channel of 16 bit bins.
 */
class Marksman660BinaryDecodersTest {

	@TempDir
	File dir;

	private static final long HOUR_8 = TimeUtils.newCalendar(2023, 4, 17, 8, 0, 0, 0).getTimeInMillis();

	/** Two channels, two periods; bins[period][channel] are the bins of each record. */
	private File write(int[][][] bins) throws Exception {
		// Header fields not set below stay zero.
		byte[] header = new byte[1152];
		System.arraycopy("SITE0001".getBytes(), 0, header, 133, 8);
		header[381] = 2;
		// Channel names take five characters each.
		System.arraycopy("NB   SB   ".getBytes(), 0, header, 303, 10);
		// Day, month, year, hour and a zero word, each low byte first; 2023 is written as 0xE7,
		// 0x07.
		int[] from = { 17, 5, 2023, 8, 0 };
		for (int i = 0; i < from.length; i++) {
			header[199 + 2 * i] = (byte) (from[i] & 0xff);
			header[200 + 2 * i] = (byte) (from[i] >> 8);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(header);
		// Records follow period by period, and channel by channel within a period.
		for (int[][] period : bins)
			for (int[] channel : period)
				for (int b : channel) {
					// Bins are 16 bits, low byte first, like the header words.
					out.write(b & 0xff);
					out.write(b >> 8);
				}
		File f = new File(dir, "SITE0001.BIN");
		Files.write(f.toPath(), out.toByteArray());
		return f;
	}

	@Test
	void classCounts() throws Exception {
		File f = write(new int[][][] {
			{ { 1, 20, 0, 0, 0, 3 }, { 0, 10, 0, 0, 0, 0 } },
			{ { 0, 5, 0, 0, 0, 0 }, { 0, 7, 0, 0, 0, 1 } } });
		DecoderRun run = DecoderRun.run("gr660_cls", null, f, DecoderRun.station(2));
		// Two periods of two channels give four tallies.
		assertEquals(4, run.tallies.size());
		WimnetTally first = run.tallies.get(0);
		assertEquals(HOUR_8, first.getTime());
		assertEquals(10, first.getLocId());
		assertEquals(24, first.getVehCount());
		assertEquals(3, first.getVehClassCount(6));
		WimnetTally last = run.tallies.get(3);
		// The second period starts an hour later, so a period here is one hour.
		assertEquals(HOUR_8 + TimeUtils.MSEC_IN_HOUR, last.getTime());
		assertEquals(11, last.getLocId());
		// Channel 2 of period 2: 7 + 1 = 8.
		assertEquals(8, last.getVehCount());
	}

	/** Class bins then the two direction bins; the second direction bin is kept as "rv". */
	@Test
	void classPlusDirection() throws Exception {
		File f = write(new int[][][] { { { 1, 20, 0, 0, 0, 3, 22, 2 }, { 0, 10, 0, 0, 0, 0, 10, 0 } } });
		DecoderRun run = DecoderRun.run("gr660_cls0drn", null, f, DecoderRun.station(2));
		WimnetTally first = run.tallies.get(0);
		// The count is the class bins, 1 + 20 + 3 = 24; the direction bins here are 22 and 2.
		assertEquals(24, first.getVehCount());
		assertEquals(2, first.getProperty("rv", -1));
		assertEquals(11, run.tallies.get(1).getLocId());
	}

	/** Six class bins per direction: a class count adds both directions, "rv" totals the second. */
	@Test
	void classByDirection() throws Exception {
		File f = write(new int[][][] { {
			{ 1, 20, 0, 0, 0, 3, 0, 4, 0, 0, 0, 1 },
			{ 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 } } });
		DecoderRun run = DecoderRun.run("gr660_cls1drn", null, f, DecoderRun.station(2));
		WimnetTally first = run.tallies.get(0);
		// Class 2 adds both directions, 20 + 4 = 24; the total is 24 + 4 + 1 = 29 and "rv" is 4 +
		// 1 = 5.
		assertEquals(24, first.getVehClassCount(2));
		assertEquals(29, first.getVehCount());
		assertEquals(5, first.getProperty("rv", -1));
	}

	/** One count bin per channel and period. */
	@Test
	void volumeCounts() throws Exception {
		File f = write(new int[][][] { { { 300 }, { 250 } }, { { 310 }, { 260 } } });
		DecoderRun run = DecoderRun.run("gr660_cnt", null, f, DecoderRun.station(2));
		assertEquals(4, run.tallies.size());
		assertEquals(300, run.tallies.get(0).getVehCount());
		assertEquals(11, run.tallies.get(3).getLocId());
		assertEquals(HOUR_8 + TimeUtils.MSEC_IN_HOUR, run.tallies.get(3).getTime());
		assertEquals(260, run.tallies.get(3).getVehCount());
	}
}
