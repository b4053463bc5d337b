package com.wellalin.traffic.qa.atr;

import static org.junit.jupiter.api.Assertions.*;

import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.WimnetTally;
import com.wellalin.traffic.qa.PermanentQCChecklist;
import com.wellalin.traffic.qa.QCBenchmarks;
import com.wellalin.traffic.qa.QualityAlert;
import com.wellalin.traffic.qa.StandardDailyQualityMetrics;
import com.wellalin.traffic.publish.PublishedAnnualRecord;
import com.wellalin.traffic.publish.PublishedValueKeys;

import java.util.Calendar;

import org.junit.jupiter.api.Test;

/**
 * The rules of the permanent daily QC checklist at their thresholds, on a day of a two-lane
 * station, one lane each way, with the station's benchmarks or the metric defaults.
 */
class PermanentQCRulesTest {

	private final TrafficMonitoringStation station = new TrafficMonitoringStation(0);
	private final long day = TimeUtils.newCalendar(2023, Calendar.MARCH, 14).getTimeInMillis();
	private final QCBenchmarks benchmarks = new QCBenchmarks() {
		public double getBenchmarkDouble(QCBenchmarkParamEnum p) {
			return p.getValue(station, true);
		}
		public int getBenchmarkInt(QCBenchmarkParamEnum p) {
			return (int) Math.round(getBenchmarkDouble(p));
		}
	};

	PermanentQCRulesTest() {
		station.setVolClassWIM(true, true, false, false);
		station.addPosition(11, 1, 1, 0, 1);
		station.addPosition(12, 2, 1, 0, 5);
	}

	/** Whether the rule is raised on a day with these hourly volumes in lane 11 and lane 12. */
	private boolean raised(PermanentQCRule rule, int[] lane11, int[] lane12) throws Exception {
		return raised(rule, lane11, lane12, null);
	}

	/** The same, with the station's most recent publication as the previous values. */
	private boolean raised(PermanentQCRule rule, int[] lane11, int[] lane12, PublishedAnnualRecord last) throws Exception {
		StandardDailyQualityMetrics m = new StandardDailyQualityMetrics(station, day, 1);
		m.setLastValues(last);
		for (int h = 0; h < 24; h++) {
			for (int lane = 0; lane < 2; lane++) {
				WimnetTally t = new WimnetTally();
				t.setTime(day + h * 3600000L);
				t.setVehCount((lane == 0 ? lane11 : lane12)[h]);
				m.getLaneCheck(lane).addTally(t, null);
			}
		}
		QualityAlert alert = rule.newAlertInstance();
		alert.init(null, benchmarks, m, rule.checksStation() ? -1 : 0, null);
		return alert.triggered();
	}

	private static int[] hours(int value) {
		int[] result = new int[24];
		java.util.Arrays.fill(result, value);
		return result;
	}

	private static int[] hours(int value, int from, int to, int other) {
		int[] result = hours(other);
		java.util.Arrays.fill(result, from, to, value);
		return result;
	}

	@Test
	void identicalHoursCountTheRepeatsUpToTheStationLimit() throws Exception {
		int[] varied = new int[24];
		for (int h = 0; h < 24; h++) varied[h] = 20 + h;
		PermanentQCRule rule = PermanentQCRule.consecutive_identical_nonzero_hour;
		station.setQAProperty(QCBenchmarkParamEnum.maxconsecutiveidenticalnonzerohours.getId(), 3);
		// four equal hours repeat three times and reach the limit, three equal hours do not
		assertTrue(raised(rule, hours(50, 4, 8, 0), varied));
		assertFalse(raised(rule, hours(50, 4, 7, 0), varied));
		// hours below 15 vehicles neither count nor break the run
		int[] interrupted = { 50, 50, 3, 50, 50 };
		int[] lane = varied.clone();
		System.arraycopy(interrupted, 0, lane, 4, interrupted.length);
		assertTrue(raised(rule, lane, varied));
		// the default limit of 0 leaves the rule off
		station.setQAProperty(QCBenchmarkParamEnum.maxconsecutiveidenticalnonzerohours.getId(), 0);
		assertFalse(raised(rule, hours(50), varied));
	}

	@Test
	void directionalSplitAboveTheMaximum() throws Exception {
		// the default maximum split is 60 %
		assertFalse(raised(PermanentQCRule.vol_split, hours(60), hours(40)));
		assertTrue(raised(PermanentQCRule.vol_split, hours(61), hours(39)));
		assertTrue(raised(PermanentQCRule.vol_split, hours(39), hours(61)));
		// the split is not judged on 10 vehicles or fewer
		assertFalse(raised(PermanentQCRule.vol_split, hours(10, 0, 1, 0), hours(0)));
	}

	@Test
	void fewVehiclesInAnHourOfALane() throws Exception {
		PermanentQCRule rule = PermanentQCRule.min_vehicles_hour_lane;
		station.setQAProperty(QCBenchmarkParamEnum.min_veh_lane_hour.getId(), 5);
		// no hour of either lane is below 5 vehicles
		assertFalse(raised(rule, hours(30), hours(30)));
		// 4 vehicles at 03:00 in the second lane
		assertTrue(raised(rule, hours(30), hours(4, 3, 4, 30)));
	}

