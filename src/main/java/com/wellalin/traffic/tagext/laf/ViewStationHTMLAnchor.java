/*
 * Builds URLs and HTMLAnchor links to the web application's station, segment, survey, data source,
 * report and download pages. Each builder starts from one of four private prefix helpers: an
 * actionid query on the current page, the same query on the IP page, a screen on the IPX page, or
 * a source on the export page. Each of these already holds a first parameter after '?'. Parameters
 * are then added in order by appendWithAnd, which always writes a leading '&', and appendTimes and
 * updateContext add common groups of parameters. No state is kept between calls, because each
 * method builds its own fresh StringBuilder.
 */
package com.wellalin.traffic.tagext.laf;

import com.wellalin.htmlutils.HTMLAnchor;
import com.wellalin.traffic.ApplicationFeature;
import com.wellalin.traffic.ExternalLinkLocationType;
import com.wellalin.traffic.WimnetKeys;
import com.wellalin.traffic.actions.download.LogFilesDownload;
import com.wellalin.traffic.actions.download.RawDataDownload;
import com.wellalin.traffic.common.ImageObjectInfo;
import com.wellalin.traffic.common.SiteGroup;
import com.wellalin.traffic.common.StationFieldEnum;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficDataFile;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.queries.ExportQuery;
import com.wellalin.traffic.report.util.ReportPeriodType;
import com.ixnovia.io.StringTool;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

public class ViewStationHTMLAnchor {

	/**
	 * Parameter name used by the report links. Its value is the report's short name, which matches
	 * the middle of the report_..._out action id, such as "tallygrid" with report_tallygrid_out.
	 */
	private static String REPORT_NAME = "reportname";

	/**
	 * Relative link to the user page. When text is null, the user name itself becomes the label.
	 */
	public static HTMLAnchor viewUser(String userName, String text) {
		StringBuilder url = newAction("userman_user");
		appendWithAnd("username", userName, url);
		return new HTMLAnchor(url.toString(), text != null ? text : userName);
	}

	/**
	 * Returns either an onclick popup or a plain link to the single-vehicle report, and both are
	 * labelled with the vehicle ID. The popup form goes through the IPX page and always sends
	 * drill, true or false. Because window.open uses the fixed name 'vehpopup', later clicks reuse
	 * that one browser window. The plain form sends drill only when it is true.
	 */
	public static HTMLAnchor viewVehicle(int locid, long vehid, boolean showDrill, boolean makeAsPopup) {
		if (makeAsPopup) {
			StringBuilder url = newIPX("report/indveh_out");
			appendWithAnd("_locid", locid, url);
			appendWithAnd("vehid", vehid, url);
			appendWithAnd("drill", showDrill, url);
			return HTMLAnchor.createAsOnclick(vehid, "window.open('" + url.toString() + "', 'vehpopup', '')");
		}
		StringBuilder url = newAction("report_indveh_out");
		appendWithAnd("_locid", locid, url);
		appendWithAnd("vehid", vehid, url);
		if (showDrill) {
			appendWithAnd("drill", showDrill, url);
		}
		return new HTMLAnchor(url, Long.toString(vehid));
	}

	/**
	 * Link to the report for one tally at a location. Drill is sent only when true, and the label
	 * is whatever text object is passed.
	 */
	public static HTMLAnchor viewTally(int locid, long tallyid, boolean showDrill, boolean makeAsPopup, Object text) {
		StringBuilder url = newAction("report/indtally_out");
		appendWithAnd("_locid", locid, url);
		appendWithAnd("tallyid", tallyid, url);
		if (showDrill) {
			appendWithAnd("drill", showDrill, url);
		}
		return new HTMLAnchor(url, text);
	}

	/**
	 * Tally photo download URL. The vehicletallies storage-type ID goes in _format, the station ID
	 * and time select the record, and imgid picks the image.
	 */
	public static String getTallyPhotoUrl(String stationId, long time, int imgid) {
		StringBuilder result = newDownload("vehimage");
		appendWithAnd("_format", TrafficMonitoringStation.DataStorageType.vehicletallies.getId(), result);
		appendWithAnd("ownersiteid", stationId, result);
		appendWithAnd("_datefrom", time, result);
		appendWithAnd("imgid", imgid, result);
		return result.toString();
	}

	/**
	 * Same download shape as the tally photo, but keyed by location. The photoType becomes the
	 * export source, and the long passed as time is sent under the name vehid.
	 */
	public static String getVehiclePhotoUrl(String photoType, int locid, long time, int imgid) {
		StringBuilder result = newDownload(photoType);
		appendWithAnd("_format", TrafficMonitoringStation.DataStorageType.vbv.getId(), result);
		appendWithAnd("_locid", locid, result);
		appendWithAnd("vehid", time, result);
		appendWithAnd("imgid", imgid, result);
		return result.toString();
	}

	/**
	 * @param linkMethod
	 *            0 = action link, 1 = link through the IP page, 2 = onclick
	 *            handler; anything else gives null
	 */
	public static HTMLAnchor viewStation(String stationID, int linkMethod) {
		// Case 1 sends the same siteview parameters as the action form, but prefixed with the IP
		// page. Case 2 yields a script call to showInfoStation, so the page holding the anchor
		// must define that function.
		switch (linkMethod) {
		case 0:
			return viewStation(stationID);
		case 1:
			StringBuilder url = newIP("siteview");
			appendWithAnd("source", "loggersiteid", url);
			appendWithAnd("siteid", stationID, url);
			return new HTMLAnchor(url, stationID);
		case 2:
			HTMLAnchor anchor = HTMLAnchor.createAsOnclick(stationID, "showInfoStation('" + stationID + "')");
			return anchor;
		}
		return null;
	}

	/**
	 * Relative siteview link that looks the station up by its client ID (source=loggersiteid) and
	 * is labelled with that ID.
	 */
	public static HTMLAnchor viewStation(String stationId) {
		StringBuilder url = newAction("siteview");
		appendWithAnd("source", "loggersiteid", url);
		appendWithAnd("siteid", stationId, url);
		return new HTMLAnchor(url, stationId);
	}

	/**
	 * Chooses by whether the station has a positive numeric ID. If it does, the IP-page siteview
	 * link carries that ID and the given text. Otherwise it falls back to the client-ID link,
	 * whose label is the client ID rather than text.
	 */
	public static HTMLAnchor viewStation(TrafficMonitoringStation station, String text) {
		if (station.getId() > 0) {
			StringBuilder url = newIP("siteview");
			appendWithAnd("siteid", station.getId(), url);
			return new HTMLAnchor(url, text);
		} else {
			return viewStation(station.getClientID());
		}
	}

	/**
	 * Edit link on the IP page, addressed by numeric site ID.
	 */
	public static HTMLAnchor editStation(int siteid, String text) {
		StringBuilder url = newIP("site");
		appendWithAnd("siteid", siteid, url);
		return new HTMLAnchor(url, text);
	}

	/**
	 * Link to the logging-position page for one location ID.
	 */
	public static HTMLAnchor viewLocation(int locid, Object text) {
		StringBuilder url = newIP("loggingposition");
		appendWithAnd("_locid", locid, url);
		return new HTMLAnchor(url, text);
	}

