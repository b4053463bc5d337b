/*
 * Writes small data deck text files to a temporary directory and decodes them with the
 * "ttm_datadeck" decoder through DecoderRun. The first test checks the hourly tally built from
 * four quarter-hour lines. The second checks that a block starting right after another block's
 * trailing line is read with its own date.
 */
package com.caldelin.wim.ttm;

import static org.junit.jupiter.api.Assertions.*;

import com.caldelin.wim.DecoderRun;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.WimnetTally;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class T30DataDeckTextFileReaderTest {

	@TempDir
	File dir;

	/**
	 * Builds one quarter-hour line: the time as four digits, four spaces, then 30 counts
	 * right-aligned in six characters, where only the first two hold values; quarter(800, 3, 1)
	 * gives "0800", four spaces, "     3     1" and 28 zero fields.
	 */
	private static String quarter(int hhmm, int button1, int button2) {
		StringBuilder s = new StringBuilder(String.format("%04d    ", hhmm));
		for (int i = 0; i < 30; i++)
			s.append(String.format("%6d", i == 0 ? button1 : i == 1 ? button2 : 0));
		return s.toString();
	}

	/** A block: "NAME       value" header lines, a blank line, two skipped lines, 15 minute lines of 30 button counts. */
	@Test
	void quarterHoursOfButtonCounts() throws Exception {
		List<String> lines = new ArrayList<String>();
		lines.add("DATE       17/05/23");
		lines.add("STREET 1   Main road");
		lines.add("");
		lines.add("skip");
		lines.add("skip");
		lines.add(quarter(800, 3, 1));
		lines.add(quarter(815, 2, 0));
		lines.add(quarter(830, 0, 0));
		lines.add(quarter(845, 4, 0));
		lines.add("END");
		File f = new File(dir, "deck.txt");
		Files.write(f.toPath(), lines);

		TrafficMonitoringStation site = DecoderRun.station(1);
		DecoderRun run = DecoderRun.run("ttm_datadeck", null, f, site);
		assertEquals(1, run.tallies.size());
		WimnetTally tally = run.tallies.get(0);
		// The deck date 17/05/23 is expected with month argument 4, so newCalendar counts months
		// from zero as Calendar does.
		assertEquals(TimeUtils.newCalendar(2023, 4, 17, 8, 0, 0, 0).getTimeInMillis(), tally.getTime());
		// The first two buttons over the four quarters give 3+1, 2+0, 0+0 and 4+0, which is 10
		// vehicles for the hour.
		assertEquals(10, tally.getVehCount());
		// Sub-period 4 is the 08:45 quarter, whose counts are 4 and 0.
		assertEquals(4, tally.getSubPeriodVolumeSummary(4));
		assertEquals(10, tally.getLocId());
	}

	/** The next block's header starts right after the trailing line and keeps its date. */
	@Test
	void secondBlockKeepsItsHeader() throws Exception {
		List<String> lines = new ArrayList<String>();
		for (String date : new String[] { "17/05/23", "18/05/23" }) {
			lines.add("DATE       " + date);
			lines.add("");
			lines.add("skip");
			lines.add("skip");
			// Adds four quarters at 800, 815, 830 and 845; the loop stops before 900.
			for (int hhmm = 800; hhmm < 900; hhmm += 15)
				lines.add(quarter(hhmm, 1, 0));
			lines.add("END");
		}
		File f = new File(dir, "deck.txt");
		Files.write(f.toPath(), lines);

		DecoderRun run = DecoderRun.run("ttm_datadeck", null, f, DecoderRun.station(1));
		// One tally per block; the second tally must carry 18 May, the date from its own header.
		assertEquals(2, run.tallies.size());
		assertEquals(TimeUtils.newCalendar(2023, 4, 18, 8, 0, 0, 0).getTimeInMillis(), run.tallies.get(1).getTime());
	}
}
