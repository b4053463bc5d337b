package com.caldelin.wim.goldenriver;

import static org.junit.jupiter.api.Assertions.*;

import com.caldelin.wim.DecoderRun;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.WimnetTally;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Golden River text files: the Marksman 660 export and the Archer ("69") interval file. */
class GoldenRiverTextDecodersTest {

	@TempDir
	File dir;

	/**
	 * Month 4 is May in this calendar call.
	 */
	private static final long HOUR_8 = TimeUtils.newCalendar(2023, 4, 17, 8, 0, 0, 0).getTimeInMillis();

	/**
	 * "* TAG = value" header lines, then one class line per channel and interval: "ddMMyy HHmm"
	 * (end of the hour), channel, job, sequence and six EUR6 class counts.
	 */
	@Test
	void marksmanTextClassCounts() throws Exception {
		File f = new File(dir, "SITE0001.TXT");
		Files.write(f.toPath(), Arrays.asList(
			"* SITE = 0001",
			"* HEADINGS = N S",
			"* CHANNELS = 1 2",
			"* CLASS = EUR6",
			"* INTSPEC = CLS",
			"170523 0900 1 01 01 0001 0020 0000 0000 0000 0003",
			"170523 0900 2 01 01 0000 0010 0000 0000 0000 0000"));
		// Channels 1 and 2 map to positions 10 and 11 of the two-lane station.
		DecoderRun run = DecoderRun.run("gr660_text", null, f, DecoderRun.station(2));
		assertEquals(2, run.tallies.size());
		WimnetTally first = run.tallies.get(0);
		// A line stamped 0900 ends the hour, so the tally starts at 08:00.
		assertEquals(HOUR_8, first.getTime());
		assertEquals(10, first.getLocId());
		// 1 + 20 + 3 = 24 over the six classes, with class 6 holding the 3.
		assertEquals(24, first.getVehCount());
		assertEquals(3, first.getVehClassCount(6));
		assertEquals(11, run.tallies.get(1).getLocId());
	}

	/** Speed by length: one line per length bin with a count per speed bin, here 2 bins against the 6 EUR6 classes. */
	@Test
	void marksmanTextSpeedByLengthCounts() throws Exception {
		File f = new File(dir, "SITE0001.TXT");
		Files.write(f.toPath(), Arrays.asList(
			"* SITE = 0001",
			"* CHANNELS = 1",
			"* CLASS = EUR6",
			"* INTSPEC = SPD * LEN",
			"* SPDBINS = 50 80",
			"* LENBINS = 0 550 2000",
			"170523 0900 1 00 01 0010 0002",
			"170523 0900 1 00 02 0001 0003"));
		DecoderRun run = DecoderRun.run("gr660_text", null, f, DecoderRun.station(1));
		assertEquals(1, run.tallies.size());
		WimnetTally tally = run.tallies.get(0);
		assertEquals(HOUR_8, tally.getTime());
		// Lines are length bins and columns are speed bins: 10 + 2 + 1 + 3 = 16.
		assertEquals(16, tally.getVehCount());
		// Speed bin 1 takes the second count of each line, 2 + 3 = 5.
		assertEquals(5, tally.getVehSpeedCount(1));
	}

	/**
	 * A first line, 20 comment lines (the first with dates, road and directions in fixed
	 * columns), the *BEGIN line, the class and speed headings (speed bin boundaries), then per
	 * lane a class line (13 counts) and a speed line (12 counts), "yyMMdd HHmm L" each.
	 */
	@Test
	void archerIntervalClassAndSpeedCounts() throws Exception {
		StringBuilder comment = new StringBuilder(" ".repeat(140));
		// Start and end dates, road and directions go at the columns the decoder reads them from.
		comment.replace(28, 34, "230517");
		comment.replace(39, 45, "230518");
		comment.replace(60, 70, "Main road");
		comment.replace(116, 121, "NORTH");
		comment.replace(128, 133, "SOUTH");
		List<String> lines = new ArrayList<String>();
		lines.add("GR Archer");
		lines.add(comment.toString());
		// Nineteen more lines make up the 20 comment lines before *BEGIN.
		for (int i = 1; i < 20; i++) lines.add("comment " + i);
		lines.add("*BEGIN 01 01 SITE0001 0060 0 125");
		lines.add("*CLASS");
		StringBuilder bounds = new StringBuilder("*SPEEDS     ");
		// Thirteen boundaries, 000 to 120 in steps of 10, each padded to five characters.
		for (int i = 0; i < 13; i++) bounds.append(String.format("%03d  ", i * 10));
		lines.add(bounds.toString());
		String classes = " 0001 0020 0000 0000 0000 0000 0000 0000 0002 0000 0000 0000 0000";
		// The 23 vehicles sit in the seventh bin, 60 to 70.
		String speeds = " 0000 0000 0000 0000 0000 0000 0023 0000 0000 0000 0000 0000";
		lines.add("230517 0900 1" + classes);
		lines.add("230517 0900 1" + speeds);
		lines.add("230517 0900 2" + classes.replace("0020", "0010"));
		lines.add("230517 0900 2" + speeds.replace("0023", "0013"));
		lines.add("*END");
		File f = new File(dir, "SITE0001.69");
		Files.write(f.toPath(), lines);

		DecoderRun run = DecoderRun.run("grarch_text", null, f, DecoderRun.station(2));
		assertEquals(2, run.tallies.size());
		WimnetTally lane1 = run.tallies.get(0);
		assertEquals(HOUR_8, lane1.getTime());
		assertEquals(10, lane1.getLocId());
		assertEquals(23, lane1.getVehCount());
		assertEquals(2, lane1.getVehClassCount(9));
		// The average speed is the middle of that bin, 65.
		assertEquals(65.0, lane1.getAvgSpeed(), 1e-9);
		assertEquals(11, run.tallies.get(1).getLocId());
		assertEquals(13, run.tallies.get(1).getVehCount());
	}

	/** The "69" export stamps the hour from 23:00 as 2400 of the same day. */
	@Test
	void archerExportOfTheLastHourOfADay() throws Exception {
		TrafficMonitoringStation site = DecoderRun.station(1);
		File f = new File(dir, "SITE0001.69");
		GR69Consumer export = new GR69Consumer();
		export.setAddress(f.getAbsolutePath());
		// The export writes for this location, which has to be a position of the station.
		export.setLocId(site.getPosition(0).getId());
		export.init(site);
		WimnetTally tally = new WimnetTally();
		tally.setTime(TimeUtils.newCalendar(2023, 4, 17, 23, 0, 0, 0).getTimeInMillis());
		export.consume(tally);
		export.close();

		List<String> lines = Files.readAllLines(f.toPath());
		// The first data line is the fourth line of the file; the hour from 23:00 ends at 2400,
		// not at 0000 of the next day.
		assertTrue(lines.get(3).startsWith("230517 2400 1 "), lines.get(3));
	}
}
