package com.wellalin.traffic.qa;

import static org.junit.jupiter.api.Assertions.*;

import com.caldelin.wim.fhwa.FHWAClassifier;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.WimnetTally;
import com.wellalin.traffic.ps.StandardPsQualityFile;
import com.wellalin.traffic.qa.atr.QCBenchmarkParamEnum;
import com.wellalin.traffic.report.util.QualityOverviewReportResult;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Calendar;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.IntUnaryOperator;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The daily QC of a permanent station: the day's hourly tallies are gathered into the station's
 * daily quality metrics, lane by lane, which the import keeps in the daily QC store; the QC run
 * reads them back and runs the checklist of QC rules for the station and for each lane over them,
 * with the benchmarks the station sets and the metric defaults otherwise.
 */
class PermanentDailyQCTest {

	/**
	 * A station with two lanes, at locations 11 and 12. Lane index 0 is location 11.
	 */
	private final TrafficMonitoringStation station = new TrafficMonitoringStation(0);
	/**
	 * Midnight of 14 March 2023. Hour h of that day is day + h × 3600000 ms.
	 */
	private final long day = TimeUtils.newCalendar(2023, Calendar.MARCH, 14).getTimeInMillis();

	PermanentDailyQCTest() {
		station.setClientID("000200");
		station.setVolClassWIM(true, true, false, false);
		station.addPosition(11, 1, 1, 0, 1);
		station.addPosition(12, 2, 1, 0, 5);
	}

	/** The metrics of the day, a tally an hour in each lane unless the volume given is negative. */
	private StandardDailyQualityMetrics metrics(IntUnaryOperator lane11, IntUnaryOperator lane12) throws Exception {
		StandardDailyQualityMetrics result = new StandardDailyQualityMetrics(station, day, 1);
		result.init();
		FHWAClassifier vc = new FHWAClassifier();
		for (int h = 0; h < 24; h++) {
			for (int locid : new int[] { 11, 12 }) {
				int vehicles = (locid == 11 ? lane11 : lane12).applyAsInt(h);
				if (vehicles >= 0) {
					WimnetTally t = new WimnetTally();
					t.setTime(day + h * 3600000L);
					t.setVehCount(vehicles);
					result.getLaneFromLocId(locid).addTally(t, vc);
				}
			}
		}
		return result;
	}

	/** The ids of the alerts raised, as analyseStation runs the checklist; lane alerts as id@locid. */
	private Set<String> runQC(StandardDailyQualityMetrics sdqc) throws Exception {
		// The benchmarks are read from the station on each call, so a QA property set later in a
		// test is seen. Integer benchmarks are rounded, for example 4.0 becomes 4.
		QCBenchmarks benchmarks = new QCBenchmarks() {
			public double getBenchmarkDouble(QCBenchmarkParamEnum p) {
				return p.getValue(sdqc.getStation(), true);
			}
			public int getBenchmarkInt(QCBenchmarkParamEnum p) {
				return (int) Math.round(getBenchmarkDouble(p));
			}
		};
		// Without this, alerts from an earlier run on the same metrics would still be reported.
		sdqc.clearAlerts();
		PermanentQCChecklist checklist = new PermanentQCChecklist();
		checklist.setStationLevel(true, station.isClassStation(), station.isWIMStation());
		QualityAlertList stationLevel = new QualityAlertList();
		QualityOverviewReportResult.selectListOfChecksPerformed(stationLevel, null, checklist, null);
		for (QualityAlert alert : stationLevel) {
			// A lane index of -1 runs the check for the station as a whole.
			alert.init(null, benchmarks, sdqc, -1, sdqc.getVC());
			if (alert.triggered()) {
				sdqc.addAlert(alert);
				// A fatal station alert stops the remaining station checks. The lane checks still
				// run.
				if (alert.fatalIfTriggered) break;
			}
		}
		for (int i = 0; i < sdqc.numberOfLanes(); i++) {
			StandardDailyQualityMetrics.LocationDailyQualityMetrics lane = sdqc.getLaneCheck(i);
			// The first flag is false for a bidirectional lane.
			checklist.setLocationLevel(!lane.getPurpose().isBiDirectional(), lane.hasClassChecks(), lane.hasWIMChecks());
			QualityAlertList laneLevel = new QualityAlertList();
			QualityOverviewReportResult.selectListOfChecksPerformed(null, laneLevel, checklist, null);
			for (QualityAlert alert : laneLevel) {
				alert.init(null, benchmarks, sdqc, i, sdqc.getVC());
				if (alert.triggered()) {
					// Only the station list is read back below, so a lane alert that does not
					// affect the station is left out of the result.
					if (alert.affectsStation()) sdqc.addAlert(alert); else lane.addAlert(alert);
				}
			}
		}
		Set<String> raised = new TreeSet<>();
		for (QualityAlert a : sdqc.getAffectsStationAlerts()) {
			// A locationAffected of 0 or less gives the bare id.
			raised.add(a.locationAffected() > 0 ? a.getId() + "@" + a.locationAffected() : a.getId());
		}
		return raised;
	}