	/**
	 * Relative link listing the stations of a named group. viewStationGroup sends the same
	 * _sitegroup to a different action.
	 */
	public static HTMLAnchor stationList(String groupName, String text) {
		StringBuilder url = newAction("sites2");
		appendWithAnd("_sitegroup", groupName, url);
		return new HTMLAnchor(url, text);
	}

	/**
	 * Uses the group's name as the key and its description as the label. A null group throws
	 * NullPointerException before any URL is built.
	 */
	public static HTMLAnchor viewStationGroup(SiteGroup group) {
		return viewStationGroup(group.getName(), group.getDescription());
	}

	public static HTMLAnchor viewStationGroup(String groupName, String text) {
		StringBuilder url = newAction("updatesitegroup");
		appendWithAnd("_sitegroup", groupName, url);
		return new HTMLAnchor(url, text);
	}

	/**
	 * Annual trend report for one station and one property key, with _requesttype fixed at 2. text
	 * must be non-null because toString is called on it.
	 */
	public static HTMLAnchor viewPubStats(String stationId, String pubKey, Object text) {
		StringBuilder url = newAction("report_annualroadusetrend_out");
		appendWithAnd("key_normalstatus", false, url);
		appendWithAnd("key_ownersiteid", stationId, url);
		appendWithAnd("_requesttype", 2, url);
		appendWithAnd("key_property", pubKey, url);
		return new HTMLAnchor(url, text.toString());
	}

	/**
	 * Variant with no site: passing -1 keeps the site context out, matches the property with
	 * ruletype "equals" and turns edit on.
	 */
	public static HTMLAnchor viewAnnualPublicationForStationEditStat(String property, int year, boolean normalStatus,
			String text) {
		return viewAnnualPublicationForStation(-1, property, year, normalStatus, "equals", true, text);
	}

	/**
	 * Site variant: a null property becomes an empty key_property, ruletype is "startswith" and
	 * edit is off.
	 */
	public static HTMLAnchor viewAnnualPublicationForStation(int siteID, int year, String text) {
		return viewAnnualPublicationForStation(siteID, null, year, false, "startswith", false, text);
	}

	/**
	 * Shared builder for the two overloads above. The site context (_siteid plus _updatecontext)
	 * is added only for a siteID of 0 or more, so -1 means no site. For example, siteID 12 inserts
	 * "&_siteid=12&_updatecontext=true" between key_ruletype and edit. A null property is sent as
	 * an empty value rather than dropped, so key_property is always present.
	 */
	public static HTMLAnchor viewAnnualPublicationForStation(int siteID, String property, int year,
			boolean normalStatus, String ruleType, boolean edit, String text) {
		StringBuilder result = newAction("report_annualpublication_out");
		appendWithAnd(REPORT_NAME, "annualpublication", result);
		appendWithAnd("_yearfrom", year, result);
		appendWithAnd("key_normalstatus", normalStatus, result);
		appendWithAnd("key_ruletype", ruleType, result);
		if (siteID > -1) {
			updateContext(siteID, result);
		}
		appendWithAnd("edit", edit, result);
		appendWithAnd("key_property", property != null ? property : "", result);
		return new HTMLAnchor(result, text);
	}

	/**
	 * The AADT trend is viewPubStats with the fixed property key "aadt".
	 */
	public static HTMLAnchor viewAADTTrend(String stationId, Object text) {
		return ViewStationHTMLAnchor.viewPubStats(stationId, "aadt", text);
	}

	/**
	 * Site information report for one stored station query, built with the shared parameters
	 * below.
	 */
	public static HTMLAnchor viewStoredStationQueryReport(String queryID, String text) {
		StringBuilder url = newAction("report_sitesinforep_out");
		addStoredStationQueryReportParams(queryID, url);
		return new HTMLAnchor(url, text);
	}

	/**
	 * Appends the four parameters that select a stored station query report by ID in simple
	 * format. Every value is '&'-prefixed, so the builder passed in must already hold its first
	 * parameter.
	 */
	public static void addStoredStationQueryReportParams(String queryID, StringBuilder url) {
		appendWithAnd("key_source", "storedstationquery", url);
		appendWithAnd("key__key", queryID, url);
		appendWithAnd("key_format", "simple", url);
		appendWithAnd("_requesttype", 2, url);
	}

	/**
	 * Group-wide annual road use report for one year. key__bands is sent empty and normal status
	 * is off.
	 */
	public static HTMLAnchor viewAnnualRoadUse(String groupId, int year, String text) {
		StringBuilder url = newAction("report_annualroaduse_out");
		appendWithAnd(REPORT_NAME, "annualroaduse", url);
		appendWithAnd("_sitegroup", groupId, url);
		appendWithAnd("_requesttype", 1, url);
		appendWithAnd("_yearfrom", year, url);
		appendWithAnd("key_normalstatus", false, url);
		appendWithAnd("key__bands", "", url);
		return new HTMLAnchor(url, text);
	}

	/**
	 * Historical AADT trends for a group starting at fromYear. No end year is sent.
	 */
	public static HTMLAnchor viewHistoricalTrends(String groupId, int fromYear, String text) {
		StringBuilder url = newAction("report_annualpublications_out");
		appendWithAnd(REPORT_NAME, "annualpublications", url);
		appendWithAnd("_sitegroup", groupId, url);
		appendWithAnd("_requesttype", 1, url);
		appendWithAnd("key_property", "aadt", url);
		appendWithAnd("_yearfrom", fromYear, url);
		return new HTMLAnchor(url, text);
	}

	/**
	 * Group-level sites report that carries only the group and the request type.
	 */
	public static HTMLAnchor viewLatestAADT(String groupId, String text) {
		StringBuilder url = newAction("report_sitesrep_out");
		appendWithAnd(REPORT_NAME, "sitesrep", url);
		appendWithAnd("_sitegroup", groupId, url);
		appendWithAnd("_requesttype", 1, url);

		return new HTMLAnchor(url, text);
	}

	/*
	 * Add a link to view the specified form of report.
	 */
	public static HTMLAnchor refDetailedPubPage(String pageName, int siteid, int year, Properties args, String text) {
		// Report link on the IP page for one site and one year, with _yearfrom and _yearto both
		// set to year. Each args entry becomes key_<name>=<value>. Keys and values are cast to
		// String, so a non-String entry throws ClassCastException. The order of these parameters
		// follows the hash table's iteration, not insertion order, and a null args adds nothing.
		StringBuilder sb = newIP("report_" + pageName);
		appendWithAnd(REPORT_NAME, pageName, sb);
		appendWithAnd("_requesttype", 0, sb);
		appendWithAnd("_siteid", siteid, sb);
		appendWithAnd("_yearfrom", year, sb);
		appendWithAnd("_yearto", year, sb);
		if (args != null) {
			for (Iterator<Map.Entry<Object, Object>> it = args.entrySet().iterator(); it.hasNext();) {
				Map.Entry<Object, Object> entry = it.next();
				appendWithAnd("key_" + (String) entry.getKey(), (String) entry.getValue(), sb);
			}
		}
		return new HTMLAnchor(sb.toString(), text);
	}

