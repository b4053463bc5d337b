package com.caldelin.wim.roadwaydata;

import static org.junit.jupiter.api.Assertions.*;

import com.caldelin.wim.DecoderRun;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.WimnetTally;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RoadRunnerCSVDecoderTest {

	@TempDir
	File dir;

	/** Quoted "name:","value" header lines up to the column names, then "MM/dd/yy HH:mm,axles" rows. */
	@Test
	void axleCountRows() throws Exception {
		File f = new File(dir, "count.csv");
		// Header lines are read up to "Date Time", and "Comments:" becomes the result's comment
		// code. Rows are MM/dd/yy times with axle counts.
		Files.write(f.toPath(), Arrays.asList(
			"\"Unit Type:\",\"RR1\"", "\"Location:\",\"Main road\"", "\"Comments:\",\"new tube\"",
			"\"Date Time\",\"Count\"",
			"05/17/23 08:00,37", "05/17/23 09:00,40"));
		DecoderRun run = DecoderRun.run("rdwdac", null, f, DecoderRun.station(1));
		assertEquals(2, run.tallies.size());
		WimnetTally first = run.tallies.get(0);
		assertEquals(TimeUtils.newCalendar(2023, 4, 17, 8, 0, 0, 0).getTimeInMillis(), first.getTime());
		assertEquals(37, first.getAxleCount());
		// A one-channel station puts the counts on loc id 10.
		assertEquals(10, first.getLocId());
		assertEquals("new tube", run.result.getCommentCode());
	}

	/** A blank line among the header lines and one at the end of the file are passed over. */
	@Test
	void blankLines() throws Exception {
		File f = new File(dir, "count.csv");
		// The blank line at the end makes no tally.
		Files.write(f.toPath(), Arrays.asList(
			"\"Location:\",\"Main road\"", "", "\"Date Time\",\"Count\"",
			"05/17/23 08:00,37", ""));
		DecoderRun run = DecoderRun.run("rdwdac", null, f, DecoderRun.station(1));
		assertEquals(1, run.tallies.size());
		assertEquals(37, run.tallies.get(0).getAxleCount());
	}
}
