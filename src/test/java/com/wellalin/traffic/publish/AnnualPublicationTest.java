/*
 * Builds a whole year of constant hourly tallies for each lane of a station and runs them through
 * the twin-profile AADT report to get per-lane statistics. The lanes are combined into a
 * site-level result, and convertNew turns both into publication records, passing each one to a
 * publication filter. The AADT record is then written with PublicationCSV and parsed back. Other
 * tests cover the site factors when one lane has no statistics, a file holding only the header,
 * and a short row read by PublicationIO.
 */
package com.wellalin.traffic.publish;

import static org.junit.jupiter.api.Assertions.*;

import com.caldelin.wim.fhwa.FHWAClassifier;
import com.caldelin.wim.wellalin.WellalinPRNData;
import com.wellalin.traffic.Configuration;
import com.wellalin.traffic.actions._PublishAnnualStatistics;
import com.wellalin.traffic.actions._PublishAnnualStatisticsDirectlyToDB.AADT_Algorithm;
import com.wellalin.traffic.adt.AnnualStationStatisticsYearHistory;
import com.wellalin.traffic.adt.StatisticsCalculator;
import com.wellalin.traffic.common.AnnualPublicationStationRecord;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.filters.VehicleFilter;
import com.wellalin.traffic.report.impl._AADTTwinProfileReport;
import com.wellalin.traffic.report.util.AADTReportResult;
import com.wellalin.traffic.report.util.AADTReportResultSiteLevel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import solvedex.traffic.formats.ChannelData;
import solvedex.traffic.formats.RawTrafficData;
import solvedex.traffic.formats.VehicleTallyRec;

/**
 * The annual publication of a two-lane permanent station: the statistics of each lane are turned
 * into the station's publication records, handed to the publication job, and written out and read
 * back as the publication CSV.
 */
class AnnualPublicationTest {

	/**
	 * 2023 is not a leap year, so each lane is tallied for 365 × 24 hours.
	 */
	private static final int YEAR = 2023;

	/** A lane with a constant hourly volume all year. */
	private static AADTReportResult laneStatistics(TrafficMonitoringStation station, int index, int vph) throws Exception {
		// The position's locid and channel link the raw channel, the grids and the result back to
		// that lane.
		int locid = station.getPosition(index).getId();
		int channel = station.getPosition(index).getChannel();
		RawTrafficData rtd = new RawTrafficData();
		ChannelData ch = rtd.header.S.addChannel(channel);
		WellalinPRNData.setLocID(locid, ch, rtd.header.S);
		for (int m = 0; m < 12; m++) {
			// The month index m is zero-based, as GregorianCalendar expects, and getActualMaximum
			// gives that month's day count.
			int days = new java.util.GregorianCalendar(YEAR, m, 1).getActualMaximum(Calendar.DATE);
			for (int d = 1; d <= days; d++) {
				for (int h = 0; h < 24; h++) {
					VehicleTallyRec t = new VehicleTallyRec(rtd.header.T, channel, 0);
					t.setTime(YEAR, m, d, h);
					// Every hour gets the same count, so the lane's AADT works out to 24 × vph.
					t.trafficmonitoring.totalMotorized = vph;
					rtd.addTally(t);
				}
			}
		}
		// The grids use the YEAR rules from a year history built on a default Configuration, with
		// FHWA classification.
		_AADTTwinProfileReport.VolumeAndClassTallyGrids grids = new _AADTTwinProfileReport.VolumeAndClassTallyGrids(rtd,
				new AnnualStationStatisticsYearHistory(new Configuration()).getRules(YEAR), station, new FHWAClassifier(), null, null);
		grids.setLocID(locid);
		// Missing data is resolved with explode, and the SELLERIO algorithm is used.
		AADTReportResult result = new _AADTTwinProfileReport().doOnePosition(null, grids, null, station.getPosition(index),
				StatisticsCalculator.IncompleteDataResolution.explode, 1, AADT_Algorithm.SELLERIO);
		// The stream id is set to the locid, the same key the lane records are looked up by below.
		result.setStreamId(locid);
		return result;
	}

