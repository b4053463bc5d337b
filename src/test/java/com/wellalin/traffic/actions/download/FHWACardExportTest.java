/*
 * Adds hourly tallies of location 101 to a report test service and exports them as a "tallies"
 * vehicle download over two days. One test uses the FHWA class-card writer and the other the
 * volume-card writer, and each compares the fixed-width lines of the file. Both tests build the
 * station with station(), fill it with tally(), and write through export().
 */
package com.wellalin.traffic.actions.download;

import static org.junit.jupiter.api.Assertions.assertEquals;

import bias.security.User;

import com.caldelin.wim.fhwa.FHWAC3Writer;
import com.caldelin.wim.fhwa.FHWAC4Writer;
import com.caldelin.wim.fhwa.TMGSiteNavigator;
import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.Stream;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.WimnetTally;
import com.wellalin.traffic.report.ReportTestService;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * FHWA (TMG 2001) volume and class cards of a location's tallies, exported as a vehicle download
 * of tallies with the card writer (the "exportdata" report).
 */
class FHWACardExportTest
{
	/** Monday 2 March 2020. */
	static final long DAY = TimeUtils.newCalendar(2020, 2, 2).getTimeInMillis();
	/**
	 * One hour in milliseconds, used to place tallies at given hours of DAY.
	 */
	static final long H = TimeUtils.MSEC_IN_HOUR;

	/** Station 123 of California (06), road class 2, its location 101 going north (1) in lane 1. */
	static TrafficMonitoringStation station()
	{
		// The client id 123 is printed as 000123, and state "6" as 06.
		TrafficMonitoringStation stn = ReportTestService.station();
		stn.setClientID("123");
		stn.setState("6");
		stn.setRoadClass(2);
		// Gives the location direction 1 and lane 1, printed as "11" in each card.
		new TMGSiteNavigator(stn).setDirectionLane(0, 1, 1);
		return stn;
	}

	static void tally(ReportTestService svc, long time, int... classCounts)
	{
		WimnetTally t = new WimnetTally();
		t.setLocId(101);
		t.setTime(time);
		// The tally's vehicle count is the sum of its class counts, so 0, 40, 5, 0 and 2 give 47,
		// printed as 00047.
		int total = 0;
		for (int n : classCounts)
			total += n;
		t.setVehCount(total);
		// The counts in the order given become classes 1 to 5 on the card, as the expected lines
		// show.
		t.setVehClassCounts(classCounts, 1);
		svc.tallies.add(t);
	}

	static List<String> export(ReportTestService svc, TrafficMonitoringStation stn, String writer, File out)
			throws Exception
	{
		Properties props = new Properties();
		props.setProperty("writer", writer);
		User user = new User("tester");
		// The range runs from DAY to two days later, so tallies on both 2 and 3 March are
		// exported.
		new VehiclesDownload().doProcess("tallies", user, stn, "101", Stream.STREAM_TYPE.LOCATION, DAY,
				DAY + 2 * TimeUtils.MSEC_IN_DAY, props, null, 0, false, null, null, true, out.getAbsolutePath(), -1L,
				WimnetProgressMeter.createDummy(user));
		return Files.readAllLines(out.toPath());
	}

	@Test
	void classCardHoldsEachHourOfTheLocationWithItsClassCounts(@TempDir File dir) throws Exception
	{
		ReportTestService svc = new ReportTestService(dir);
		TrafficMonitoringStation stn = station();
		tally(svc, DAY + 7 * H, 0, 40, 5, 0, 2);
		tally(svc, DAY + 8 * H, 1, 60, 0, 1, 0);
		// The class card writes one line per tallied hour. The 8:00 line is 1+60+0+1+0 = 62, with
		// class 2 printed as 00060.
		List<String> lines = export(svc, stn, FHWAC4Writer.class.getName(), new File(dir, "c.txt"));
		// C, state, station, direction, lane, year, month, day, hour, total, counts of classes 1 to 5
		assertEquals(List.of("C06" + "000123" + "11" + "200302" + "07" + "00047" + "00000000400000500000" + "00002",
				"C06" + "000123" + "11" + "200302" + "08" + "00062" + "00001000600000000001" + "00000"), lines);
	}

	@Test
	void volumeCardHoldsTheHoursOfEachDay(@TempDir File dir) throws Exception
	{
		ReportTestService svc = new ReportTestService(dir);
		TrafficMonitoringStation stn = station();
		tally(svc, DAY + 7 * H, 0, 40, 5, 0, 2);
		tally(svc, DAY + 8 * H, 1, 60, 0, 1, 0);
		// A tally at 23:00 on the next day, with 9 vehicles all in class 2, gives a second day's
		// card.
		tally(svc, DAY + TimeUtils.MSEC_IN_DAY + 23 * H, 0, 9);
		List<String> lines = export(svc, stn, FHWAC3Writer.class.getName(), new File(dir, "v.txt"));
		// 3, state, road class, station, direction, lane, year, month, day, day of week, 24 hourly
		// volumes, restrictions
		assertEquals(2, lines.size());
		// The first 20 characters are the card's header. The day of week is 2 for Monday 2 March,
		// and 3 for the Tuesday below.
		assertEquals("30602" + "000123" + "11" + "200302" + "2", lines.get(0).substring(0, 20));
		// Hour h's volume takes five characters from 20 + 5h, so hour 7 sits at 55 to 60.
		assertEquals("00047", lines.get(0).substring(20 + 7 * 5, 20 + 8 * 5));
		assertEquals("00062", lines.get(0).substring(20 + 8 * 5, 20 + 9 * 5));
		assertEquals("30602" + "000123" + "11" + "200303" + "3", lines.get(1).substring(0, 20));
		// Hour 23 sits at 135 to 140 and is followed by one restriction character, so the line is
		// 20 + 24×5 + 1 = 141 long.
		assertEquals("00009" + "0", lines.get(1).substring(20 + 23 * 5));
		assertEquals(141, lines.get(1).length());
	}
}
