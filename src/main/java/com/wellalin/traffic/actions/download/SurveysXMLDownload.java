/*
 * Writes survey records as XML elements into a cached output, either for all surveys of a region
 * in one year or for all surveys of a project. Each public print method asks the cache for an item
 * keyed by source, name and flags; if pumpOrOpen returns true, it returns at once. Otherwise it
 * builds the survey list, writes one trafficsurvey element per survey to the item's writer, and
 * closes and pumps the item in a finally block. printStations decides whether station details are
 * written and which cache file is used.
 */
package com.wellalin.traffic.actions.download;

import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.SiteGroup;
import com.wellalin.traffic.common.StationList;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.TrafficSurvey;
import com.wellalin.traffic.common.TrafficSurveyList;
import com.wellalin.traffic.common.TrafficSurveyProject;
import com.wellalin.traffic.ps.PsSiteSearchKey;
import com.wellalin.traffic.ps.PsSurveySchedule;
import com.wellalin.traffic.ps.PsSurveySearchKey;
import com.ixnovia.io.StringTool;

import java.io.PrintWriter;
import java.util.HashSet;

public class SurveysXMLDownload {

	private final User user;

	public SurveysXMLDownload(User user) {
		this.user = user;
	}

	/**
	 * Part of both cache file names, so toggling it uses a separate cached file.
	 */
	public boolean printStations;

	/**
	 * Passed to newCacheItem on every call.
	 */
	public boolean bustCache = false;

	public void getSurveysInRegionForYear(SiteGroup region, int year,
			PsSurveySchedule service, TrafficSurveyList result) throws Exception {
		// Only the year and the region name are set, in the positions BY_YEARMONTH_ETC expects.
		Object[] params = { year, -1, null, region.getName(),
				null, null };
		service.getSurveys(PsSurveySearchKey.BY_YEARMONTH_ETC, params, result);
	}

	public void printSurveysInRegion(PrintWriter pw, String groupDesc, int year,
			XMLServiceDownload.QuickReportResources resources, WimnetProgressMeter meter) throws Exception {
		SiteGroup region = resources.service.getPs().getPsSitegroup().getSiteGroupByDescription(groupDesc);
		// For year y with printStations false the file name is "surveys_y_false.xml", kept under
		// the region's name.
		XMLServiceDownloadCache.XMLServiceDownloadCacheItem item = resources.cache.newCacheItem("procfilesanal", region.getName(), "surveys_"+year+"_"+printStations+".xml", bustCache, pw);
		if (item.pumpOrOpen()) {
			return;
		}
		try {

			meter.action("Getting surveys", region.getDescription());
			TrafficSurveyList surveys = new TrafficSurveyList();
			getSurveysInRegionForYear(region, year, resources.service.getPs().getPsSurveySchedule(), surveys);
			// Project and stations are null here, so printSurvey leaves out the field id for any
			// survey found.
			printSurveys(null, surveys, null, item, resources, meter);

		} finally {
			// The finally runs only after the item was opened, since the cached return comes
			// before try. It closes and pumps even when printing failed.
			meter.action("Pumping cache", item.cacheFile.length());
			item.closeAndPump();
		}

	}

