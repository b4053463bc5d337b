/*
 * Lists stations with their properties, picking them from a station group, a stored station query,
 * or the stations named in maintenance scripts. The format option decides whether station loading
 * adds extended properties and locations. For the maintenance source, a listener collects station
 * ids and comments from matching script lines, and those ids are then loaded into the list. Every
 * path wraps the stations in a SiteListReportResult.
 */
package com.wellalin.traffic.report.impl;

import com.wellalin.traffic.actions.pau.PAUScriptSearchListener;
import com.wellalin.traffic.common.NameDescriptionInterface;
import com.wellalin.traffic.common.StationList;
import com.wellalin.traffic.ps.PsSiteSearchKey;
import com.wellalin.traffic.report.ReportInfo;
import com.wellalin.traffic.report.ReportRequest;
import com.wellalin.traffic.report.ReportResult;
import com.wellalin.traffic.report.util.SiteListReportResult;
import com.wellalin.traffic.tagext.laf.SiteFinderHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class _SitesInfoReport extends _AnnualSiteStats {
	/**
	 * The id is the constant's name. Options that load locations get " (longer report time)" added
	 * to their description, so focus reads "Extended (longer report time)". In every constant,
	 * needsLocations equals addExtendedProperties.
	 */
	public enum FormatOption implements NameDescriptionInterface{
		simple("Simple", false, false), focus("Extended", true, true), simplewithlocs("Simple with Locations", true, true), patrrules("QC For Continuous Stations - Rules", true, true)
		;
		private String d;
		public final boolean needsLocations;
		public final boolean addExtendedProperties;

		private FormatOption(String desc, boolean addLocs, boolean addProps) {
			this.d = desc + (addLocs ? " (longer report time)" : "");
			this.needsLocations = addLocs;
			this.addExtendedProperties = addProps;
		}

		@Override
		public String getId() {
			return name();
		}

		@Override
		public String getDescription() {
			return this.d;
		}
	}

	public _SitesInfoReport(){
	}

	@Override
	public ReportInfo getInfo() {
		ReportInfo result = new ReportInfo("sitesinforep", "2", null, false, false, false, true, false, true, false, false, false, false, false, false, true,
				317, 318);
		return result;
	}

	@Override
	protected ReportResult doReport(ReportRequest request) throws Exception {
		FormatOption format;
		// A missing format defaults to focus; a value that is not a constant name makes valueOf
		// throw IllegalArgumentException, which ends the report.
		String formatParam = request.getParameter("format", FormatOption.focus.getId());
		format = FormatOption.valueOf(formatParam);

		SiteListReportResult.SourceOfStations source = SiteListReportResult.SourceOfStations.stationgroup;
		// Any exception while reading or parsing "source", including a missing or unknown value,
		// keeps the stationgroup default.
		try{
			source = SiteListReportResult.SourceOfStations.valueOf(request.assertString("source"));
		}catch(Exception ex){
			/*
			 * default to stationgroup
			 */
		}
		StationList stations = new StationList();


		switch(source){
		// The maintenance path ignores the format option and fills the passed-in list rather than
		// replacing it.
		case maintenance:
			//get the stations referenced by sgrcomment maintenance scripts
			getFromMaintenance(stations);
			break;
		case storedstationquery:
			String queryID = request.assertString("_key");
			// The stored query is run as the requesting user, and the private group it yields is
			// then loaded like any named group.
			SiteFinderHelper sfh = SiteFinderHelper.execFromStoredQuery(request.getUser(), queryID);
			stations = super.getStationsInGroup(sfh.getPrivateStationGroupName(), format.addExtendedProperties, format.needsLocations);
			break;
		case stationgroup:
			stations = super.getStationsInGroup(request.assertString("_sitegroup"), format.addExtendedProperties, format.needsLocations);
			break;
		default:
			break;
		}
		SiteListReportResult result = new SiteListReportResult();

		result.setSites(stations);
		return result;
	}

	@Override
	protected ReportResult doReportGroup(ReportRequest request, String stationGroupName) throws Exception {
		FormatOption format;
		String formatParam = request.getParameter("format", FormatOption.focus.getId());
		format = FormatOption.valueOf(formatParam);

		StationList stations = super.getStationsInGroup(stationGroupName, format.addExtendedProperties, format.needsLocations);

		SiteListReportResult result = new SiteListReportResult();

		result.setSites(stations);
		return result;
	}

	private void getFromMaintenance(StationList result) throws Exception {
		PAUSGRCommentListener listener = new PAUSGRCommentListener();
		// Searches scripts for "setstationprop" and "sgrcomment", with the listener collecting ids
		// and comments as each matching line is found.
		getService().getPAU().search(new String[] {"setstationprop", "sgrcomment"}, false, listener, super.getMeter());

		String[] stationIDs = listener.toStationIDs();
		getService().getPs().getPsSite().getStations(PsSiteSearchKey.BY_STATIONIDLIST, stationIDs, false, false, -1, result);

		for(String sid: stationIDs) {
			listener.getComments(sid);
		}
	}

	private class PAUSGRCommentListener implements PAUScriptSearchListener {
		public final HashMap<String, ArrayList<String>> stations = new HashMap<>();

		@Override
		public boolean found(File pauFile, int lineID, String line) {
			int pos1 = -1, pos2;
			String stationID, comment;
			pos1 = line.indexOf(',');
			if(pos1 > 10){
				pos2 = line.indexOf(',', pos1 + 1);
				stationID = line.substring(pos1 + 1, pos2);
				comment = line.substring(pos2 + 1);

				ArrayList<String> comments = this.stations.get(stationID);
				if(comments == null){
					comments = new ArrayList<>();
					this.stations.put(stationID, comments);
				}
				comments.add(comment);
			}
			// true: keep looking, so every station with a comment is found
			return true;
		}

		/**
		 * The order of ids follows HashMap key iteration, which is unspecified.
		 */
		public String[] toStationIDs(){
			String[] result = new String[stations.size()];
			int index = 0;
			for(String sid: stations.keySet()) {
				result[index++] = sid;
			}
			return result;
		}

		/**
		 * Returns null for a station with no collected comments.
		 */
		public List<String> getComments(String stationID) {
			return stations.get(stationID);
		}
	}

}