	/**
	 * Region page, with the region name sent as regionid.
	 */
	public static HTMLAnchor viewPrimaryRegion(String regionName, String text) {
		StringBuilder url = newAction("region");
		appendWithAnd("regionid", regionName, url);
		return new HTMLAnchor(url, text);
	}

	/**
	 * Road list restricted to routes through roadorroute=route.
	 */
	public static HTMLAnchor viewAllRoutes(String text) {
		StringBuilder url = newAction("roadsview");
		appendWithAnd("roadorroute", "route", url);
		return new HTMLAnchor(url, text);
	}

	public static HTMLAnchor viewSegmentsOnRoute(String routeId, String text) {
		return roadLinksView("routeid", routeId, text);
	}

	public static HTMLAnchor viewSegmentsOnSection(String sectionId, String text) {
		return roadLinksView("sectionid", sectionId, text);
	}

	/**
	 * Opens the segment page (roadlinknew) in view mode with no year. viewSegment instead searches
	 * the segment list by csegment.
	 */
	public static HTMLAnchor viewSegmentClientID(String c_seg_id, String text) {
		return editSegment(c_seg_id, false, text, 0);
	}

	public static HTMLAnchor viewSegmentID(long segment_id, String text) {
		return roadLinksView("segmentid", segment_id, text);
	}

	public static HTMLAnchor viewSegment(String cientSegmentId, String text) {
		return roadLinksView("csegment", cientSegmentId, text);
	}

	/**
	 * Shared segment search link, with edit always false. searchby names the field and value
	 * supplies its value, whose toString is appended, so a long ID and a string ID work the same
	 * way.
	 */
	private static HTMLAnchor roadLinksView(String searchBy, Object value, String text) {
		StringBuilder url = newAction("roadlinksview");
		appendWithAnd("edit", false, url);
		appendWithAnd("searchby", searchBy, url);
		appendWithAnd("value", value, url);

		return new HTMLAnchor(url.toString(), text);
	}

	/**
	 * View or edit link by numeric segment key. A null label shows the key itself, boxed as a
	 * Long.
	 */
	public static HTMLAnchor editSegment(long segmentKey, boolean edit, String label) {
		StringBuilder url = newAction("roadlinknew");
		appendWithAnd("edit", edit, url);
		appendWithAnd("segmentid", segmentKey, url);

		return new HTMLAnchor(url.toString(), label != null ? label : Long.valueOf(segmentKey));
	}

	/**
	 * Client-ID form of the segment link. year is added only when positive, and a null label falls
	 * back to the client segment ID.
	 */
	public static HTMLAnchor editSegment(String csegmentID, boolean edit, String label, int year) {
		StringBuilder url = newAction("roadlinknew");
		appendWithAnd("edit", edit, url);
		appendWithAnd("csegmentid", csegmentID, url);
		if (year > 0) {
			appendWithAnd("year", year, url);
		}

		return new HTMLAnchor(url.toString(), label != null ? label : csegmentID);
	}

	/**
	 * New-station link for a data source file. Only dsName and gcFilename go into the URL.
	 */
	public static HTMLAnchor newStation(String dsName, String gcFilename, String stationID, String text) {
		StringBuilder url = newAction("newsite");
		appendWithAnd("datasource_name", dsName, url);
		appendWithAnd("_filename", gcFilename, url);
		return new HTMLAnchor(url.toString(), text);
	}

	/**
	 * Pre-fills the new-station form from an existing station, using the form parameter names that
	 * StationFieldEnum supplies. Each field is added only when known: text fields when non-null,
	 * the coordinate when latLng[0] is non-zero, and the lane count when size() is positive.
	 * getLatLng() must return an array with at least one element.
	 */
	public static HTMLAnchor newStation(TrafficMonitoringStation station, String text) {
		StringBuilder url = newAction("newsite");
		if (station.getClientID() != null) {
			appendWithAnd(StationFieldEnum.stationId.getPAUStationCodeNoPrefix(), station.getClientID(), url);
		}
		if (station.getRoad() != null) {
			appendWithAnd(StationFieldEnum.road.getPAUStationCodeNoPrefix(), station.getRoad(), url);
		}
		if (station.getDescription() != null) {
			appendWithAnd(StationFieldEnum.description.getPAUStationCodeNoPrefix(), station.getDescription(), url);
		}
		double[] latLng = station.getLatLng();
		if (latLng[0] != 0) {
			appendWithAnd(StationFieldEnum.coordinate.getPAUStationCodeNoPrefix(),
					StationFieldEnum.coordinate.getValue(station), url);
		}
		if (station.size() > 0) {
			appendWithAnd(StationFieldEnum.numLanes.getPAUStationCodeNoPrefix(), station.size(), url);
		}
		return new HTMLAnchor(url.toString(), text);
	}

	/**
	 * Short-term survey map keyed by the data source. When showDSMenu is true, the raw string
	 * "showdsmenu=<dsName>" is passed through as extra parameters.
	 */
	public static HTMLAnchor viewTrafficMapShortTermSurvey(String dsName, boolean showDSMenu) {
		return ViewStationHTMLAnchor.viewTrafficMap("ShortTermSurvey", dsName, null,
				showDSMenu ? "showdsmenu=" + dsName : null);
	}

	/**
	 * @param key
	 *            e.g. a data source name, or null
	 * @param codeTable
	 *            for symbols
	 */
	public static HTMLAnchor viewTrafficMap(String mapType, String key, String codeTable, String otherParams) {
		// Map link on the IP page, with no label text. key and codeTable are added only when
		// non-null. otherParams is appended verbatim after '&', so it must already be a name=value
		// list with no leading '&'.
		StringBuilder url = newIP("tcdbmap");
		appendWithAnd("maptype", mapType, url);
		if (key != null) {
			appendWithAnd("_key", key, url);
		}
		if (codeTable != null) {
			appendWithAnd("codetable", codeTable, url);
		}
		if (otherParams != null) {
			url.append('&').append(otherParams);
		}
		return new HTMLAnchor(url.toString(), null);
	}

	/**
	 * Feature map link. The feature's info ID starts the extra parameters as fp=<id>, then
	 * otherParams follow, then param0. For example, ID 7 with otherParams "a=1" and param0 "x"
	 * gives "fp=7&a=1&param0=x". viewTrafficMap then appends this after
	 * "maptype=AppFeature&_key=tcdbmap".
	 */
	public static HTMLAnchor viewTrafficMapFP(ApplicationFeature fp, String key, Object param0, String codeTable,
			String otherParams) {
		StringBuilder op = new StringBuilder("fp=" + fp.getInfo().getId());
		if (otherParams != null) {
			op.append('&').append(otherParams);
		}
		if (param0 != null) {
			appendWithAnd("param0", param0.toString(), op);
		}
		return viewTrafficMap("AppFeature", "tcdbmap", codeTable, op.toString());
	}

	/**
	 * Reads the site and file IDs from the file object and delegates to the overload below.
	 */
	public static HTMLAnchor viewFileDetails(TrafficDataFile next, Object text) {
		return viewFileDetails(next.getSiteId(), next.getId(), text);
	}

