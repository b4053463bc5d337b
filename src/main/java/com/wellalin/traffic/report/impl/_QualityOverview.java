/*
 * Builds a one-day quality overview for a station group, or for a single station when the group
 * name is short. doReportGroup reads the required volume and class time-filter names and the
 * optional WIM name, truncates the start time to midnight, and collects the stations before
 * handing them to reportQA2. reportQA2 feeds each station through _QualityOverviewResultBridge2,
 * which loads daily metrics and flags filtered days, then fills in missing prior publication
 * values. Alert analysis and writing filters back through _TimeFilterUpdateMulti run only when
 * their flags are true, and doReportGroup passes false for both.
 */
package com.wellalin.traffic.report.impl;

import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.actions._TimeFilterUpdateMulti;
import com.wellalin.traffic.common.StationList;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.ps.PsFactory;
import com.wellalin.traffic.ps.PsSiteSingleStationSearchKey;
import com.wellalin.traffic.report.Report;
import com.wellalin.traffic.report.ReportInfo;
import com.wellalin.traffic.report.ReportRequest;
import com.wellalin.traffic.report.ReportResult;
import com.wellalin.traffic.report.util.QualityOverviewReportResult;

import java.io.File;
import java.util.GregorianCalendar;

public class _QualityOverview extends Report {
	private static String reportName = "qualityoverview";
	/**
	 * Request parameter names for the time filters: TF_VOL and TF_CLASS must be present, while
	 * TF_WIM may be absent.
	 */
	public static final String TF_VOL = "tfVol";
	public static final String TF_CLASS = "tfClass";
	public static final String TF_WIM = "tfWIM";

	public _QualityOverview(){
	}

	@Override
	public ReportInfo getInfo() {
		return new ReportInfo(reportName, "3", true, false, true, false,
				true, false, false, false, 48, 48);
	}


	@Override
	protected ReportResult doReportGroup(ReportRequest request, String stationgroup) throws Exception {
		//fhwaschemef for class
		request.setVehicleClassifier("fhwaschemef");

		getMeter().setAddProgressUpdatesToHistory(false);
		// The progress target is the group's station count because the bridge reports progress as
		// a running count of stations done.
		final int countStations = super.getService().getPs().getPsSitegroup().getNumberOfStationsInGroup(stationgroup);
		getMeter().setProgressTarget(countStations);

		final String tfVol = request.assertString(TF_VOL);
		final String tfClass = request.assertString(TF_CLASS);
		String tfWIM = request.getParameter(TF_WIM);
		// A blank WIM name is treated as absent, so the bridge skips lane-level filter checks and
		// writeTimeFilterToDB passes null location keys.
		if(tfWIM != null && tfWIM.trim().length() == 0){
			tfWIM = null;
		}
		// Truncating to midnight makes the single loaded day the calendar day of the requested
		// start; for example, 14:30 on a day becomes 00:00 on that same day.
		GregorianCalendar gc = TimeUtils.newCalendar(request.getFromTime());
		TimeUtils.resetMidnight(gc);

		StationList stations;
		// Group names of length zero or one switch to single-station mode, where the station is
		// looked up from the "ownersiteid" parameter by station, logger or TMG id.
		if(stationgroup.length() > 1) {
			stations = getStations(stationgroup, false, getMeter());
		} else {
			stations = new StationList();
			PsFactory ps = getService().getPs();
			String stationid = request.getParameter("ownersiteid");
			TrafficMonitoringStation tms = ps.getPsSite().getStation(PsSiteSingleStationSearchKey.BY_STATIONID_LOGGERID_TMGID, stationid, true);
			stations.add(tms);
		}
		// Fixed arguments: one day, tag id 0, no alert analysis, no untagging and no filter
		// write-back.
		return reportQA2(request.getUser(), stations, gc.getTimeInMillis(), 1,
				tfVol, tfClass, tfWIM, 0,
				false, false, false, getMeter());
	}

	/**
	 * When clearFiltersFirst is true, clears the named filters for every station in the result,
	 * and for every location when a WIM name is given. It then calls doProcess with the station
	 * and location ids the result reports as filtered, pairing each id array with an equal-length
	 * array of nulls.
	 */
	private void writeTimeFilterToDB(User user, long date, String tfVOL, String tfCLASS, String tfWIM, boolean clearFiltersFirst,
			QualityOverviewReportResult result,
			WimnetProgressMeter m) throws Exception {
		_TimeFilterUpdateMulti action = new _TimeFilterUpdateMulti();

		int[] allStationKeys = result.getAllStationIds();
		int[] locationKeys = null;
		if(tfWIM != null){
			locationKeys = result.getAllLocationIds();
		}
		if(clearFiltersFirst) {
			action.clearFilters(user, date,
					tfVOL, allStationKeys,
					tfCLASS, allStationKeys,
					tfWIM, locationKeys, m);
		}

		//set the filters any stations that have them
		int[] newVolKeys = result.getSiteIdsWithVolFilters();
		int[] newClassKeys = result.getSiteIdsWithClassFilters();
		int[] newLocKeys = result.getLocationIdsWithFilters();

		action.doProcess(user, date,
				allStationKeys, tfVOL, newVolKeys, new String[newVolKeys.length],
				tfCLASS, newClassKeys, new String[newClassKeys.length],
				tfWIM, newLocKeys, new String[newLocKeys.length],
				m);
	}

	private StationList getStations(String stationGroup, boolean analyzeAlerts, WimnetProgressMeter m)
			throws Exception {
		m.action("Selecting stations", stationGroup);
		StationList result = super.getStationsInGroup(stationGroup, analyzeAlerts, true);
		return result;
	}

	private QualityOverviewReportResult reportQA2(User user,
			StationList allStations, long fromDay, int numberOfDays,
			final String tfVol, final String tfClass, final String tfWIM,
			final int tagWithId, final boolean analyzeAlerts, final boolean unTagEverythingFirst, final boolean autoUpdateFiltersAndTags,
			WimnetProgressMeter m) throws Exception {
		File tempFileDir = new File(getService().getConfiguration().getTempDir());

		m.action("Loading metrics", allStations.size());
		// The bridge owns the result object, and consume pushes each station through the bridge's
		// filter so that its daily records are added to that shared result.
		_QualityOverviewResultBridge2 bridge2 = new _QualityOverviewResultBridge2(fromDay, numberOfDays, tfVol, tfClass, tfWIM, m, tempFileDir, super.getService().getPs());
		for(TrafficMonitoringStation tms: allStations) {
			bridge2.consume(tms);
		}
		// This must run after every station has been consumed, because it works on the station ids
		// collected during consumption.
		bridge2.updateAnyStationsThatDidntHavePreviousAADTValues();

		QualityOverviewReportResult result = bridge2.getResult();
		if(analyzeAlerts) {
			m.action("Analyzing", allStations.size());

			StationList stationsThatCouldNotBeAnalyzed = new StationList();
			result.analyzeAlerts(user, stationsThatCouldNotBeAnalyzed);

			if(autoUpdateFiltersAndTags) {
				// Reached only when both analyzeAlerts and autoUpdateFiltersAndTags are true.
				// unTagEverythingFirst decides whether existing filters are cleared before the new
				// ones are written.
				writeTimeFilterToDB(user, fromDay, tfVol, tfClass, tfWIM, unTagEverythingFirst, result, m);
			}
		}

		return result;
	}
}
