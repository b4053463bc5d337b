/*
 * Runs the volume reports (volumebyhour, volumedaily and tallygrid) over hourly tallies built by
 * the tally helper and reads each combined or per-location result back from the cache item. DAY1
 * and DAY2 are consecutive days, and H is one hour in milliseconds, used to place each tally at an
 * hour of its day.
 */
package com.wellalin.traffic.report.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.WimnetTally;
import com.wellalin.traffic.report.ReportTestService;
import com.wellalin.traffic.report.cache.ReportCacheItem;
import com.wellalin.traffic.report.util.HistogramReportResult;
import com.wellalin.traffic.report.util.TallyResultCombined;
import com.wellalin.traffic.report.util.VolumeDailyReportResult;

import java.io.File;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Volume reports over hourly tallies, run through the Reporter and read back from its cache.
 */
class VolumeReportsTest
{
	static final long DAY1 = TimeUtils.newCalendar(2020, 2, 2).getTimeInMillis();
	/**
	 * The day after DAY1; as an end time it closes a run that covers DAY1 alone.
	 */
	static final long DAY2 = DAY1 + TimeUtils.MSEC_IN_DAY;
	static final long H = TimeUtils.MSEC_IN_HOUR;

	static WimnetTally tally(int locid, long time, int count)
	{
		WimnetTally t = new WimnetTally();
		t.setLocId(locid);
		t.setTime(time);
		t.setVehCount(count);
		return t;
	}

	@Test
	void hourlyVolumeAveragesEachHourOverTheDays(@TempDir File dir) throws Exception
	{
		ReportTestService svc = new ReportTestService(dir);
		svc.tallies.add(tally(101, DAY1 + 8 * H, 100));
		svc.tallies.add(tally(102, DAY1 + 8 * H, 50));
		svc.tallies.add(tally(101, DAY2 + 8 * H, 200));
		svc.tallies.add(tally(102, DAY2 + 8 * H, 10));
		// The range DAY1 to the end of DAY2 covers two days, the divisor of the average.
		ReportCacheItem item = svc.run("volumebyhour", ReportTestService.station(), true, DAY1,
				DAY2 + TimeUtils.MSEC_IN_DAY, new Properties());
		HistogramReportResult res = (HistogramReportResult) item.getFirstResultData();
		// both lanes of hour 8 over the two days: (100 + 50 + 200 + 10) / 2
		assertEquals(180, res.getHistogram().getCategoryAt(8).getNumber());
		// Nothing was tallied in hour 9, so its category is 0, not missing.
		assertEquals(0, res.getHistogram().getCategoryAt(9).getNumber());
	}

	@Test
	void hourlyVolumeInBinsThatDoNotDivideTheDay(@TempDir File dir) throws Exception
	{
		ReportTestService svc = new ReportTestService(dir);
		for (int h = 0; h < 24; h++)
			svc.tallies.add(tally(101, DAY1 + h * H, 10));
		Properties args = new Properties();
		// Five bins over 24 hours, so each bin is 4.8 hours wide, not a whole number of hours.
		args.setProperty("timeinc", "5");
		// One day only, so each bin holds the plain sum of its hours.
		ReportCacheItem item = svc.run("volumebyhour", ReportTestService.station(), true, DAY1, DAY2, args);
		HistogramReportResult res = (HistogramReportResult) item.getFirstResultData();
		// five bins of 4.8 hours: hours 0 to 4 in the first, 20 to 23 in the last
		assertEquals(50, res.getHistogram().getCategory(0).getNumber());
		// The last bin starts at 19.2 hours, so hour 19 falls into the bin before and only hours
		// 20 to 23 remain: 4 * 10 = 40.
		assertEquals(40, res.getHistogram().getCategory(4).getNumber());
	}

	@Test
	void dailyVolumeGivesEachDayAndLocationAndTheStationADT(@TempDir File dir) throws Exception
	{
		ReportTestService svc = new ReportTestService(dir);
		svc.tallies.add(tally(101, DAY1 + 7 * H, 30));
		svc.tallies.add(tally(101, DAY1 + 17 * H, 70));
		svc.tallies.add(tally(102, DAY1 + 8 * H, 20));
		svc.tallies.add(tally(101, DAY2 + 9 * H, 60));
		ReportCacheItem item = svc.run("volumedaily", ReportTestService.station(), true, DAY1,
				DAY2 + TimeUtils.MSEC_IN_DAY, new Properties());
		VolumeDailyReportResult res = (VolumeDailyReportResult) item.getFirstResultData();
		// The range DAY1 to the end of DAY2 gives two day records.
		assertEquals(2, res.numberOfDays());
		VolumeDailyReportResult.VolumeDailyReportResultDayRec day1 = res.getDayRec(0);
		// 30 + 70 from the two tallies at 101 on DAY1.
		assertEquals(100, day1.getVolForLocId(101));
		assertEquals(20, day1.getVolForLocId(102));
		// Two tallied hours at 101 on DAY1, at 7 and 17.
		assertEquals(2, day1.getDailyData(101).hoursRecorded);
		// The 7 o'clock tally is the only morning one and the 17 o'clock tally the only afternoon
		// one, so each is a peak.
		assertEquals(7, day1.peakHour.AMPeakHour);
		assertEquals(17, day1.peakHour.PMPeakHour);
		assertEquals(60, res.getDayRec(1).getVolForLocId(101));
		// Location 102 has no tally on DAY2; that day is marked without data rather than given a
		// volume of 0.
		assertFalse(res.getDayRec(1).getDailyData(102).hasData);
		// location 101: 160 over 2 days; location 102: 20 over 1 day
		assertEquals(100.0, res.getTotalLine().totalADT(), 1e-9);
	}

	@Test
	void tallyGridHoldsHoursAndSubPeriodsOfOneProperty(@TempDir File dir) throws Exception
	{
		ReportTestService svc = new ReportTestService(dir);
		WimnetTally hour = tally(101, DAY1 + 10 * H, 40);
		// The value of the property "numtrucks" (4) is kept apart from the vehicle count (40); the
		// grid reports the property.
		hour.setProperty("numtrucks", 4);
		svc.tallies.add(hour);
		WimnetTally quarter = tally(101, DAY1 + 10 * H, 12);
		// A 15 minute sub-period of the same hour; its own property value is 3.
		quarter.setSubperiod(2, 15);
		quarter.setProperty("numtrucks", 3);
		svc.tallies.add(quarter);
		Properties args = new Properties();
		args.setProperty("tallyproperty", "numtrucks");
		// Asks for a sub-period grid as well as the hourly one.
		args.setProperty("subperiods", "true");
		ReportCacheItem item = svc.run("tallygrid", ReportTestService.station(), false, DAY1, DAY2, args);
		TallyResultCombined res = (TallyResultCombined) item.getFirstResultData();
		// Row 0, hour 10 holds the property value 4, not the count 40.
		assertEquals(4, res.hres.get(0, 10).getNumber());
		// No tally was made for hour 11, so there is no result there at all.
		assertFalse(res.hres.hasResult(0, 11));
		// 24 hours of four 15 minute periods each.
		assertEquals(96, res.sres.getSubPeriods());
		// the second quarter of hour 10 is period 41 of the day
		assertEquals(3, res.sres.get(0, 41).getNumber());
		// A successful grid carries no exception.
		assertNull(res.getException());
	}
}
