/*
 * Tests the UniData by-lane text format both ways: a decoder taken from the customization's
 * datasource list turns a quarter-hour lane file into hourly per-lane tallies, and
 * UniDataByLaneConsumer writes a tally back with each quarter stamped at its end time. The
 * consumer is given its address and initialized before doFilter, then closed before the file is
 * read.
 */
package com.caldelin.wim.unidata;

import static org.junit.jupiter.api.Assertions.*;

import com.caldelin.wim.DecoderRun;
import com.ixnovia.apputils.TProperties;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.WimnetTally;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UniDataByLaneProducerTest {

	@TempDir
	File dir;

	/**
	 * The lane file decoder a customization lists: a header giving the interval (15 minutes),
	 * then lines of the interval's end time and four lane volumes; a lane's hour is sent when its
	 * last interval arrives.
	 */
	@Test
	void laneVolumesByQuarterHour() throws Exception {
		List<String> lines = new ArrayList<String>();
		// The header puts the interval, 15 minutes, after 24 spaces.
		lines.add(" ".repeat(24) + "15");
		lines.add(String.format("17/05/2023 08:15     %4d %4d %4d %4d", 1, 2, 0, 0));
		lines.add(String.format("17/05/2023 08:30     %4d %4d %4d %4d", 2, 2, 0, 0));
		lines.add(String.format("17/05/2023 08:45     %4d %4d %4d %4d", 3, 2, 0, 0));
		lines.add(String.format("17/05/2023 09:00     %4d %4d %4d %4d", 4, 2, 0, 0));
		lines.add("*END");
		File f = new File(dir, "lanes.txt");
		Files.write(f.toPath(), lines);

		DecoderRun run = DecoderRun.run(DecoderRun.decoder(
			DecoderRun.custom(new gov.zaltato.traffic.CustomizationDriver().getCustomDatasourceClasses(), "udlane"), null, f),
			DecoderRun.station(4));
		assertEquals(4, run.tallies.size());
		WimnetTally lane1 = run.tallies.get(0);
		assertEquals(TimeUtils.newCalendar(2023, 4, 17, 8, 0, 0, 0).getTimeInMillis(), lane1.getTime());
		assertEquals(10, lane1.getLocId());
		// Lane 1 sums 1+2+3+4 = 10; the 09:00 line ends the 08:45 to 09:00 quarter, so the tally's
		// hour stays 08:00.
		assertEquals(10, lane1.getVehCount());
		// The fourth quarter holds the 09:00 line's volume of 4.
		assertEquals(4, lane1.getSubPeriodVolumeSummary(4));
		// Lane 2 sums four quarters of 2 to give 8.
		assertEquals(8, run.tallies.get(1).getVehCount());
	}

	/** The two-direction lane file the export writes stamps each quarter with its end time. */
	@Test
	void byLaneConsumerStampsQuarterEnds() throws Exception {
		TrafficMonitoringStation site = new TrafficMonitoringStation(0);
		site.setClientID("ST1");
		site.addPosition(1, 1, 1, 1, 5);
		site.addPosition(2, 2, 1, 5, 1);
		WimnetTally north = new WimnetTally();
		north.setTime(TimeUtils.newCalendar(2023, 4, 17, 8, 0, 0, 0).getTimeInMillis());
		north.setSubPeriodVolumeSummaries(new int[] { 1, 2, 3, 4 });
		File f = new File(dir, "bidir.txt");
		UniDataByLaneConsumer consumer = new UniDataByLaneConsumer();
		consumer.setAddress(f.getAbsolutePath());
		consumer.init(site, (TProperties) null);
		consumer.doFilter(north, null);
		consumer.close();

		List<String> lines = Files.readAllLines(f.toPath());
		// The first quarter of the 08:00 tally, volume 1, is stamped with its end time of 08:15.
		assertTrue(lines.get(1).startsWith("17/05/2023 08:15,       1"), lines.get(1));
		// The fourth quarter, volume 4, is stamped 09:00.
		assertTrue(lines.get(4).startsWith("17/05/2023 09:00,       4"), lines.get(4));
	}
}