	/**
	 * File quality page, looked up by file ID within a site (searchby=fileid).
	 */
	public static HTMLAnchor viewFileDetails(int siteid, long fileid, Object text) {
		StringBuilder url = newAction("filequality");
		appendWithAnd("searchby", "fileid", url);
		appendWithAnd("_siteid", siteid, url);
		appendWithAnd("fileid", fileid, url);
		return new HTMLAnchor(url, text);
	}

	/**
	 * Same page, told to search by vehid within a location.
	 */
	public static HTMLAnchor viewFileDetailsByVehicle(int locid, long vehid, Object text) {
		StringBuilder url = newAction("filequality");
		appendWithAnd("searchby", "vehid", url);
		appendWithAnd("_locid", locid, url);
		appendWithAnd("vehid", vehid, url);
		return new HTMLAnchor(url, text);
	}

	/**
	 * Quality dimension checks for one file. The file is identified both by its site and file IDs
	 * and by data source and file name.
	 */
	public static HTMLAnchor viewDSMessageFile(String dsName, int siteid, long fileid, String fileName, String text) {
		StringBuilder url = newAction("qualitydimchecks");
		appendWithAnd("fileid", fileid, url);
		appendWithAnd("_siteid", siteid, url);
		appendWithAnd("datasource_name", dsName, url);
		appendWithAnd("_filename", fileName, url);
		return new HTMLAnchor(url, text);
	}

	/**
	 * Processing-error page for one file of a data source.
	 */
	public static HTMLAnchor viewDSProcError(String dsName, String fileName, String text) {
		StringBuilder url = newAction("procerrors");
		appendWithAnd("datasource_name", dsName, url);
		appendWithAnd("_filename", fileName, url);
		return new HTMLAnchor(url, text);
	}

	/**
	 * Data source page by name.
	 */
	public static HTMLAnchor viewDatasource(String dsName, String text) {
		StringBuilder url = newAction("datasource");
		appendWithAnd("datasource_name", dsName, url);
		return new HTMLAnchor(url, text);
	}

	/**
	 * Processed-files analysis with year bounds 0 and 10000 and months 0, so any year between them
	 * falls inside the range.
	 */
	public static HTMLAnchor viewDSAnalysis(String dsName, String text) {
		StringBuilder url = newAction("procfilesanal");
		appendWithAnd("datasource_name", dsName, url);
		appendWithAnd("_yearfrom", "0", url);
		appendWithAnd("_monthfrom", "0", url);
		appendWithAnd("_yearto", "10000", url);
		appendWithAnd("_monthto", "0", url);
		return new HTMLAnchor(url, text);
	}

	/**
	 * Summary view of processed files with all three load states switched on.
	 */
	public static HTMLAnchor viewDSFilesSummary(String dsName, String text) {
		StringBuilder url = newAction("procfilesdone");
		appendWithAnd("datasource_name", dsName, url);
		appendWithAnd("s", "summaries", url);
		appendWithAnd("loaded", true, url);
		appendWithAnd("notloaded", true, url);
		appendWithAnd("unknown", true, url);
		return new HTMLAnchor(url, text);
	}

	/**
	 * The s parameter picks the view of the processed-files page. This method and
	 * viewDSFilesImages differ only in that value, and neither sends load-state flags.
	 */
	public static HTMLAnchor viewDSFilesStations(String dsName, String text) {
		StringBuilder url = newAction("procfilesdone");
		appendWithAnd("datasource_name", dsName, url);
		appendWithAnd("s", "stations", url);
		return new HTMLAnchor(url, text);
	}

	public static HTMLAnchor viewDSFilesImages(String dsName, String text) {
		StringBuilder url = newAction("procfilesdone");
		appendWithAnd("datasource_name", dsName, url);
		appendWithAnd("s", "images", url);
		return new HTMLAnchor(url, text);
	}

	/**
	 * File list where the caller chooses each load state.
	 */
	public static HTMLAnchor viewDSFiles(String dsName, boolean showLoaded, boolean showNotloaded, boolean showUnknown,
			String text) {
		StringBuilder url = newAction("procfilesdone");
		appendWithAnd("datasource_name", dsName, url);
		appendWithAnd("s", "files", url);
		appendWithAnd("loaded", showLoaded, url);
		appendWithAnd("notloaded", showNotloaded, url);
		appendWithAnd("unknown", showUnknown, url);
		return new HTMLAnchor(url, text);
	}

	/**
	 * Same file list narrowed to one station and a date range. Both timestamps go through
	 * TimeUtils.newCalendar and appendTimes, so only year, zero-based month and day reach the URL.
	 */
	public static HTMLAnchor viewDSFiles(String dsName, boolean showLoaded, boolean showNotloaded, boolean showUnknown,
			String stationID, long from, long to, String text) {
		StringBuilder url = newAction("procfilesdone");
		appendWithAnd("datasource_name", dsName, url);
		appendWithAnd("s", "files", url);
		appendWithAnd("loaded", showLoaded, url);
		appendWithAnd("notloaded", showNotloaded, url);
		appendWithAnd("unknown", showUnknown, url);
		appendTimes(url, TimeUtils.newCalendar(from), TimeUtils.newCalendar(to));
		appendWithAnd("site", stationID, url);
		return new HTMLAnchor(url, text);
	}

	/**
	 * Metadata export. _orderby is sent only when given, and showall is always sent.
	 */
	public static HTMLAnchor viewDSMetaData(String dsName, String format, String orderBy, boolean showAllOrNotLoaded,
			String text) {
		StringBuilder url = newDownload("datasourcemetadata");
		appendWithAnd("datasource_name", dsName, url);
		appendWithAnd("_format", format, url);
		if (orderBy != null) {
			appendWithAnd("_orderby", orderBy, url);
		}
		appendWithAnd("showall", showAllOrNotLoaded, url);
		return new HTMLAnchor(url, text);
	}

	/**
	 * HTML listing of all raw files of a data source.
	 */
	public static HTMLAnchor viewDSAllRawFiles(String dsName, String text) {
		StringBuilder url = newDownload("datasourcesf");
		appendWithAnd("datasource_name", dsName, url);
		appendWithAnd("_format", "html", url);
		appendWithAnd("showfiles", true, url);
		return new HTMLAnchor(url, text);
	}

	/**
	 * Inspection page for a named scheme.
	 */
	public static HTMLAnchor viewUDVCScheme(String schemeName, String text) {
		StringBuilder url = newAction("udvcinspect");
		appendWithAnd("udvcname", schemeName, url);
		return new HTMLAnchor(url, text);
	}

	/**
	 * Hour-by-hour split report for the single day of from. The calendar goes through
	 * TimeUtils.resetMidnight before its fields are read, and only the start date is sent, with
	 * key_timeinc 24. The site context is added only for a positive siteId.
	 */
	public static HTMLAnchor viewVolumeByHourReportSplit(GregorianCalendar from, int siteId, String text) {
		TimeUtils.resetMidnight(from);
		StringBuilder url = newAction("report_volumebyhoursplit_out");
		appendWithAnd(REPORT_NAME, "volumebyhoursplit", url);
		// Calendar.MONTH is zero-based, so a day in March sends _monthfrom=2. appendTimes follows
		// the same convention.
		appendWithAnd("_yearfrom", from.get(Calendar.YEAR), url);
		appendWithAnd("_monthfrom", from.get(Calendar.MONTH), url);
		appendWithAnd("_dayfrom", from.get(Calendar.DAY_OF_MONTH), url);
		appendWithAnd("key_timeinc", 24, url);
		appendWithAnd("_locid", 0, url);
		appendWithAnd("_timefilter", "", url);
		appendWithAnd("combine", false, url);
		appendWithAnd("_requesttype", 0, url);
		if (siteId > 0) {
			updateContext(siteId, url);
		}
		return new HTMLAnchor(url, text);
	}

