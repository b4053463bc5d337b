/*
 * Builds small sets of vehicles and class tallies in a ReportTestService and runs named reports
 * over one day of the station, then checks the counts, bins and sums each report produces. Each
 * test makes its own service on a JUnit temporary directory, so vehicles and tallies never carry
 * over from one test to the next. The vehicle helper numbers vehicles in the order they are made,
 * and args turns name/value pairs into report parameters. With the run flag true a test reads the
 * combined result through getFirstResultData; with it false, it reads the first result by index.
 */
package com.wellalin.traffic.report.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.caldelin.wim.culway.CulwayLocationLoadFactors;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.WimnetTally;
import com.wellalin.traffic.report.ReportTestService;
import com.wellalin.traffic.report.util.ClassMixResult;
import com.wellalin.traffic.report.util.ExcessESAByClassResult;
import com.wellalin.traffic.report.util.FHWA2002dgLoadSpectraResult;
import com.wellalin.traffic.report.util.HeadwayHistogramReportResult;
import com.wellalin.traffic.report.util.HistogramListReportResult;
import com.wellalin.traffic.report.util.MassSpeedReportResult;
import com.wellalin.traffic.report.util.SpeedStatsReportResult;
import com.wellalin.traffic.report.util.VehicleListResult;
import com.wellalin.traffic.common.VehicleList;

import java.io.File;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Class, speed, mass, headway and damage reports over vehicles (and class tallies), run through
 * the Reporter and read back from its cache.
 */
class VehicleReportsTest
{
	/** A Monday. */
	static final long DAY = TimeUtils.newCalendar(2020, 2, 2).getTimeInMillis();
	/**
	 * One hour in milliseconds, used to place each vehicle or tally at a given hour after DAY.
	 */
	static final long H = TimeUtils.MSEC_IN_HOUR;

	/** A vehicle of the given axles (mass in tonnes, spacing in metres) added to the vehicle store. */
	static Vehicle vehicle(ReportTestService svc, int locid, long time, int vclass, double speed, double... axleMassesAndSpacings)
	{
		Vehicle v = new Vehicle();
		// The id is the store size plus one, so vehicles get ids 1, 2, 3 in the order they are
		// made; the id-based tests depend on this.
		v.setId(svc.vehicles.size() + 1);
		v.setLocId(locid);
		v.setTime(time);
		v.setVehicleClass(vclass);
		v.setSpeed(speed);
		// Reads the varargs as (mass, spacing) pairs. An odd count would read one past the end and
		// throw ArrayIndexOutOfBoundsException.
		for (int i = 0; i < axleMassesAndSpacings.length; i += 2)
			v.addAxle(axleMassesAndSpacings[i], axleMassesAndSpacings[i + 1]);
		svc.vehicles.add(v);
		return v;
	}

	/**
	 * Builds report parameters from alternating names and values; a repeated name keeps its last
	 * value, because setProperty replaces it.
	 */
	static Properties args(String... namesAndValues)
	{
		Properties p = new Properties();
		for (int i = 0; i < namesAndValues.length; i += 2)
			p.setProperty(namesAndValues[i], namesAndValues[i + 1]);
		return p;
	}

	@Test
	void classMixCountsClassTalliesOrVehicles(@TempDir File dir) throws Exception
	{
		ReportTestService svc = new ReportTestService(dir);
		WimnetTally t = new WimnetTally();
		t.setLocId(101);
		t.setTime(DAY + 8 * H);
		// The counts are placed from class 1 up, as the asserts show: 40 lands in class 2, 2 lands
		// in class 5, and 5+40+3+0+2 gives 50.
		t.setVehClassCounts(new int[] { 5, 40, 3, 0, 2 }, 1);
		svc.tallies.add(t);
		ClassMixResult fromTallies = (ClassMixResult) svc.run("classmix", ReportTestService.station(), true, DAY,
				DAY + TimeUtils.MSEC_IN_DAY, args()).getFirstResultData();
		assertEquals(40, fromTallies.getHistogram().getCategoryAt(2).getNumber());
		assertEquals(2, fromTallies.getHistogram().getCategoryAt(5).getNumber());
		assertEquals(50, fromTallies.numberOfVehicles());

		// Three vehicles over locations 101 and 102. With datasource vbv the count is 3, not 53,
		// so the tally added above is left out of this result.
		vehicle(svc, 101, DAY + H, 9, 90);
		vehicle(svc, 102, DAY + 2 * H, 9, 90);
		vehicle(svc, 102, DAY + 3 * H, 2, 90);
		ClassMixResult fromVehicles = (ClassMixResult) svc.run("classmix", ReportTestService.station(), true, DAY,
				DAY + TimeUtils.MSEC_IN_DAY, args("datasource", "vbv")).getFirstResultData();
		assertEquals(2, fromVehicles.getHistogram().getCategoryAt(9).getNumber());
		assertEquals(3, fromVehicles.numberOfVehicles());
	}

