/*
 * Builds synthetic years of hourly tallies for one location and computes its annual statistics
 * through the AADT twin profile report's per-position method. Grids place the tallies by the
 * year's process rules before the computation. Every weekday hour carries 100 vehicles and every
 * weekend hour 50, so each weekday totals 2400 and each weekend day 1200, and each expected value
 * is a short sum of these. The tests compare the two AADT algorithms, the strict and lenient
 * handling of a missing month, the independence of a cloned grid, a seasonal year ending in June
 * read from a per-year file, the fallback to the default years' file, and the axle correction per
 * location.
 */
package com.wellalin.traffic.adt;

import static org.junit.jupiter.api.Assertions.*;

import com.caldelin.wim.fhwa.FHWAClassifier;
import com.caldelin.wim.wellalin.WellalinPRNData;
import com.wellalin.traffic.Configuration;
import com.wellalin.traffic.actions._PublishAnnualStatisticsDirectlyToDB.AADT_Algorithm;
import com.wellalin.traffic.common.LoggingPosition;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.report.impl._AADTTwinProfileReport;
import com.wellalin.traffic.report.util.AADTReportResult;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import solvedex.traffic.formats.ChannelData;
import solvedex.traffic.formats.RawTrafficData;
import solvedex.traffic.formats.VehicleTallyRec;

/**
 * Annual statistics of one location from a year of hourly tallies, as the annual statistics
 * publication computes them: the tallies are placed in the grids of the location and the
 * continuous count calculator gives AADT, the monthly ADT and the day-of-week averages.
 */
class AnnualStatisticsTest {

	private static final int YEAR = 2023; // 1 January 2023 is a Sunday; 260 weekdays, 105 weekend days
	private static final int LOCID = 101;

	private final TrafficMonitoringStation station = new TrafficMonitoringStation(0);
	/**
	 * The station gets one position for LOCID, and that position is the lane whose statistics
	 * doOnePosition computes.
	 */
	private final LoggingPosition lane = station.addPosition(LOCID, 1, 1, 0, 1);

	/** 100 vehicles an hour on weekdays, 50 at weekends; skipMonth gets none. */
	private RawTrafficData yearOfTallies(int skipMonth) {
		return yearOfTallies(new GregorianCalendar(YEAR, Calendar.JANUARY, 1), skipMonth);
	}