	/**
	 * Daily split report over a range with combine on. key_tallyproperty is sent only when given,
	 * and the site context only for a positive siteId.
	 */
	public static HTMLAnchor volumeSplitDailyReport(long siteId, long fromDate, long toDate, String property, Object text) {
		StringBuilder url = newAction("report_volumesplitdaily_out");
		appendTimes(url, TimeUtils.newCalendar(fromDate), TimeUtils.newCalendar(toDate));
		appendWithAnd("_locid", 0, url);
		appendWithAnd("_timefilter", "", url);
		appendWithAnd("combine", true, url);
		appendWithAnd("_requesttype", 0, url);
		if (property != null) {
			appendWithAnd("key_tallyproperty", property, url);
		}
		if (siteId > 0) {
			updateContext(siteId, url);
		}
		return new HTMLAnchor(url, text);
	}

	/**
	 * Create a link to view the data coverage report. A day below 1 covers the
	 * whole month.
	 */
	public static HTMLAnchor viewDataCoverageReport(String groupName, String volTimeFilter, int year, int month, int day, int days, String text) {
		GregorianCalendar from = null;
		GregorianCalendar to = null;
		// A day below 1 spans the whole month, from the 1st to the 1st of the next month.
		// Calendar.add carries into the next year after the last month.
		if (day < 1) {
			from = TimeUtils.newCalendar(year, month, 1);
			to = TimeUtils.newCalendar(year, month, 1);
			to.add(Calendar.MONTH, 1);
		} else {
			// Otherwise the range starts at day and runs for days days, with any value below 1
			// raised to 1. Day 10 with days 0 ends on day 11. Day 30 with days 3 in a 30-day month
			// ends on day 3 of the next month.
			from = TimeUtils.newCalendar(year, month, day);
			to = TimeUtils.newCalendar(year, month, day);
			if (days < 1) {
				days = 1;
			}
			to.add(Calendar.DATE, days);
		}
		StringBuilder result = newAction("report_dataextents_out");
		appendWithAnd(REPORT_NAME, "dataextents", result);
		appendWithAnd("_requesttype", 1, result);
		appendWithAnd("_sitegroup", groupName, result);
		appendTimes(result, from, to);
		// The time filter is sent only when non-null, so the server's default applies otherwise.
		if (volTimeFilter != null) {
			appendWithAnd("_timefilter", volTimeFilter, result);
		}
		return new HTMLAnchor(result, text);
	}

	/**
	 * Day-volume grid at station level (level=s). The site context is always sent here, even for a
	 * zero or negative siteId.
	 */
	public static HTMLAnchor viewDataGrid(int siteId, long fromDate, long toDate, String text) {
		GregorianCalendar from = TimeUtils.newCalendar(fromDate);
		GregorianCalendar to = TimeUtils.newCalendar(toDate);
		StringBuilder url = newAction("dayvolumes");
		appendWithAnd("level", "s", url);
		updateContext(siteId, url);
		appendTimes(url, from, to);
		return new HTMLAnchor(url, text);
	}

	/**
	 * Quick QC report on the IPX page. The day of the month travels as _datefrom, not as _dayfrom
	 * like in appendTimes.
	 */
	public static HTMLAnchor viewQuickReportQC(String stationId, int year, int month, int date, String text) {
		StringBuilder url = newIPX("quickreports");
		appendWithAnd("s", "iqcrep", url);
		appendWithAnd("ownersiteid", stationId, url);
		appendWithAnd("_yearfrom", year, url);
		appendWithAnd("_monthfrom", month, url);
		appendWithAnd("_datefrom", date, url);
		return new HTMLAnchor(url, text);
	}

	/**
	 * Loaded-files page for one site and a date range.
	 */
	public static HTMLAnchor viewLoadedFiles(int siteId, long fromDate, long toDate, String text) {
		GregorianCalendar from = TimeUtils.newCalendar(fromDate);
		GregorianCalendar to = TimeUtils.newCalendar(toDate);
		StringBuilder result = newAction("files");
		updateContext(siteId, result);
		appendTimes(result, from, to);
		return new HTMLAnchor(result, text);
	}

	/**
	 * Adds the site ID together with _updatecontext=true, so the two travel as a pair. It takes a
	 * long, so both int and long site IDs fit.
	 */
	private static void updateContext(long siteId, StringBuilder result) {
		appendWithAnd("_siteid", siteId, result);
		appendWithAnd("_updatecontext", true, result);
	}

	public static HTMLAnchor viewSurveysForProject(String projectID, int year, int month, String datatype) {
		return viewSurveysForProject(projectID, year, month, datatype, null);
	}

	/**
	 * Passing year 0 and month -1 leaves both date fields out of the URL.
	 */
	public static HTMLAnchor viewSurveysForProject(String projectID, String showDSMenu) {
		return viewSurveysForProject(projectID, 0, -1, null, showDSMenu);
	}

	/**
	 * @param year
	 *            0 or less for all years
	 * @param month
	 *            -1 for all months
	 * @param datatype
	 *            or null
	 * @param showDSMenu
	 *            or null
	 */
	public static HTMLAnchor viewSurveysForProject(String projectID, int year, int month, String datatype,
			String showDSMenu) {
		// Project survey schedule. The year is sent only when positive and the month only from 0
		// up, so month 0 is sent. _sitegroup is always sent empty, and the project ID is the
		// label.
		StringBuilder result = newAction("surveyschedule");
		appendWithAnd("querytype", "byproject", result);
		appendWithAnd("projectid", projectID, result);
		if (year > 0) {
			appendWithAnd("_yearfrom", year, result);
		}
		if (month > -1) {
			appendWithAnd("_monthfrom", month, result);
		}
		if (datatype != null) {
			appendWithAnd("datatype", datatype, result);
		}
		appendWithAnd("_sitegroup", "", result);
		if (showDSMenu != null) {
			appendWithAnd("showdsmenu", showDSMenu, result);
		}
		return new HTMLAnchor(result, projectID);
	}

	/**
	 * Schedule for one month with no querytype. A null datatype still sends an empty datatype
	 * value.
	 */
	public static HTMLAnchor viewSurveysByMonth(int year, int month, String datatype) {
		StringBuilder result = newAction("surveyschedule");
		appendWithAnd("_yearfrom", year, result);
		appendWithAnd("_monthfrom", month, result);
		appendWithAnd("datatype", datatype, result);
		return new HTMLAnchor(result, null);
	}