	@Test
	void flagsAConstantRunAndAMissingHour(@TempDir File dir) throws Exception {
		// lane 11 counts 20 vehicles every hour, lane 12 15, 20, 25 in turn; neither counts at 03:00
		StandardPsQualityFile store = new StandardPsQualityFile();
		store.init(new File(dir, "daily"), new File(dir, "monthly"));
		// The metrics go through the daily QC store and are read back from it, as in the import
		// and the QC run.
		store.writeDSQCFile(null, "file1.txt", metrics(h -> h == 3 ? -1 : 20, h -> h == 3 ? -1 : 15 + 5 * (h % 3)));
		StandardDailyQualityMetrics sdqc = store.getDSQCMetrics(station.getId(), station.getClientID(),
				TimeUtils.newCalendar(day));
		// The metrics read back are given this station object, so the benchmarks reflect the QA
		// properties set below.
		sdqc.setStation(station);
		// 24 hours minus the missing 03:00 leaves 23.
		assertEquals(23, sdqc.getHoursRecorded());
		// 23 hours × 20 vehicles = 460.
		assertEquals(460, sdqc.getLaneFromLocId(11).getTotalVolume());
		assertEquals(Set.of("min_hrs", "min_hrs_lane@11", "min_hrs_lane@12"), runQC(sdqc));

		// the run of identical hours is only checked once the station sets its limit
		station.setQAProperty(QCBenchmarkParamEnum.maxconsecutiveidenticalnonzerohours.getId(), 4);
		assertEquals(Set.of("min_hrs", "min_hrs_lane@11", "min_hrs_lane@12", "consecutive_identical_nonzero_hour@11"),
				runQC(sdqc));

		// a full day in both lanes raises nothing
		station.setQAProperty(QCBenchmarkParamEnum.maxconsecutiveidenticalnonzerohours.getId(), 0);
		assertEquals(Set.of(), runQC(metrics(h -> 20, h -> 15 + 5 * (h % 3))));
	}

	@Test
	void aRerunOfALaneReplacesItsCounts() throws Exception {
		StandardDailyQualityMetrics sdqc = metrics(h -> 20, h -> 15);
		// 24 × 20 = 480.
		assertEquals(480, sdqc.getLaneFromLocId(11).getTotalVolume());
		// lane 11 is cleared and counted again, 10 vehicles an hour
		sdqc.clearLocation(11);
		for (int h = 0; h < 24; h++) {
			WimnetTally t = new WimnetTally();
			t.setTime(day + h * 3600000L);
			t.setVehCount(10);
			sdqc.getLaneFromLocId(11).addTally(t, new FHWAClassifier());
		}
		// 24 × 10 = 240, so nothing of the first count is left.
		assertEquals(240, sdqc.getLaneCheck(0).getTotalVolume());
	}

	@Test
	void theOverviewSortedByStationKeepsEachDayOfAStation() throws Exception {
		QualityOverviewReportResult overview = new QualityOverviewReportResult();
		overview.addResult(metrics(h -> 20, h -> 15));
		// This is the same station and day a second time, and it is kept as a separate entry after
		// the sort.
		overview.addResult(metrics(h -> 10, h -> 15));
		overview.sortByStationId();
		assertNotSame(overview.getStationDayQualityChecks(0), overview.getStationDayQualityChecks(1));
	}

	@Test
	void anOverviewWithoutAWIMFilterReadsBackWithoutOne() throws Exception {
		QualityOverviewReportResult overview = new QualityOverviewReportResult();
		// The null WIM filter is the case under test.
		overview.setTimeFilters("vol", "class", null);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		overview.writeStream(out, "\n");
		QualityOverviewReportResult read = new QualityOverviewReportResult();
		read.readStream(new ByteArrayInputStream(out.toByteArray()));
		assertFalse(read.isWIMUsed());
	}
}
