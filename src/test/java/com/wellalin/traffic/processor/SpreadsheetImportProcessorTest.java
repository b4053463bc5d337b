/*
 * Checks the path that spreadsheet quarter-hour tallies take: sortAndAddHourlyTotals sorts them
 * and puts an hourly total ahead of each channel's quarters, writeTlyDAO writes that list to a
 * tally file, and the "ssimporti" decoder reads the file back against the station's positions. A
 * second test checks how the hourly total's average speed is worked out from the quarters.
 */
package com.wellalin.traffic.processor;

import static org.junit.jupiter.api.Assertions.*;

import com.wellalin.traffic.codecs.DecoderHarness;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.WimnetTally;

import java.io.File;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SpreadsheetImportProcessorTest {

	/**
	 * Builds one 15-minute tally at 10:00 on a fixed day, with every vehicle in class 1, so the
	 * hourly class count can be checked against the vehicle count.
	 */
	private static WimnetTally quarter(int channel, int period, int vehicles) {
		WimnetTally t = new WimnetTally();
		t.setTime(TimeUtils.newCalendar(2024, 2, 5, 10, 0, 0, 0).getTimeInMillis());
		t.setChannel(channel);
		t.setSubperiod(period, 15);
		t.setVehCount(vehicles);
		t.setVehClassCount(1, vehicles);
		return t;
	}

	/**
	 * The spreadsheet's quarter hours, condensed as the split does (an hourly total ahead of each
	 * channel's quarters) and written to the station's tally file, are read back by the
	 * "ssimporti" decoder onto the positions of their channels.
	 */
	@Test
	void splitTalliesAreReadBackOntoTheirChannels(@TempDir File dir) throws Exception {
		// The quarters are given out of channel and subperiod order, so the output order below
		// comes from the sort.
		ArrayList<WimnetTally> sheet = new ArrayList<WimnetTally>();
		sheet.add(quarter(2, 1, 3));
		sheet.add(quarter(1, 2, 7));
		sheet.add(quarter(1, 1, 5));
		ArrayList<WimnetTally> condensed = new SpreadsheetImportProcessor.CondenseSubPeriodTalliesIntoTallies()
			.sortAndAddHourlyTotals(sheet);
		String name = SpreadsheetImportProcessor.writeTlyDAO("mc1", 0, condensed, dir)[0];
		TrafficMonitoringStation station = new TrafficMonitoringStation(0);
		// By the assertions below, the decoder gives channel 1's tallies locId 21 and channel 2's
		// tallies locId 22.
		station.addPosition(21, 1, 1, 0, 0);
		station.addPosition(22, 2, 2, 0, 0);

		DecoderHarness.Decoded out = DecoderHarness.decode("ssimporti", new File(dir, name), null, station);

		// Five tallies: two hourly totals and three quarters, with channel 1's hour and its
		// quarters 1 and 2 ahead of channel 2's hour.
		assertEquals(5, out.tallies.size());
		WimnetTally hour = out.tallies.get(0);
		assertFalse(hour.isSubPeriod());
		assertEquals(21, hour.getLocId());
		// 5 + 7 from channel 1's two quarters.
		assertEquals(12, hour.getVehCount());
		assertEquals(12, hour.getVehClassCount(1));
		assertEquals(1, out.tallies.get(1).getSubperiod());
		assertEquals(5, out.tallies.get(1).getVehCount());
		assertEquals(2, out.tallies.get(2).getSubperiod());
		WimnetTally lane2 = out.tallies.get(3);
		assertFalse(lane2.isSubPeriod());
		assertEquals(22, lane2.getLocId());
		assertEquals(3, lane2.getVehCount());
	}

	/** The hourly total's average speed is the mean of its quarters weighted by their vehicles. */
	@Test
	void hourlyTotalAveragesTheQuarterSpeeds() throws Exception {
		ArrayList<WimnetTally> sheet = new ArrayList<WimnetTally>();
		sheet.add(quarter(1, 1, 10));
		sheet.add(quarter(1, 2, 30));
		sheet.get(0).setAvgSpeed(60);
		sheet.get(1).setAvgSpeed(80);

		WimnetTally hour = new SpreadsheetImportProcessor.CondenseSubPeriodTalliesIntoTallies()
			.sortAndAddHourlyTotals(sheet).get(0);

		assertFalse(hour.isSubPeriod());
		assertEquals(40, hour.getVehCount());
		// (10 × 60 + 30 × 80) / 40 = 3000 / 40 = 75, which differs from the plain mean of 70.
		assertEquals(75.0, hour.getAvgSpeed(), 1e-9);
	}
}