	/**
	 * Whole-year schedule for one site group (querytype bydate).
	 */
	public static HTMLAnchor viewSurveysByRegion(int year, String sgName, String datatype) {
		StringBuilder result = newAction("surveyschedule");
		appendWithAnd("querytype", "bydate", result);
		appendWithAnd("_yearfrom", year, result);
		appendWithAnd("_monthfrom", -1, result); // all year
		appendWithAnd("datatype", datatype != null ? datatype : "", result);
		appendWithAnd("_sitegroup", sgName, result);
		return new HTMLAnchor(result, null);
	}

	/**
	 * Survey summary for a year with display=false.
	 */
	public static HTMLAnchor viewSurveySummaryByRegion(int year, String datatype) {
		StringBuilder result = newAction("surveysummary");
		appendWithAnd("_yearfrom", year, result);
		appendWithAnd("datatype", datatype, result);
		appendWithAnd("display", false, result);
		return new HTMLAnchor(result, null);
	}

	/**
	 * ownersiteid is added only for a non-null station. A null text falls back to the project ID.
	 */
	public static HTMLAnchor viewSurveyProject(String projectID, String stationID, Object text) {
		StringBuilder result = newAction("surveyproject");
		appendWithAnd("projectid", projectID, result);
		if (stationID != null) {
			appendWithAnd("ownersiteid", stationID, result);
		}
		return new HTMLAnchor(result, text != null ? text : projectID);
	}

	/**
	 * ds is used as the action ID itself, with 0 and 10000 sent as the year and month bounds.
	 */
	public static HTMLAnchor viewSurveyAnalysis(String ds) {
		StringBuilder result = newAction(ds);
		appendWithAnd("_yearfrom", "0", result);
		appendWithAnd("_monthfrom", "0", result);
		appendWithAnd("_yearto", "10000", result);
		appendWithAnd("_monthto", "10000", result);
		return new HTMLAnchor(result, null);
	}

	/**
	 * Time filter calendar for one object and year.
	 */
	public static HTMLAnchor inspectTimeFilterCalendar(String tfName, int year, int objectID) {
		StringBuilder result = newAction("timefilter_inspect");
		appendWithAnd("tfname", tfName, result);
		appendWithAnd("objectid", objectID, result);
		appendWithAnd("_yearfrom", year, result);
		return new HTMLAnchor(result, null);
	}

	/**
	 * Writes the six date fields in from-then-to order. Calendar.DATE is the same field as
	 * DAY_OF_MONTH, and months are zero-based. Both calendars must be non-null.
	 */
	private static void appendTimes(StringBuilder result, GregorianCalendar from, GregorianCalendar to) {
		appendWithAnd("_yearfrom", from.get(Calendar.YEAR), result);
		appendWithAnd("_monthfrom", from.get(Calendar.MONTH), result);
		appendWithAnd("_dayfrom", from.get(Calendar.DATE), result);
		appendWithAnd("_yearto", to.get(Calendar.YEAR), result);
		appendWithAnd("_monthto", to.get(Calendar.MONTH), result);
		appendWithAnd("_dayto", to.get(Calendar.DATE), result);
	}

	/**
	 * Core appender: it always writes "&name=" and then the value's toString, so a null value
	 * still leaves the name with an empty value. Callers start from a builder that already holds a
	 * first parameter, so the '&' always separates two parameters. Nothing is URL-encoded, so a
	 * value holding '&', '#' or '+' changes the query; downloadRawFileUrl escapes these itself.
	 */
	private static void appendWithAnd(String name, Object value, StringBuilder result) {
		result.append('&');
		result.append(name);
		result.append('=');
		if (value != null) {
			result.append(value);
		}
	}

	/**
	 * Downloads a custom document from the var directory at customlinks/<customdoc
	 * id>/<linkID>/<fileName>, labelled with the file name.
	 */
	public static HTMLAnchor downloadCustomDoc(String linkID, String fileName) {
		StringBuilder url = newDownload("vardir");
		String file = "customlinks/" + ExternalLinkLocationType.customdoc.getId()
				+ "/" + linkID + "/" + fileName;
		appendWithAnd("file", file, url);
		return new HTMLAnchor(url, fileName);
	}

	/**
	 * Shared start of the log downloads: source logfiles, with the log type's enum name as the
	 * format.
	 */
	private static StringBuilder downloadLog(LogFilesDownload.LogFileType logFileType) {
		StringBuilder result = newDownload("logfiles");
		appendWithAnd("format", logFileType.name(), result);
		return result;
	}

	/**
	 * Create a link to download the hurrevac log.
	 * 
	 * @param logFileOrReport
	 *            true == log, false == report
	 */
	public static HTMLAnchor downloadHurrevacLog(boolean logFileOrReport, Object text) {
		// true selects the hurrevac log and false selects hurrevac_rep.
		StringBuilder url = downloadLog(logFileOrReport ? LogFilesDownload.LogFileType.hurrevac
				: LogFilesDownload.LogFileType.hurrevac_rep);
		return new HTMLAnchor(url, text);
	}

	/**
	 * The key picks which log to fetch. A null key is sent as an empty value.
	 */
	public static HTMLAnchor downloadAnnualStatsLog(String key, Object text) {
		StringBuilder url = downloadLog(LogFilesDownload.LogFileType.annualstats);
		appendWithAnd("_key", key, url);
		return new HTMLAnchor(url, text);
	}

	/**
	 * Same shape as the annual stats log, using the station growth factors log type.
	 */
	public static HTMLAnchor downloadStationGrowthFactorComputationLog(String key, Object text) {
		StringBuilder url = downloadLog(LogFilesDownload.LogFileType.stationgrowthfactors);
		appendWithAnd("_key", key, url);
		return new HTMLAnchor(url, text);
	}

	/**
	 * Download by log file name, labelled with that name.
	 */
	public static HTMLAnchor downloadPAULog(String name) {
		StringBuilder url = newDownload("paulog");
		appendWithAnd("file", name, url);
		return new HTMLAnchor(url, name);
	}

	/**
	 * Anchor over the raw-file URL, labelled with the offset address. It opens in a new window
	 * only when popupNewWindow is true.
	 */
	public static HTMLAnchor downloadRawFile(String dsName, String offsetAddress, boolean popupNewWindow) {
		String url = ViewStationHTMLAnchor.downloadRawFileUrl(dsName, offsetAddress, RawDataDownload.RawDataFileType.raw);
		HTMLAnchor result = new HTMLAnchor(url, offsetAddress);
		if (popupNewWindow) {
			result.setToOpenNewWindow();
		}
		return result;
	}

	/**
	 * download raw file
	 */
	public static String downloadRawFileUrl(String dsName, String offsetAddress) {
		// Shortcut for the raw content type.
		return downloadRawFileUrl(dsName, offsetAddress, RawDataDownload.RawDataFileType.raw);
	}