	@Test
	void publishesTheStationRecordsOfAYear() throws Exception {
		TrafficMonitoringStation station = new TrafficMonitoringStation(0);
		station.setClientID("000123");
		station.setVolClassWIM(true, true, false, false);
		// Locids 11 and 12, on channels 1 and 2.
		station.addPosition(11, 1, 1, 0, 1);
		station.addPosition(12, 2, 1, 0, 5);
		// At 100 and 60 vehicles an hour, the lane AADTs are 2400 and 1440.
		AADTReportResult[] lanes = { laneStatistics(station, 0, 100), laneStatistics(station, 1, 60) };
		AADTReportResultSiteLevel sl = new AADTReportResultSiteLevel(false);
		sl.setFromCache(station, lanes);
		sl.higestHourClass = new int[2][20];

		List<AnnualPublicationStationRecord> job = new ArrayList<>();
		// Collects each record the publication job receives; returning true lets the record
		// through.
		VehicleFilter publicationJob = new VehicleFilter() {
			@Override
			protected boolean doFilterOther(Object object) {
				job.add((AnnualPublicationStationRecord) object);
				return true;
			}
		};
		_PublishAnnualStatistics.StoredResults results = new _PublishAnnualStatistics().convertNew(lanes, sl, station,
				new FHWAClassifier(), YEAR, true, null, publicationJob);

		// Every record was published, in the same order as results.records.
		assertEquals(results.records.size(), results.countPublished);
		assertEquals(results.records, job);
		AnnualPublicationStationRecord aadt = results.PUB_AADT;
		assertEquals(2400, aadt.getLaneRecordAtLocation(11).value, 1e-9);
		assertEquals(1440, aadt.getLaneRecordAtLocation(12).value, 1e-9);
		// the station value is the sum of its lanes, for the year and for each month
		assertEquals(3840, aadt.getSummaryRecord().value, 1e-9);
		assertEquals(3840, aadt.getSummaryRecord().getMonthValue(Calendar.MARCH), 1e-9);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PublicationCSV csv = new PublicationCSV(out);
		// With station records off, the output has a header, the summary row (location -1) and one
		// row per lane, which makes the four rows counted below.
		csv.addStationRecords = false;
		csv.printHeader();
		csv.print(aadt, station);
		csv.close();
		String[] rows = out.toString().split("\r?\n");
		assertEquals(4, rows.length);
		assertTrue(rows[1].startsWith("0,000123,2023,aadt,-1,"), rows[1]);
		assertTrue(rows[2].startsWith("0,000123,2023,aadt,11,"), rows[2]);
		// The lane's constant value repeats across the value columns, printed with four decimals.
		assertTrue(rows[2].contains(",2400.0000,2400.0000,2400.0000,"), rows[2]);

		// The two rows read back as one station-year record, holding the summary value and each
		// location's value.
		PublishedAnnualRecordSet back = new PublicationCSV(new ByteArrayInputStream(out.toByteArray())).read(true);
		assertEquals(1, back.size());
		assertEquals(3840, back.get(0).getAnnualValue("aadt"), 1e-9);
		assertEquals(1440, back.get(0).getAnnualValue(12, "aadt"), 1e-9);
	}

	@Test
	void theSiteFactorsLeaveOutALaneWithoutStatistics() throws Exception {
		TrafficMonitoringStation station = new TrafficMonitoringStation(0);
		station.addPosition(11, 1, 1, 0, 1);
		station.addPosition(12, 2, 1, 0, 5);
		AADTReportResultSiteLevel sl = new AADTReportResultSiteLevel(false);
		// The first lane has no statistics, so only lane 12 goes into the site factors.
		sl.setFromCache(station, new AADTReportResult[] { null, laneStatistics(station, 1, 60) });
		// the 30th highest hour: 60 vehicles of an AADT of 1440, all in one direction
		assertEquals(60 / 1440.0, sl.hour(30).K_Factor, 1e-9);
		// D is 1 because the single lane left in carries the whole volume.
		assertEquals(1, sl.hour(30).D_Factor, 1e-9);
	}

	@Test
	void aFileWithOnlyTheHeaderReadsBackNothing() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PublicationCSV csv = new PublicationCSV(out);
		csv.printHeader();
		csv.close();
		// A header with no data rows gives an empty record set.
		assertEquals(0, new PublicationCSV(new ByteArrayInputStream(out.toByteArray())).read(true).size());
	}

	@Test
	void aValueWithoutMonthsJobOrCommentIsReadBack(@TempDir File dir) throws Exception {
		// written on a short line, without the months, job and comment columns
		File f = new File(dir, "pubs.csv");
		// The second argument writes short rows, leaving out the months, job and comment columns.
		PublicationCSV csv = new PublicationCSV(f, false);
		csv.printHeader();
		csv.print("000123", YEAR, "aadt", 3840);
		csv.close();

		PublishedAnnualRecordSet back = new PublishedAnnualRecordSet();
		new PublicationIO().readVariableCSV(f, back);
		assertEquals(1, back.size());
		// A value written without a location is read back under location 0.
		assertEquals(3840, back.get(0).getAnnualValue(0, "aadt"), 1e-9);
	}
}