	@Test
	void speedStatisticsGivesHourlySpeedsVolumesAndModes(@TempDir File dir) throws Exception
	{
		ReportTestService svc = new ReportTestService(dir);
		// Three vehicles at location 101 in hour 8, plus one at 102. The per-location result taken
		// by index 0 sees three, and the mode speed is 52.
		vehicle(svc, 101, DAY + 8 * H, 2, 52);
		vehicle(svc, 101, DAY + 8 * H + 60000, 2, 52.5);
		vehicle(svc, 101, DAY + 8 * H + 120000, 2, 71);
		vehicle(svc, 102, DAY + 8 * H, 2, 30);
		SpeedStatsReportResult res = (SpeedStatsReportResult) svc.run("speedstats", ReportTestService.station(), false,
				DAY, DAY + TimeUtils.MSEC_IN_DAY, args("binwidth", "10", "bins", "15")).get(0);
		assertEquals(3, res.getCell(8, 1), 0);
		assertEquals(52, res.getModeSpeed(8));
		assertEquals(2, res.getHourlyStats(8).getCategoryAt(55).getNumber());
		assertEquals(1, res.getHourlyStats(8).getCategoryAt(75).getNumber());
		// the spread: the bin middles 55, 55 and 75 about the mean of the speeds
		double mean = res.getHourlyStats(8).getAverage(), a = 55 - mean, b = 75 - mean;
		// The divisor 2 is the count minus one for the three vehicles, so this is the sample
		// deviation.
		assertEquals(Math.sqrt((2 * a * a + b * b) / 2), res.getStandardDeviation(8), 1e-9);

		// the whole station: the hourly speed histograms of both locations added together
		HistogramListReportResult both = (HistogramListReportResult) svc.run("speedstats", ReportTestService.station(), true,
				DAY, DAY + TimeUtils.MSEC_IN_DAY, args("binwidth", "10", "bins", "15")).getFirstResultData();
		// There is one column per hour of the day. The 30 km/h vehicle at 102 falls in bin 35,
		// next to the two bin-55 vehicles from 101.
		assertEquals(24, both.numberOfColumns());
		assertEquals(2, both.getCellAt(55, 8));
		assertEquals(1, both.getCellAt(35, 8));
	}

	@Test
	void massBySpeedBinsTheGrossMassOfEachClassAboveTheSpeed(@TempDir File dir) throws Exception
	{
		ReportTestService svc = new ReportTestService(dir);
		// Gross masses are the sums of the axle masses: 5+8+8 = 21 t, 5.5+17+17 = 39.5 t and 3+6 =
		// 9 t. The last vehicle, at 20 km/h, is under speedstart 40.
		vehicle(svc, 101, DAY + H, 9, 90, 5, 0, 8, 4, 8, 1.2);
		vehicle(svc, 101, DAY + 2 * H, 9, 90, 5.5, 0, 17, 4, 17, 1.2);
		vehicle(svc, 101, DAY + 3 * H, 5, 90, 3, 0, 6, 5);
		vehicle(svc, 101, DAY + 4 * H, 9, 20, 5, 0, 8, 4, 8, 1.2);
		MassSpeedReportResult res = (MassSpeedReportResult) svc.run("massbyspeed", ReportTestService.station(), true,
				DAY, DAY + TimeUtils.MSEC_IN_DAY, args("binstart", "0", "bins", "10", "binwidth", "5", "vehclasslow",
						"4", "vehclasshigh", "13", "speedstart", "40")).getFirstResultData();
		// class 9 is column 5: 21 t in bin 4 and 39.5 t in bin 7; the slow one is left out
		assertEquals(1, res.getValue(0, 4, 5), 0);
		assertEquals(1, res.getValue(0, 7, 5), 0);
		assertEquals(2, res.sumColumn(0, 5), 0);
		// Columns start at vehclasslow 4, so class 5 is column 1 and class 9 is column 5. The 9 t
		// vehicle falls in bin 1, which covers 5 to 10 t at width 5.
		assertEquals(1, res.getValue(0, 1, 1), 0);
	}