	/**
	 * download raw file, or image
	 * 
	 * @return download url
	 */
	public static String downloadRawFileUrl(String dsName, String offsetAddress, RawDataDownload.RawDataFileType content) {
		// Raw data or image download. The content enum's name goes in raworimage.
		StringBuilder result = newDownload("rawdata");
		appendWithAnd("datasource_name", dsName, result);
		appendWithAnd("raworimage", content.name(), result);
		// These four characters are percent-encoded by hand because appendWithAnd encodes nothing.
		// '&' would end the parameter, '+' would be read as a space, '#' would start a fragment,
		// and '\' is not a valid URL character. For example, "a&b#1" becomes "a%26b%231". No
		// replacement value holds any of the four characters, so the order of the steps does not
		// matter.
		offsetAddress = StringTool.replaceAll(offsetAddress, "&", "%26");
		offsetAddress = StringTool.replaceAll(offsetAddress, "+", "%2B");
		offsetAddress = StringTool.replaceAll(offsetAddress, "#", "%23");
		offsetAddress = StringTool.replaceAll(offsetAddress, "\\", "%5C");
		appendWithAnd("_filename", offsetAddress, result);
		return result.toString();
	}

	/**
	 * Only downloadID and fileName shape the URL.
	 */
	public static String downloadFeaturePackUrl(String fp, String downloadID, String fileName) {
		StringBuilder result = newDownload(downloadID);
		appendWithAnd("_filename", fileName, result);
		return result.toString();
	}

	/**
	 * The anchor's title is the file name, while the URL uses the heading.
	 */
	public static HTMLAnchor downloadStationContent(ImageObjectInfo wc, Object text) {
		HTMLAnchor anchor = new HTMLAnchor(downloadStationContentUrl(wc), text);
		anchor.setTitle(wc.getFilename());
		return anchor;
	}

	/**
	 * Image download for a site, with the heading sent as _filename.
	 */
	public static String downloadStationContentUrl(ImageObjectInfo wc) {
		StringBuilder url = newDownload("image");
		appendWithAnd("siteid", wc.getSiteid(), url);
		appendWithAnd("_filename", wc.getHeading(), url);
		return url.toString();
	}

	/**
	 * The key and file name are always present, empty when null. The other five parameters are
	 * added only when non-null, and statistic is sent under the name property.
	 */
	public static String downloadReportResultUrl(String key, String srcFilename, String format, String convertTo,
			String bands, String statistic, String descriptionOfData) {
		StringBuilder url = newDownload("reportresult");
		appendWithAnd("_key", key, url);
		appendWithAnd("_filename", srcFilename, url);
		if (format != null) {
			appendWithAnd("_format", format, url);
		}
		if (convertTo != null) {
			appendWithAnd("convertto", convertTo, url);
		}
		if (bands != null) {
			appendWithAnd("_bands", bands, url);
		}
		if (statistic != null) {
			appendWithAnd("property", statistic, url);
		}
		if (descriptionOfData != null) {
			appendWithAnd("_description", descriptionOfData, url);
		}
		return url.toString();
	}

	/**
	 * Field sheet download selected by cache key and sheet ID.
	 */
	public static HTMLAnchor downloadFieldSheetUrl(String cacheItemKey, String fieldSheetID, String description) {
		StringBuilder url = newDownload("fieldsheet");
		appendWithAnd("_key", cacheItemKey, url);
		appendWithAnd("fieldsheetid", fieldSheetID, url);
		return new HTMLAnchor(url, description);
	}

	/**
	 * Only the cache key goes into the URL.
	 */
	public static HTMLAnchor downloadImportGCFileManagerSurveysScript(String cacheItemKey, String projectID,
			String description) {
		StringBuilder url = newDownload("fieldsheetsurveys");
		appendWithAnd("_key", cacheItemKey, url);
		return new HTMLAnchor(url, description);
	}

	/**
	 * otherParams is appended raw after '&', and the label is fixed as "Nothing".
	 */
	public static HTMLAnchor viewTPSReport(String otherParams) {
		StringBuilder url = newAction("tps");
		if (otherParams != null) {
			url.append('&').append(otherParams);
		}
		return new HTMLAnchor(url, "Nothing");
	}

	/**
	 * Both this method and newSurvey use surveyview. A survey ID opens an existing survey, while
	 * ownersiteid alone opens the page for a new survey at that station.
	 */
	public static HTMLAnchor viewSurvey(long surveyId, Object text) {
		StringBuilder url = newAction("surveyview");
		appendWithAnd("surveyid", surveyId, url);
		return new HTMLAnchor(url, text);
	}

	public static HTMLAnchor newSurvey(String stationID, Object text) {
		StringBuilder url = newAction("surveyview");
		appendWithAnd("ownersiteid", stationID, url);
		return new HTMLAnchor(url, text);
	}

	/**
	 * Survey history for one station.
	 */
	public static HTMLAnchor viewSurveyHistory(String stationID, String text) {
		StringBuilder url = newAction("surveyhistory");
		appendWithAnd("ownersiteid", stationID, url);
		return new HTMLAnchor(url, text);
	}

	/**
	 * Annotations report for a range, so both calendars are required. The user, key and details
	 * filters are each sent only when non-null.
	 */
	public static HTMLAnchor viewLog(GregorianCalendar from, GregorianCalendar to, String userName, String key,
			String filterByDetails, String text) {
		StringBuilder url = newAction("report_annotations_out");
		appendWithAnd(REPORT_NAME, "annotations", url);
		appendTimes(url, from, to);
		if (userName != null) {
			appendWithAnd("_username", userName, url);
		}
		if (key != null) {
			appendWithAnd("_key", key, url);
		}
		if (filterByDetails != null) {
			appendWithAnd("details", filterByDetails, url);
		}
		return new HTMLAnchor(url, text);
	}

	/**
	 * Export page prefix. source is the first parameter after '?', which lets every later
	 * parameter start with '&'.
	 */
	private static StringBuilder newDownload(String source) {
		StringBuilder result = new StringBuilder(WimnetKeys.EXPORT_JSP);
		result.append('?');
		result.append("source");
		result.append("=");
		result.append(source);
		return result;
	}

	/**
	 * IPX page prefix, with screen as the first parameter.
	 */
	private static StringBuilder newIPX(String screen) {
		StringBuilder result = new StringBuilder(WimnetKeys.IPX_JSP);
		result.append("?screen=");
		result.append(screen);
		return result;
	}

	/**
	 * Has no page path, so the browser resolves "?actionid=..." against the current page's path.
	 */
	private static StringBuilder newAction(String actionid) {
		StringBuilder result = new StringBuilder("?actionid=");
		result.append(actionid);
		return result;
	}

	/**
	 * Same actionid form, prefixed with the IP page.
	 */
	private static StringBuilder newIP(String actionid) {
		StringBuilder result = new StringBuilder(WimnetKeys.IP_JSP);
		result.append("?actionid=");
		result.append(actionid);
		return result;
	}

	/**
	 * Download of one vehicle record by location and vehicle ID.
	 */
	public static String downloadVehicle(int locId, long vehId) {
		StringBuilder href = newDownload("vehicle");
		appendWithAnd("_locid", locId, href);
		appendWithAnd("vehicleid", vehId, href);
		return href.toString();
	}

	/**
	 * Vehicles of one file, rendered by the vehicletable writer.
	 */
	public static String downloadVehiclesInFile(long fileId) {
		StringBuilder href = newDownload("vehicleshtml");
		appendWithAnd("fileid", fileId, href);
		appendWithAnd("purpose", "vehiclefile", href);
		appendWithAnd("writer", ExportQuery.HTMLWriterEnum.vehicletable.name(), href);
		return href.toString();
	}