	public void printSurveysInProject(PrintWriter pw, String projectId,
			XMLServiceDownload.QuickReportResources resources, WimnetProgressMeter meter)
	throws Exception {
		// Unlike the region key, this file name carries no year.
		XMLServiceDownloadCache.XMLServiceDownloadCacheItem item = resources.cache.newCacheItem("procfilesanal", projectId, "surveys_"+printStations+".xml", bustCache, pw);
		if (item.pumpOrOpen()) {
			return;
		}
		try {

			meter.action("Getting surveys", projectId);
			TrafficSurveyList surveys = new TrafficSurveyList();
			resources.service.getPs().getPsSurveySchedule().getSurveys(PsSurveySearchKey.BY_PROJECTID, projectId, surveys);
			TrafficSurveyProject project = resources.service.getPs().getPsSurveySchedule().getProject(projectId);
			StationList stations = new StationList();
			// Stations are fetched only when printStations is on and surveys exist; the id set is
			// copied into an array for the search.
			if (printStations && surveys.size() > 0) {
				HashSet<String> stationIDs = surveys.toStationIds();
				int  i = 0;
				String[] sids = new String[stationIDs.size()];
				for (String s : stationIDs) {
					sids[i++] = s;
				}
				meter.action("Getting stations", sids.length);
				resources.service.getPs().getPsSite().getStations(PsSiteSearchKey.BY_STATIONIDLIST, sids, false, false, -1, stations );
			}
			// Runs even when no stations were fetched.
			resources.service.getPs().getPsSitegroup().attachPrimaryRegions(stations);

			printSurveys(project, surveys, stations, item, resources, meter);



		} finally {
			meter.action("Pumping cache", item.cacheFile.length());
			item.closeAndPump();
		}


	}

	private void printSurveys(TrafficSurveyProject project, TrafficSurveyList surveys, StationList stations, XMLServiceDownloadCache.XMLServiceDownloadCacheItem item, XMLServiceDownload.QuickReportResources resources, WimnetProgressMeter meter) throws Exception {
		meter.action("Printing surveys", surveys.size());
		for (TrafficSurvey ts : surveys) {
			printSurvey(project, ts, stations,  item, resources);
		}
	}

	private void printSurvey(TrafficSurveyProject project, TrafficSurvey ts,  StationList stations, XMLServiceDownloadCache.XMLServiceDownloadCacheItem item, XMLServiceDownload.QuickReportResources resources) throws Exception{
		// The closing tag is written in finally, so the element is closed even when a field lookup
		// throws; the exception still propagates.
		item.getPW().println("<trafficsurvey>");
		try {
			resources.printNameValue(item.getPW(), "id", ts.getSurveyId());
			resources.printNameValue(item.getPW(), "deviceid", ts.field.getDeviceId(0));
			resources.printNameValue(item.getPW(), "stationid", ts.getStationId());
			resources.printNameValue(item.getPW(), "projectid", ts.getProjectId());
			// The array holds year, month, day and hour in that order.
			int[] ymdh = ts.getScheduledStartTime_YMDH();
			resources.printNameValue(item.getPW(), "year", ymdh[0]);
			resources.printNameValue(item.getPW(), "month", ymdh[1]);
			resources.printNameValue(item.getPW(), "day", ymdh[2]);
			resources.printNameValue(item.getPW(), "hour", ymdh[3]);
			resources.printNameValue(item.getPW(), "duration", ts.getDurationHours());
			resources.printNameValue(item.getPW(), "previousid", ts.getPreviousSurveyId());
			resources.printNameValue(item.getPW(), "status", ts.getOfficeStatus().name());
			resources.printNameValue(item.getPW(), "comment", StringTool.toXML(ts.getOfficeNotes()));
			resources.printNameValue(item.getPW(), "type", ts.getTypeOfSurvey());
			resources.printNameValue(item.getPW(), "price", ts.pricing.client);
			// project is null on the region path, where the field id is left out.
			if (project != null) {
				resources.printNameValue(item.getPW(), "trafficsurveyfield", project.getRetrieveComputer().getFieldStatus(ts).getId());
			}
			resources.printNameValue(item.getPW(), "tech_install", ts.field.tech_install);
			// Lookup or print failures are swallowed, so that survey is written without its
			// station details and the rest continue.
			if (printStations && stations != null) {
				try {
					TrafficMonitoringStation station = stations.getSiteFromClientId(ts.getStationId());
					resources.printStation(station, null, true, null, this.user, item.getPW());

				} catch (Exception e) {}
			}
		}  finally {
			item.getPW().println("</trafficsurvey>");
		}

	}

}