	@Test
	void headwayBinsTheGapsBetweenFollowingVehiclesOfTheClasses(@TempDir File dir) throws Exception
	{
		ReportTestService svc = new ReportTestService(dir);
		vehicle(svc, 101, DAY + H, 9, 72, 10, 0);
		vehicle(svc, 101, DAY + H + 2000, 9, 72, 10, 0);
		// The class 2 vehicle is outside classes 4 to 14. The last class 9 vehicle is measured
		// from the class 9 vehicle before it, 10 s earlier, not from the class 2 vehicle.
		vehicle(svc, 101, DAY + H + 3000, 2, 72, 1, 0);
		vehicle(svc, 101, DAY + H + 12000, 9, 72, 10, 0);
		HeadwayHistogramReportResult res = (HeadwayHistogramReportResult) svc.run("headway",
				ReportTestService.station(), false, DAY, DAY + TimeUtils.MSEC_IN_DAY, args("vehclasslow", "4",
						"vehclasshigh", "14", "speedstart", "10", "massstart", "0", "binlength", "50", "traplength",
						"100")).get(0);
		// 2 s and then 10 s behind at 20 m/s: 40 m and 200 m
		assertEquals(1, res.getHistogram().getCategoryAt(40).getNumber());
		assertEquals(1, res.getHistogram().getCategoryAt(200).getNumber());
		assertEquals(1, res.numberOfLowVehicles());
		assertEquals(1, res.getVehicles(true).size());
	}

	@Test
	void tailgatingTakesFollowersOfTheChosenClassesAtTheBaseSpeed(@TempDir File dir) throws Exception
	{
		ReportTestService svc = new ReportTestService(dir);
		vehicle(svc, 101, DAY + H, 0, 72);
		// behind an unclassified vehicle, then below the base speed, then the one tailgater
		vehicle(svc, 101, DAY + H + 2000, 9, 72);
		vehicle(svc, 101, DAY + H + 4000, 9, 30);
		vehicle(svc, 101, DAY + H + 6000, 9, 72);
		// class9 "both" and basespeed 50 choose the followers. Only the vehicle at +6000 meets
		// both, so the total is 1.
		HeadwayHistogramReportResult res = (HeadwayHistogramReportResult) svc.run("tailgate",
				ReportTestService.station(), false, DAY, DAY + TimeUtils.MSEC_IN_DAY, args("classcount", "13", "class9",
						"both", "basespeed", "50", "basegvm", "0", "recordedminvehiclelength", "0", "sortby", "0")).get(0);
		assertEquals(1, res.getHistogram().getTotal());
	}