	@Test
	void shareOfTrucksOverTheMaximumWheelbase() throws Exception {
		// 20 of lane 11's 200 trucks fail, 10 % against the default 5 %
		StandardDailyQualityMetrics m = new StandardDailyQualityMetrics(station, day, 1);
		m.getLaneCheck(0).trucks[8] = 200;
		m.getLaneCheck(0).numberOfWheelbaseMaxFailures[8] = 20;
		QualityAlert alert = PermanentQCRule.maxwheelbase.newAlertInstance();
		alert.init(null, benchmarks, m, 0, null);
		assertTrue(alert.triggered());
	}

	@Test
	void zeroHoursAtNightAndInTheDay() throws Exception {
		int[] full = hours(30);
		// the night runs from 19:00 to 07:00 and allows 2 zero hours in a row, the day allows 1
		assertTrue(raised(PermanentQCRule.zero_hrs_66_n, hours(0, 20, 23, 30), full));
		assertTrue(raised(PermanentQCRule.zero_hrs_66_n, hours(0, 0, 3, 30), full));
		assertFalse(raised(PermanentQCRule.zero_hrs_66_n, hours(0, 20, 22, 30), full));
		assertFalse(raised(PermanentQCRule.zero_hrs_66_n, hours(0, 10, 13, 30), full));
		assertTrue(raised(PermanentQCRule.zero_hrs_66_d, hours(0, 10, 12, 30), full));
		assertFalse(raised(PermanentQCRule.zero_hrs_66_d, hours(0, 5, 8, 30), full));
		// midnight does not join the last hours of the day to its first
		int[] aroundMidnight = hours(30);
		aroundMidnight[23] = aroundMidnight[0] = aroundMidnight[1] = 0;
		assertFalse(raised(PermanentQCRule.zero_hrs_66_n, aroundMidnight, full));
	}

	@Test
	void insideLaneOverTheRatioToTheOutsideLane() throws Exception {
		// a second lane each way: lane 13 inside of lane 11 northbound, lane 14 inside of lane 12 southbound
		station.addPosition(13, 3, 2, 0, 1);
		station.addPosition(14, 4, 2, 0, 5);
		station.setQAProperty(QCBenchmarkParamEnum.ratiolane2to1NE.getId(), 2);
		StandardDailyQualityMetrics m = new StandardDailyQualityMetrics(station, day, 1);
		for (int lane = 0; lane < 4; lane++)
			m.getLaneCheck(lane).volumes[8] = m.getLaneCheck(lane).getId() == 13 ? 300 : 100;
		// 300 inside to 100 outside northbound is a ratio of 3, over the benchmark of 2
		QualityAlert alert = new ratio_lane_2_to_lane_1();
		alert.init(null, benchmarks, m, -1, null);
		assertTrue(alert.triggered());
	}

	@Test
	void volumeAgainstLastYearsPublication() throws Exception {
		// 960 vehicles on Tuesday 14 March
		int[] lane = hours(20);
		PublishedAnnualRecord last = new PublishedAnnualRecord("000200", 2022);
		last.addLaneRecord(11, "aadt", 500, 0).setMonthValue(Calendar.MARCH, 500);
		last.addLaneRecord(12, "aadt", 500, 0).setMonthValue(Calendar.MARCH, 500);
		// within the default tolerance of 10 % of March's ADT of 1000, and nothing to compare without a publication
		assertFalse(raised(PermanentQCRule.vol_last, lane, lane, last));
		assertFalse(raised(PermanentQCRule.vol_last, hours(0), hours(0), null));
		// the average Tuesday of March is preferred when it was published: 1200 is 20 % more
		last.addLaneRecord(11, PublishedValueKeys.PUB_AADAILYPROFILE(Calendar.TUESDAY - 1), 600, 0).setMonthValue(Calendar.MARCH, 600);
		last.addLaneRecord(12, PublishedValueKeys.PUB_AADAILYPROFILE(Calendar.TUESDAY - 1), 600, 0).setMonthValue(Calendar.MARCH, 600);
		assertTrue(raised(PermanentQCRule.vol_last, lane, lane, last));
	}

	@Test
	void checklistLevelsNest() {
		PermanentQCChecklist checklist = new PermanentQCChecklist();
		// weighing without classification is not checked
		checklist.setLocationLevel(true, false, true);
		assertTrue(checklist.has(PermanentQCRule.consecutive_identical_nonzero_hour));
		assertFalse(checklist.has(PermanentQCRule.min_classhrs));
		assertFalse(checklist.has(PermanentQCRule.class9sawa));
		// no volume turns every station rule off
		checklist.setStationLevel(false, true, true);
		assertFalse(checklist.has(PermanentQCRule.min_hrs));
		assertFalse(checklist.has(PermanentQCRule.no_trucks));
		checklist.setAll(true);
		assertTrue(checklist.has(PermanentQCRule.class9sawa));
		assertTrue(checklist.has(PermanentQCRule.min_hrs));
	}
}
