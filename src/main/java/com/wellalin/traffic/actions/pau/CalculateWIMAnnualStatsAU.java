/*
 * Publishes a year of WIM report records for one station group or for a single station. doPerform
 * first tries the first parameter as a group description and then as a station or logger ID. It
 * then builds a one-year time window and runs the "auswimreport" report for each station, using
 * the fixed settings from toProperties. Each result is converted to a published annual record and
 * fed into the filter of a newly started publication job. The filter is closed in a finally block,
 * so it is closed even when a report throws partway through the loop.
 */
package com.wellalin.traffic.actions.pau;

import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.PublicationJob;
import com.wellalin.traffic.common.SiteGroup;
import com.wellalin.traffic.common.StationList;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.filters.VehicleFilter;
import com.wellalin.traffic.ps.InsertTreatmentOfExisting;
import com.wellalin.traffic.ps.PsSiteSearchKey;
import com.wellalin.traffic.ps.PsSiteSingleStationSearchKey;
import com.wellalin.traffic.publish.PublishedAnnualRecord;
import com.wellalin.traffic.report.cache.ReportCacheItem;
import com.wellalin.traffic.report.util.AustralianStandardWIMReportResult;

import solvedex.traffic.formats.RawFmtUtils;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Properties;

/**
 * call format:computewimstatsau <groupdesc_or_stationid>,<year>
 *
 */
public class CalculateWIMAnnualStatsAU extends WellalinSystemCommand {
	
	protected void initInfo(WellalinSystemCommandInfo result) {
		result.command = "computewimstatsau";
		result.visibility = CommandVisibility.needsupport;
		result.summaryInfo = "Computes annual statistics for WIM stations using AustWIMReport";
		result.printResultOnCompletion = CompletionPrintOperation.printok;
		result.since = 168900;
	}
	
	public void printHelpUsage(User _user, MonitorDisplay out) {
		out.printCommandSyntax(getCommand(), "groupdesc_or_stationid,year");
		out.printHelpParameter("groupdesc_or_stationid", ParamRequiredStatus.always, "The description of a station group OR or the clientID of a single station");
		out.printHelpParameter("year", ParamRequiredStatus.always, "Year of the statistics");
	}

	@Override
	protected String doPerform(	PAUCommandStructure command,
								 	ScriptExecutionEnvironment env,
								 	MonitorDisplay consoleOut,
								 	WimnetProgressMeter meter) throws Exception {
		// Both parameters are positional; getParamAsInt reads the year from the second
		// comma-separated value.
		String groupdesc_or_stationid = command.getParam(0);
		int year = command.getParamAsInt(1);
		StationList stations = new StationList();
		// The group lookup comes first, and any exception from it falls through to the
		// single-station lookup; if sg were null, sg.getName() would throw and fall through the
		// same way.
		try {
			SiteGroup sg = getService().getPs().getPsSitegroup().getSiteGroupByDescription(groupdesc_or_stationid);
			getService().getPs().getPsSite().getStations(PsSiteSearchKey.BY_STATIONGROUP, sg.getName(), false, true, -1, stations);
		}
		catch (Exception e1) {
			// A failure here is swallowed as well, so an ID that matches neither a group nor a
			// station leaves the list empty.
			try {
				TrafficMonitoringStation station = getService().getPs().getPsSite().getStation(PsSiteSingleStationSearchKey.BY_STATIONID_LOGGERID, groupdesc_or_stationid, true);
				stations.add(station);
			} catch (Exception e) {	/* ignore */	}
		}
		// With no stations the command succeeds with nothing published, and no publication job is
		// started.
		if (stations.size() == 0) return "ok";
		
		// Month 0 is January, so year Y gives a window from Jan 1 of Y to Jan 1 of Y+1;
		// RawFmtUtils builds the calendar, so its time zone fixes both instants.
		GregorianCalendar cal = RawFmtUtils.newGregorianCalendar(year, 0, 1);
		long fromTime = cal.getTimeInMillis();
		cal.add(Calendar.YEAR, 1);
		long toTime = cal.getTimeInMillis();

		Properties props = toProperties();
		String usertxnid = null;
		boolean combineData = true;
		InsertTreatmentOfExisting treatment = InsertTreatmentOfExisting.overwrite;
		String desc = "Annual WIM Reports " + year;
		// Starting the job with overwrite treatment yields the filter that every station's record
		// is passed into, so the job must exist before the loop and its filter must be closed
		// after it.
		VehicleFilter filter = getService().getPs().getPsPublications().startJob(env.getUser(), null, PublicationJob.PubJobOperationType.austwimreport.getId(), desc, treatment).getFilter();
		try {
			for (TrafficMonitoringStation tms : stations) {
				// Every station is reported over the same window and settings, with a null
				// transaction id and combineData true passed through.
				ReportCacheItem reportCache = super.getService().getReporter().reportFromSite(env.getUser(), "auswimreport", tms, fromTime, toTime, props, usertxnid, combineData, meter);
				// Only the first cache item is used; a result of any other type throws
				// ClassCastException, which still reaches the finally block.
				AustralianStandardWIMReportResult reportResult = (AustralianStandardWIMReportResult)reportCache.get(0);
				// Convert to published annual record
				PublishedAnnualRecord rec = reportResult.toWIMPublicationsOnly();
				filter.consumeOther(rec);
			}
		}
		finally {
			filter.close();
		}
		return "ok";
	}

	/**
	 * Fixed report settings: vehicle classes 1 to 13, permit vehicles excluded, culway rules 0 to
	 * 8 and 11 on, and rules 9, 10, 12, 13 and 14 off.
	 */
	Properties toProperties() {
		Properties result = new Properties();
		result.setProperty("vehclasslow", "1");
		result.setProperty("vehclasshigh", "13");
		result.setProperty("usepermitvehicles", "false");
		result.setProperty("culwayrule_0", "true");
		result.setProperty("culwayrule_1", "true");
		result.setProperty("culwayrule_2", "true");
		result.setProperty("culwayrule_3", "true");
		result.setProperty("culwayrule_4", "true");
		result.setProperty("culwayrule_5", "true");
		result.setProperty("culwayrule_6", "true");
		result.setProperty("culwayrule_7", "true");
		result.setProperty("culwayrule_8", "true");
		result.setProperty("culwayrule_9", "false");
		result.setProperty("culwayrule_10", "false");
		result.setProperty("culwayrule_11", "true");
		result.setProperty("culwayrule_12", "false");
		result.setProperty("culwayrule_13", "false");
		result.setProperty("culwayrule_14", "false");
		return result;
	}
}
