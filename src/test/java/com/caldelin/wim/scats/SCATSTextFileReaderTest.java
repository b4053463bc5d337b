package com.caldelin.wim.scats;

import static org.junit.jupiter.api.Assertions.*;

import com.caldelin.wim.DecoderRun;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.WimnetTally;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SCATSTextFileReaderTest {

	@TempDir
	File dir;

	/**
	 * "Site:" header (intersection, date line, detector line of approach 1 with detectors 1 and 2)
	 * and then 96 quarter hour lines of 5 column detector counts; tallies are hourly per detector.
	 */
	@Test
	void quarterHourCountsBecomeHourlyTallies() throws Exception {
		List<String> lines = new ArrayList<String>();
		lines.add("Site:   123  17-May-2023 Traffic Counts:VS0517.txt");
		lines.add("");
		lines.add("   Wednesday 17 May 2023");
		lines.add("");
		lines.add("Approach 1    1    2");
		lines.add("");
		for (int hour = 0; hour < 24; hour++)
			for (int q = 0; q < 4; q++)
				lines.add(String.format("%02d:%02d     %5d%5d", hour, q * 15, hour == 8 ? 10 + q : 1, 2));
		File f = new File(dir, "VS0517.txt");
		Files.write(f.toPath(), lines);

		DecoderRun run = DecoderRun.run("scats_text", null, f, DecoderRun.station(2));
		assertEquals(48, run.tallies.size());
		WimnetTally det1 = run.tallies.get(16);
		assertEquals(TimeUtils.newCalendar(2023, 4, 17, 8, 0, 0, 0).getTimeInMillis(), det1.getTime());
		assertEquals(10, det1.getLocId());
		assertEquals(46, det1.getVehCount());
		assertEquals(13, det1.getSubPeriodVolumeSummary(4));
		assertEquals(11, run.tallies.get(17).getLocId());
		assertEquals(8, run.tallies.get(17).getVehCount());
	}
}