	@Test
	void excessESAAddsTheDamageOfOverloadedGroupsByClass(@TempDir File dir) throws Exception
	{
		ReportTestService svc = new ReportTestService(dir);
		// The first truck has tandem pairs of 16 t. The second has pairs of 24 t, which exceed the
		// 16.5 limit set below. Both steer loads, 5 and 6 t, stay under 6.5.
		vehicle(svc, 101, DAY + H, 9, 90, 5, 0, 8, 4, 8, 1.2, 8, 6, 8, 1.2);
		vehicle(svc, 101, DAY + 2 * H, 9, 90, 6, 0, 12, 4, 12, 1.2, 12, 6, 12, 1.2);
		TrafficMonitoringStation stn = ReportTestService.station();
		CulwayLocationLoadFactors limits = new CulwayLocationLoadFactors();
		limits.getSteerGroup().setThreshold(1, 6.5);
		limits.getSteerGroup().setMaxLoad(1, 6.5);
		for (int g = 1; g < 3; g++)
		{
			limits.getGroup(g).setThreshold(2, 16.5);
			limits.getGroup(g).setMaxLoad(2, 16.5);
		}
		stn.setLoadFactors(limits);
		ExcessESAByClassResult res = (ExcessESAByClassResult) svc.run("excessesa", stn, true,
				DAY, DAY + TimeUtils.MSEC_IN_DAY, args()).getFirstResultData();
		// Slots count from the result's first class, so a class number is shifted by
		// getVehicleClass(0) before use.
		int slot = 9 - res.getVehicleClass(0);
		assertEquals(2, res.getNumVehs(slot));
		assertEquals(1, res.getNumOverloadedVehicles(slot));
		assertTrue(res.getExcessESAByClass(slot) > 0);
		assertTrue(res.getTotalESA() > res.getExcessESAByClass(slot));
		// slots start at the classifier's first class: class 5 is the first commercial one
		assertTrue(res.isCV(5 - res.getVehicleClass(0)));
		assertFalse(res.isCV(4 - res.getVehicleClass(0)));
		assertFalse(res.isCV(14 - res.getVehicleClass(0)));
	}

	@Test
	void vehicleListGivesTheChosenVehiclesWithTheirAxles(@TempDir File dir) throws Exception
	{
		ReportTestService svc = new ReportTestService(dir);
		vehicle(svc, 101, DAY + H, 9, 88.5, 5.5, 0, 8.25, 4.1, 8, 1.3);
		Vehicle second = vehicle(svc, 102, DAY + 2 * H, 5, 61, 3, 0, 6, 5.2);
		second.setLength(9.5);
		vehicle(svc, 102, DAY + 3 * H, 2, 50, 1, 0, 1, 2.7);
		VehicleListResult res = (VehicleListResult) svc.run("indvehlistids", ReportTestService.station(), true, DAY,
				DAY + TimeUtils.MSEC_IN_DAY, args("vehicleids", "2, 1,x")).getFirstResultData();
		VehicleList list = res.getVehicleList();
		assertEquals(2, list.size());
		Vehicle v = null;
		for (Vehicle each : list)
			if (each.getId() == 2)
				v = each;
		assertEquals(102, v.getLocId());
		assertEquals(DAY + 2 * H, v.getTime());
		assertEquals(5, v.getVehicleClass());
		assertEquals(61, v.getSpeed(), 1e-6);
		assertEquals(9.5, v.getLength(), 1e-6);
		assertEquals(2, v.numberOfAxles());
		// Axle index 1 is the second axle, with mass 6 and spacing 5.2 from the varargs.
		assertEquals(6, v.getAxle(1).getMass(), 1e-6);
		assertEquals(5.2, v.getAxle(1).getSpacing(), 1e-6);
	}

	@Test
	void highestWheelLoadsKeepsTheVehiclesOfTheHeaviestAxles(@TempDir File dir) throws Exception
	{
		ReportTestService svc = new ReportTestService(dir);
		// The heaviest axles are 8, 11 and 9.5 t. maxnumber 2 keeps vehicles 2 and 3, and the id
		// sum 5 checks this whatever the list order.
		vehicle(svc, 101, DAY + H, 9, 90, 5, 0, 8, 4);
		vehicle(svc, 101, DAY + 2 * H, 9, 90, 6, 0, 11, 4);
		vehicle(svc, 102, DAY + 3 * H, 5, 90, 4, 0, 9.5, 5);
		VehicleListResult res = (VehicleListResult) svc.run("indvehwheel", ReportTestService.station(), true, DAY,
				DAY + TimeUtils.MSEC_IN_DAY, args("maxnumber", "2")).getFirstResultData();
		VehicleList list = res.getVehicleList();
		assertEquals(2, list.size());
		assertEquals(5, list.getVehicle(0).getId() + list.getVehicle(1).getId(), "vehicles 2 and 3");
	}

