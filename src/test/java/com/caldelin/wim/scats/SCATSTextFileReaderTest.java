package com.caldelin.wim.scats;

import static org.junit.jupiter.api.Assertions.*;

import com.caldelin.wim.DecoderRun;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.WimnetTally;
import com.wellalin.traffic.processor.MultiStationTrafficFileDecoder;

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
		// 48 is 24 hours × 2 detectors. Tallies alternate by detector, so index 16 is hour 8,
		// detector 1, and 17 is detector 2.
		assertEquals(48, run.tallies.size());
		WimnetTally det1 = run.tallies.get(16);
		assertEquals(TimeUtils.newCalendar(2023, 4, 17, 8, 0, 0, 0).getTimeInMillis(), det1.getTime());
		assertEquals(10, det1.getLocId());
		// 10+11+12+13 = 46, and sub-period 4 is the 08:45 quarter, 13. Detector 2 gives 4 × 2 = 8.
		assertEquals(46, det1.getVehCount());
		assertEquals(13, det1.getSubPeriodVolumeSummary(4));
		assertEquals(11, run.tallies.get(17).getLocId());
		assertEquals(8, run.tallies.get(17).getVehCount());
	}

	/**
	 * A SCATS VS file: a 12 byte header (date at bytes 4-6, 15 minute intervals), then quarter
	 * hour blocks of intersection records (id, then count and channel pairs ending with channel
	 * 0), closed by an empty record and 4 bytes. Splitting writes one text file per intersection.
	 */
	@Test
	void binaryVSFileSplitIntoIntersectionTextFiles() throws Exception {
		// Bytes 4-6 are year, month and day. Intersection 123 is two little-endian bytes. Then
		// come count 5 on channel 1 and 7 on channel 2, the channel held above bit 3; channel 0
		// ends the record.
		byte[] vs = new byte[] { 0, 0, 0, 0, 23, 5, 17, 0, 0, 0, 0, 0,
			123, 0, 5, 1 << 3, 7, 2 << 3, 0, 0,
			0, 0, 0, 0,
			0, 0, 0, 0 };
		File f = new File(dir, "VS0517.vs");
		Files.write(f.toPath(), vs);
		File out = new File(dir, "out");
		out.mkdirs();
		MultiStationTrafficFileDecoder splitter = (MultiStationTrafficFileDecoder) DecoderRun.info("scats_bin").createDecoder();
		splitter.split(f, out, null);
		// The name is TF_, the id padded to 5 digits, and the date as yyyyMMdd. The row total 12
		// is 5 + 7.
		List<String> txt = Files.readAllLines(new File(out, "TF_00123_20230517.txt").toPath());
		assertTrue(txt.get(2).startsWith("Site:   123  Wednesday, 17 May 2023"), txt.get(2));
		assertTrue(txt.contains("00:00         5    7   12"), "" + txt);
	}
}
