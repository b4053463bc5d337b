/*
 * Runs the turningmovement report over hourly tallies at two locations and checks the counts for
 * each pair of from and to directions within the requested hours. The tally helper stores cars
 * under class 1 and trucks under class 4 and sets the vehicle count to their sum.
 */
package com.wellalin.traffic.report.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.WimnetTally;
import com.wellalin.traffic.report.ReportTestService;
import com.wellalin.traffic.report.util.TurningMovementReportResult;

import java.io.File;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TurningMovementReportTest
{
	static final long DAY = TimeUtils.newCalendar(2020, 2, 2).getTimeInMillis();

	static void tally(ReportTestService svc, int locid, int hour, int cars, int trucks)
	{
		WimnetTally t = new WimnetTally();
		t.setLocId(locid);
		// Hours are offsets from the start of DAY, so hour 12 lies inside the run's day but
		// outside the hours requested below.
		t.setTime(DAY + hour * TimeUtils.MSEC_IN_HOUR);
		t.setVehCount(cars + trucks);
		t.setVehClassCounts(new int[] { 0, cars, 0, 0, trucks }, 1);
		svc.tallies.add(t);
	}

	@Test
	void countsEachMovementFromDirectionToDirectionInTheHours(@TempDir File dir) throws Exception
	{
		ReportTestService svc = new ReportTestService(dir);
		tally(svc, 101, 7, 10, 2);
		tally(svc, 101, 8, 20, 3);
		tally(svc, 101, 12, 100, 50);
		tally(svc, 102, 8, 5, 1);
		Properties args = new Properties();
		// Hours 7 and 8 are both counted; the hour 12 tally of location 101 is left out.
		args.setProperty("fromhour", "7");
		args.setProperty("tohour", "8");
		TurningMovementReportResult res = (TurningMovementReportResult) svc.run("turningmovement",
				ReportTestService.station(), true, DAY, DAY + TimeUtils.MSEC_IN_DAY, args).getFirstResultData();
		// location 101 runs from direction 1 to 5, location 102 from 5 to 1
		assertEquals(35, res.getCountValue(0, 1, 5));
		// The first index 1 counts only the trucks: 2 + 3 = 5.
		assertEquals(5, res.getCountValue(1, 1, 5));
		// 102 in hour 8: 5 + 1 = 6 vehicles, of which 1 is a truck.
		assertEquals(6, res.getCountValue(0, 5, 1));
		assertEquals(1, res.getCountValue(1, 5, 1));
		// No location runs from direction 5 back to 5, so that movement stays at 0.
		assertEquals(0, res.getCountValue(0, 5, 5));
	}
}
