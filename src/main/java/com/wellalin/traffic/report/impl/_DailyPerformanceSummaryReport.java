/*
 * Runs a one-day diagnostic report for each station in a site group and collects the results into
 * one list. doReportGroup creates a progress meter and passes the request's start time and
 * optional target vehicle to the public doReport. That method sorts the group's stations and runs
 * the private doReport once per station on its first position. Each per-station run gets its own
 * meter, which is completed even on failure. A station that throws is reported to the group meter
 * and left out of the list.
 */
package com.wellalin.traffic.report.impl;

import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.StationList;
import com.wellalin.traffic.common.Stream;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.report.Report;
import com.wellalin.traffic.report.ReportInfo;
import com.wellalin.traffic.report.ReportRequest;
import com.wellalin.traffic.report.ReportResult;
import com.wellalin.traffic.report.cache.ReportCacheItem;
import com.wellalin.traffic.report.util.DailyPerformanceReportResult;
import com.wellalin.traffic.report.util.DailyPerformanceReportResultList;

/**
 * Runs the daily performance diagnostic report for every station in a site group.
 */
public class _DailyPerformanceSummaryReport extends Report
{

	@Override
	public ReportInfo getInfo()
	{
		ReportInfo result = new ReportInfo("qaculwaydiagsummary", "3",
				false, false, true, false, true, true, false, false, -1, -1);
		return result;
	}

	/**
	 * Runs the diagnostic report for one day of one location.
	 * 
	 * @return the diagnostic result, or null if the report produced none
	 */
	private DailyPerformanceReportResult doReport(TrafficMonitoringStation site,
			int locid, long from, String targetVehicleName, User owner, WimnetProgressMeter meter) throws Exception {
		// The request spans exactly one day, from `from` inclusive to `from + MSEC_IN_DAY`, on the
		// location stream of the given position.
		ReportRequest req = ReportRequest.createSiteStream("qaculwaydiag", owner, site, 
					Integer.toString(locid), Stream.STREAM_TYPE.LOCATION, false, 
					from, from + TimeUtils.MSEC_IN_DAY, null, null, 0, null, false, null, "\r\n");

		// The target vehicle is only set when the caller gave one, so the diagnostic report falls
		// back to its own default otherwise.
		if (targetVehicleName != null) req.getArgs().setProperty("targetvehicle", targetVehicleName);
		req.getArgs().setProperty("daybinwidth", "1");

		ReportCacheItem cache = WimnetWebHelper.getWimnetService().getReporter().report(req, 2 * TimeUtils.MSEC_IN_HOUR, meter); 
		// The cache item holds results keyed by location, so the one for this position is looked
		// up; anything other than a DailyPerformanceReportResult, including null, yields null.
		ReportResult result = cache.getResultData(locid);
		if (result instanceof DailyPerformanceReportResult) {
			return (DailyPerformanceReportResult) result;
		} else {
			return null;
		}
	}

	public DailyPerformanceReportResultList doReport(String groupName, 
			long from, String targetVehicleName, User owner, WimnetProgressMeter meter) throws Exception {
		DailyPerformanceReportResultList result = new DailyPerformanceReportResultList();

		StationList sitesOld = super.getStationsInGroup(groupName, true, true);
		// Sorting by client ID fixes the order of the stations, and therefore the order of the
		// returned list.
		StationList sites = sitesOld.sortByClientId();
		meter.setProgressTarget(sites.size());
		meter.setAddProgressUpdatesToHistory(false);

		for (int i = 0; i < sites.size(); i++) {
			// Progress is 1-based and set before the station runs, so with 5 stations the meter
			// reads 1..5 against a target of 5.
			meter.progress(i + 1);
			TrafficMonitoringStation site = sites.get(i);
			WimnetProgressMeter reportMeter = 
					WimnetWebHelper.getWimnetService().newProgressMeter(this, owner);
			try {
				// Only position 0 of each station is reported; a station with several positions
				// contributes one result at most.
				DailyPerformanceReportResult res = doReport(site, site.getPosition(0).getId(), from, targetVehicleName, owner, reportMeter);
				if (res != null) { 
					result.add(res);
				} 
			} catch (Exception ex) {
				// The error is recorded against the station's client ID and the loop goes on, so
				// one failing station does not stop the group.
				meter.error(site.getClientID(), ex);
			} finally {
				reportMeter.completed();
			}
		}
		return result;
	}

	@Override
	protected ReportResult doReportGroup(ReportRequest request, String sitegroup)
			throws Exception {
		
		// This meter is passed down as the group-level meter and is completed in the finally block
		// whether doReport returns or throws.
		WimnetProgressMeter meter = WimnetWebHelper.getWimnetService().newProgressMeter(this, request.getUser());
		
		try {
			ReportResult result = doReport(sitegroup, 
							request.getFromTime(),
							request.getParameter("targetvehicle", null),
							request.getUser(), meter);
			return result;
		} finally {
			meter.completed();
		}
	}
	
}