	/**
	 * The given calendar is advanced in place day by day, so it must not be reused afterwards; end
	 * is cloned from it first for that reason. A skipMonth of -1 matches no month and gives a full
	 * year.
	 */
	private RawTrafficData yearOfTallies(GregorianCalendar day, int skipMonth) {
		RawTrafficData rtd = new RawTrafficData();
		ChannelData ch = rtd.header.S.addChannel(1);
		// The single channel is tagged with LOCID, so the grids attribute every tally to that
		// location.
		WellalinPRNData.setLocID(LOCID, ch, rtd.header.S);
		GregorianCalendar end = (GregorianCalendar) day.clone();
		end.add(Calendar.YEAR, 1);
		while (day.before(end)) {
			int dow = day.get(Calendar.DAY_OF_WEEK);
			boolean weekend = dow == Calendar.SATURDAY || dow == Calendar.SUNDAY;
			if (day.get(Calendar.MONTH) != skipMonth) {
				for (int h = 0; h < 24; h++) {
					VehicleTallyRec t = new VehicleTallyRec(rtd.header.T, 1, 0);
					t.setTime(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH), h);
					t.trafficmonitoring.totalMotorized = weekend ? 50 : 100;
					rtd.addTally(t);
				}
			}
			day.add(Calendar.DATE, 1);
		}
		return rtd;
	}

	private AADTReportResult compute(RawTrafficData rtd, StatisticsCalculator.IncompleteDataResolution whatToDo,
			AADT_Algorithm algorithm) throws Exception {
		// Without a history folder of its own, a plain Configuration yields the rules for the
		// calendar year 2023.
		return compute(rtd, new AnnualStationStatisticsYearHistory(new Configuration()).getRules(YEAR), whatToDo, algorithm);
	}

	private AADTReportResult compute(RawTrafficData rtd, AnnualStationStatisticsYearHistory.AnnualProcessRules rules,
			StatisticsCalculator.IncompleteDataResolution whatToDo, AADT_Algorithm algorithm) throws Exception {
		_AADTTwinProfileReport.VolumeAndClassTallyGrids grids = new _AADTTwinProfileReport.VolumeAndClassTallyGrids(
				rtd, rules, station, new FHWAClassifier(), null, null);
		// setLocID picks which location's tallies the grids hold before the report computes them.
		grids.setLocID(LOCID);
		return new _AADTTwinProfileReport().doOnePosition(null, grids, null, lane, whatToDo, 1, algorithm);
	}

	@Test
	void aadtOfAYearOfCounts() throws Exception {
		AADTReportResult r = compute(yearOfTallies(-1), StatisticsCalculator.IncompleteDataResolution.explode,
				AADT_Algorithm.SELLERIO);
		// mean of the monthly means of the seven day-of-week averages: (5 x 2400 + 2 x 1200) / 7
		assertEquals(14400 / 7.0, r.AADT()[1], 1e-9);
		// AAWT is the weekday mean, 2400, and a Sunday averages 1200.
		assertEquals(2400, r.AAWT()[1], 1e-9);
		// SELLERIO averages the seven day-of-week means, so February's mean does not depend on how
		// many of each day it has.
		assertEquals(14400 / 7.0, r.ADTM(Calendar.FEBRUARY)[1], 1e-9);
		assertEquals(1200, r.getDailyVolume(Calendar.SUNDAY)[1], 1e-9);
		assertEquals(365 * 24, r.getActualDataHours());
		// The raw total is 260 x 2400 + 105 x 1200 = 750000 vehicles over 365 x 24 = 8760 hours.
		assertEquals(260 * 2400 + 105 * 1200, r.countRaw()[1], 1e-6);
	}

	@Test
	void fhwa2022WeighsTheDaysOfTheWeekByTheirOccurrences() throws Exception {
		AADTReportResult r = compute(yearOfTallies(-1), StatisticsCalculator.IncompleteDataResolution.explode,
				AADT_Algorithm.FHWA2022);
		// each day counts once: the plain mean of the 365 daily totals
		assertEquals((260 * 2400 + 105 * 1200) / 365.0, r.AADT()[1], 1e-9);
		// January 2023 has five Sundays, Mondays and Tuesdays
		assertEquals((5 * 1200 + 10 * 2400 + 12 * 2400 + 4 * 1200) / 31.0, r.ADTM(Calendar.JANUARY)[1], 1e-9);
	}

	@Test
	void aYearWithAMissingMonth() throws Exception {
		RawTrafficData noJuly = yearOfTallies(Calendar.JULY);
		// the strict rule refuses the year
		assertThrows(IncompleteDataException.class, () -> compute(noJuly,
				StatisticsCalculator.IncompleteDataResolution.explode, AADT_Algorithm.SELLERIO));
		// the lenient rule fills July from the annual day-of-week averages
		AADTReportResult r = compute(noJuly, StatisticsCalculator.IncompleteDataResolution.useannual,
				AADT_Algorithm.SELLERIO);
		// The filled July keeps AADT at 14400 / 7.
		assertEquals(14400 / 7.0, r.AADT()[1], 1e-9);
		assertEquals(14400 / 7.0, r.ADTM(Calendar.JULY)[1], 1e-9);
		// Filled days count no raw vehicles, and the data hours drop to 334 x 24 = 8016.
		assertEquals(0, r.countRaw(Calendar.JULY)[1], 1e-9);
		assertEquals((365 - 31) * 24, r.getActualDataHours());
	}

	@Test
	void aCopyOfTheGridsChangesAlone() throws Exception {
		// each calculator works on its own copy of the location's grid
		AnnualTallyGrid grid = new AnnualTallyGrid(YEAR, 0);
		// Day 0, hour 0 holds 100 as an actual count; the copy's overwrite with an estimated 50
		// must leave both the original's tally and its status.
		grid.place(0, 0, 100, true, AnnualTallyGrid.ACTUAL, null);
		AnnualTallyGrid copy = (AnnualTallyGrid) grid.clone();
		copy.place(0, 0, 50, true, AnnualTallyGrid.ESTIMATED, null);
		assertEquals(100, grid.getTally(0, 0), 1e-9);
		assertEquals(AnnualTallyGrid.ACTUAL, grid.getTallyStatus(0)[0]);
	}

	@Test
	void aYearEndingInJune(@TempDir File dir) throws Exception {
		// A file named after the year in the history folder sets its rules. A seasonal start month
		// of 6, which is Calendar.JULY, makes the year 2020 run from 1 July 2019 to the exclusive
		// end of 1 July 2020.
		Files.writeString(new File(dir, "2020.properties").toPath(), "stations.factors.seasonalstartmonth=6\n");
		AnnualStationStatisticsYearHistory history = new AnnualStationStatisticsYearHistory(new Configuration() {
			@Override
			public File getAnnualStatsHistoryDir() {
				return dir;
			}
		});
		AnnualStationStatisticsYearHistory.AnnualProcessRules rules = history.getRules(2020);
		// July 2019 to June 2020
		assertEquals(new GregorianCalendar(2019, Calendar.JULY, 1).getTimeInMillis(), rules.getStartCalendar().getTimeInMillis());
		assertEquals(new GregorianCalendar(2020, Calendar.JULY, 1).getTimeInMillis(), rules.getEndDate());
		assertTrue(rules.getIsValid(2019, Calendar.JULY));
		assertFalse(rules.getIsValid(2019, Calendar.JUNE));
		assertTrue(rules.getIsValid(2020, Calendar.JUNE));
		assertFalse(rules.getIsValid(2020, Calendar.JULY));
		// March falls in the second half of the seasonal year, so it resolves to 2020.
		assertEquals(2020, rules.getMonth(Calendar.MARCH).get(Calendar.YEAR));
		// a year without its own file keeps the calendar year
		assertEquals(0, history.getRules(2021).startMonthForSeasonalFactors);

		// The tallies start on 1 July 2019 and stop one year later, matching the seasonal span,
		// and the loop counts that span's weekdays for the expected mean.
		AADTReportResult r = compute(yearOfTallies(new GregorianCalendar(2019, Calendar.JULY, 1), -1), rules,
				StatisticsCalculator.IncompleteDataResolution.explode, AADT_Algorithm.FHWA2022);
		int weekdays = 0;
		for (GregorianCalendar d = new GregorianCalendar(2019, Calendar.JULY, 1); d.before(new GregorianCalendar(2020, Calendar.JULY, 1)); d.add(Calendar.DATE, 1)) {
			int dow = d.get(Calendar.DAY_OF_WEEK);
			if (dow != Calendar.SATURDAY && dow != Calendar.SUNDAY) weekdays++;
		}
		// 366 days, with 29 February 2020
		assertEquals(366 * 24, r.getActualDataHours());
		assertEquals((weekdays * 2400 + (366 - weekdays) * 1200) / 366.0, r.AADT()[1], 1e-9);
		assertEquals(2020, r.getEndYear());
	}

	@Test
	void aYearWithoutThePeakHourRuleTakesTheDefaultYears(@TempDir File dir) throws Exception {
		// The year 2020's own file leaves the peak hour rule unset, so the value false comes from
		// 0.properties.
		Files.writeString(new File(dir, "0.properties").toPath(), "shortterm.usepeakhourfactoring=false\n");
		Files.writeString(new File(dir, "2020.properties").toPath(), "stations.factors.seasonalstartmonth=6\n");
		AnnualStationStatisticsYearHistory history = new AnnualStationStatisticsYearHistory(new Configuration() {
			@Override
			public File getAnnualStatsHistoryDir() {
				return dir;
			}
		});
		assertFalse(history.getRules(2020).usePeakHourFactoringForShortTerm);
	}

	@Test
	void speedsOfOneLocationLeaveTheAxleCorrectionOfTheNext() throws Exception {
		// a station that stores axle counts, whose first location also recorded speeds
		station.setDataStorageType(TrafficMonitoringStation.DataStorageType.axles);
		station.addPosition(LOCID + 1, 2, 2, 0, 1);
		RawTrafficData rtd = new RawTrafficData();
		for (int ch = 1; ch <= 2; ch++) {
			WellalinPRNData.setLocID(LOCID + ch - 1, rtd.header.S.addChannel(ch), rtd.header.S);
			VehicleTallyRec t = new VehicleTallyRec(rtd.header.T, ch, 0);
			t.setTime(YEAR, Calendar.MARCH, 1, 8);
			t.trafficmonitoring.totalMotorized = 100;
			t.trafficmonitoring.speed.averageKph = ch == 1 ? 80 : 0;
			rtd.addTally(t);
		}
		_AADTTwinProfileReport.VolumeAndClassTallyGrids grids = new _AADTTwinProfileReport.VolumeAndClassTallyGrids(
				rtd, new AnnualStationStatisticsYearHistory(new Configuration()).getRules(YEAR), station,
				new FHWAClassifier(), null, null);
		grids.setLocID(LOCID);
		assertFalse(grids.useACF());
		grids.setLocID(LOCID + 1);
		// Switching the grids to the next location restores the axle correction, so the first
		// location's speeds do not carry over.
		assertTrue(grids.useACF());
	}
}