	/**
	 * Result of a template run, by template and result ID.
	 */
	public static String downloadTemplateResult(String templateID, String resultID) {
		StringBuilder href = newDownload("templateresult");
		appendWithAnd("macroid", templateID, href);
		appendWithAnd("id", resultID, href);
		return href.toString();
	}

	/**
	 * largeOrSmall picks the full or the condensed HTML writer, and streamtype and getaxles are
	 * fixed. A non-null signature turns on special filtering with zero minimums and passes the
	 * signature as grouppattern.
	 */
	public static String downloadVehiclesHTML(int siteId, int locId, long fromDate, long toDate, boolean largeOrSmall,
			String vehicleSignature) {
		StringBuilder href = newDownload("vehicles");
		if (largeOrSmall) {
			appendWithAnd("selectwriter", ExportQuery.HTMLWriterEnum.htmlfull.name(), href);
		} else {
			appendWithAnd("selectwriter", ExportQuery.HTMLWriterEnum.htmlcondensed.name(), href);
		}
		appendWithAnd("datatype", "vehicles", href);
		appendWithAnd("_siteid", siteId, href);
		appendWithAnd("_locid", locId, href);
		appendWithAnd("streamtype", "3", href);
		appendWithAnd("getaxles", "true", href);
		GregorianCalendar from = TimeUtils.newCalendar(fromDate);
		GregorianCalendar to = TimeUtils.newCalendar(toDate);
		appendTimes(href, from, to);
		if (vehicleSignature != null) {
			appendWithAnd("specialfiltering", true, href);
			appendWithAnd("minlegalloadfraction", 0, href);
			appendWithAnd("minspeed", 0, href);
			appendWithAnd("grouppattern", vehicleSignature, href);
		}
		return href.toString();
	}

	/**
	 * Make link to report for available data for date range
	 * 
	 * @param level
	 *            year/month/day/hour/vehicles
	 */
	public static HTMLAnchor availableData(ReportPeriodType level, int siteId, int locId, GregorianCalendar gc,
			Object text) {
		// Delegates to makeAvailableDataUrl and wraps the result.
		String url = ViewStationHTMLAnchor.makeAvailableDataUrl(level, gc, siteId, locId);
		return new HTMLAnchor(url, text);
	}

	/**
	 * Link to view individual vehicle report
	 */
	public static HTMLAnchor vehicleRecord(int locId, long vehId, Object text) {
		// Same action as the plain viewVehicle link but without drill. text must be non-null.
		StringBuilder href = newAction("report_indveh_out");
		appendWithAnd("_locid", locId, href);
		appendWithAnd("vehid", vehId, href);
		return new HTMLAnchor(href, text.toString());
	}

	/**
	 * Link to a list of vehicles within the hour of gc
	 */
	public static HTMLAnchor vehicleList(int streamId, GregorianCalendar gc, Object text) {
		// One-hour window of vehicles, capped at 3600 rows. The hour of gc is sent as key_hour,
		// hour and _hourfrom, with _hourto one higher, so hour 14 gives the range 14 to 15.
		StringBuilder href = newAction("report_indvehlist_out");
		appendWithAnd("key_maxnumber", 3600, href);
		appendWithAnd("_locid", streamId, href);
		appendWithAnd("_yearfrom", gc.get(Calendar.YEAR), href);
		appendWithAnd("_monthfrom", gc.get(Calendar.MONTH), href);
		appendWithAnd("_dayfrom", gc.get(Calendar.DAY_OF_MONTH), href);
		appendWithAnd("key_hour", gc.get(Calendar.HOUR_OF_DAY), href);
		appendWithAnd("hour", gc.get(Calendar.HOUR_OF_DAY), href);
		appendWithAnd("_hourfrom", gc.get(Calendar.HOUR_OF_DAY), href);
		appendWithAnd("_hourto", gc.get(Calendar.HOUR_OF_DAY) + 1, href);
		return new HTMLAnchor(href, text);
	}

	/**
	 * Make link to report for available data
	 * 
	 * @param level
	 *            all / year / month / day / hour / vehicles / vehicle
	 * @return url
	 */
	private static String makeAvailableDataUrl(ReportPeriodType level, GregorianCalendar gc, int siteId, int locId) {
		String actionid = null;
		String key_datatype = null;
		// All levels except vehicles use the available-data report with key_datatype set to a
		// level name. vehicles switches to the vehicle list and sends no key_datatype, and vehicle
		// reuses the day view.
		switch (level) {
		case all:
			actionid = "report_availdata_out";
			key_datatype = "all";
			break;
		case year:
			actionid = "report_availdata_out";
			key_datatype = "year";
			break;
		case month:
			actionid = "report_availdata_out";
			key_datatype = "month";
			break;
		case day:
			actionid = "report_availdata_out";
			key_datatype = "day";
			break;
		case hour:
			actionid = "report_availdata_out";
			key_datatype = "hour";
			break;
		case vehicles:
			actionid = "report_indvehlist_out";
			break;
		case vehicle:
			actionid = "report_availdata_out";
			key_datatype = "day";
			break;
		}
		// Shared tail built as a plain string. The location is always present and the site only
		// when positive. It then sends the date of gc as key_year, key_month (zero-based) and
		// key_day, and its hour as _hourfrom. Its leading '&' works because newAction already
		// holds the first parameter.
		String urlparams = "&_locid=" + locId
				+ (siteId > 0 ? "&_siteid=" + siteId : "") + "&key_year="
				+ gc.get(Calendar.YEAR) + "&key_month=" + gc.get(Calendar.MONTH) + "&key_day="
				+ gc.get(Calendar.DATE) + "&_hourfrom=" + gc.get(Calendar.HOUR_OF_DAY);
		StringBuilder result = newAction(actionid);
		if (key_datatype != null) {
			appendWithAnd("key_datatype", key_datatype, result);
		}
		result.append(urlparams);
		return result.toString();
	}

	/**
	 * Tally grid for a site, location and range, showing numvehs. The site context is always added
	 * here.
	 */
	public static HTMLAnchor tallyGrid(int siteId, int locid, GregorianCalendar gcFrom, GregorianCalendar gcTo,
			String text) {
		StringBuilder href = newAction("report_tallygrid_out");
		appendWithAnd(REPORT_NAME, "tallygrid", href);
		appendTimes(href, gcFrom, gcTo);
		ViewStationHTMLAnchor.updateContext(siteId, href);
		appendWithAnd("_locid", locid, href);
		appendWithAnd("key_showday", 0, href);
		appendWithAnd("key_tallyproperty", "numvehs", href);
		appendWithAnd("key_contrast", 0.75, href);
		return new HTMLAnchor(href, text);
	}

	/**
	 * Link to a bug tracker entry, opened in a new window.
	 */
	public static HTMLAnchor getBug(int bugID) {
		// The label is the numeric ID.
		HTMLAnchor anchor = new HTMLAnchor("http://tracker.example/show_bug.cgi?id=" + bugID, bugID);
		anchor.setToOpenNewWindow();
		return anchor;
	}
}