	@Test
	void wimCountSummaryGivesTalliedAndWeighedCountsAndMassByClass(@TempDir File dir) throws Exception
	{
		ReportTestService svc = new ReportTestService(dir);
		WimnetTally t = new WimnetTally();
		t.setLocId(101);
		t.setTime(DAY + 8 * H);
		// Index 8 is class 9, so the tally gives 30 of class 2 and 4 of class 9. The two weighed
		// class 9 trucks weigh 21 t and 26 t, which gives 47.
		t.setVehClassCounts(new int[] { 0, 30, 0, 0, 0, 0, 0, 0, 4 }, 1);
		svc.tallies.add(t);
		vehicle(svc, 101, DAY + 8 * H, 9, 90, 5, 0, 8, 4, 8, 1.2);
		vehicle(svc, 102, DAY + 9 * H, 9, 90, 6, 0, 10, 4, 10, 1.2);
		WIMCountSummaryReportResult res = (WIMCountSummaryReportResult) svc.run("wimcountsumm",
				ReportTestService.station(), true, DAY, DAY + TimeUtils.MSEC_IN_DAY, args()).getFirstResultData();
		// a row per class: the tallied count, the weighed count and their gross mass
		assertEquals(30, res.getValue(2, 1), 0);
		assertEquals(4, res.getValue(9, 1), 0);
		assertEquals(2, res.getValue(9, 2), 0);
		assertEquals(47, res.getValue(9, 3), 0);
	}

	@Test
	void loadSpectraCountTheAxleGroupsOfTrucksAndTheRecordedHours(@TempDir File dir) throws Exception
	{
		ReportTestService svc = new ReportTestService(dir);
		for (int h = 8; h < 10; h++)
		{
			WimnetTally t = new WimnetTally();
			t.setLocId(101);
			t.setTime(DAY + h * H);
			t.setVehClassCounts(new int[] { 0, 30, 0, 0, 0, 0, 0, 0, 2 }, 1);
			svc.tallies.add(t);
		}
		vehicle(svc, 101, DAY + 8 * H, 9, 90, 5, 0, 8, 4, 8, 1.2, 8, 6, 8, 1.2);
		vehicle(svc, 101, DAY + 9 * H, 9, 90, 5.5, 0, 12, 4, 12, 1.2, 12, 6, 12, 1.2);
		FHWA2002dgLoadSpectraResult res = (FHWA2002dgLoadSpectraResult) svc.run("fhwaspectra",
				ReportTestService.station(), true, DAY, DAY + TimeUtils.MSEC_IN_DAY, args()).getFirstResultData();
		assertEquals(2, res.numberOfHours());
		// Four equals the tallied class 9 counts, 2 per hour. It does not equal the two weighed
		// trucks.
		assertEquals(4, res.numberOfTrucks());
		// the spectra: two steer axles, and four tandems, two of 16 t and two of 24 t
		double singles = 0;
		int lightest = -1, heaviest = -1;
		for (int inc = 0; inc < FHWA2002dgLoadSpectraResult.INCREMENTS; inc++)
		{
			singles += res.getSingle(inc);
			if (res.getTandem(inc) > 0)
			{
				assertEquals(2, res.getTandem(inc), 0);
				lightest = lightest < 0 ? inc : lightest;
				heaviest = inc;
			}
		}
		assertEquals(2, singles, 0);
		assertTrue(heaviest > lightest);
		// lightest is the first increment with tandems and heaviest the last. heaviest+1 gives the
		// upper edge of the heaviest increment.
		assertTrue(res.getBound(1, lightest) < 16 * 2.205 && 24 * 2.205 < res.getBound(1, heaviest + 1));
	}

	@Test
	void loadSpectraCombinedAddTheRecordedHoursOfBoth() throws Exception
	{
		FHWA2002dgLoadSpectraResult[] res = new FHWA2002dgLoadSpectraResult[2];
		for (int i = 0; i < 2; i++)
		{
			res[i] = new FHWA2002dgLoadSpectraResult();
			WimnetTally t = new WimnetTally();
			t.setTime(DAY + (8 + i) * H);
			t.setVehClassCounts(new int[] { 0, 30, 0, 0, 0, 0, 0, 0, 2 }, 1);
			// Each result takes one hourly tally and is closed before doAdd merges the two, so the
			// hours add to 2.
			res[i].doFilter(t);
			res[i].close();
		}
		assertEquals(2, res[0].doAdd(res[1]).numberOfHours());
	}
}
