/*
 * Base for the XML report endpoints: it turns request parameters into a location context and
 * writes the shared document parts. getContext parses the date range and chooses a site or a
 * single location. printHeader writes optional comment lines, then the service block and, when a
 * request is given, the query parameters and station description. The name-value helpers escape
 * values so element bodies hold no raw markup characters.
 */
package com.wellalin.traffic.sytator.server;

import bias.jsp.BIASServletRequestWrapper;
import bias.jsp.WebMessageInfo;
import bias.security.User;

import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.LocationContext;
import com.wellalin.traffic.common.LoggingPosition;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.report.ReportInfo;
import com.wellalin.traffic.report.ReportRequest;
import com.ixnovia.io.XMLWriter;

import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SytaTorReport {

	public String VERSION = "1.30";

	public static final String DATE_FORMAT = "yyyy/MM/dd";

	public static final String PARAM_DATEFORMAT 		= "dateformat";
	public static final String PARAM_USERTXNID 			= "transactionid";
	public static final String PARAM_FROM = "_from";
	public static final String PARAM_TO = "_to";

	protected LocationContext getContext(BIASServletRequestWrapper request, String dateFormat) throws Exception {
		SimpleDateFormat sdf = TimeUtils.simpleDateFormat(dateFormat);

		//mandatory parameters
		String from = request.assertString(PARAM_FROM).substring(0, dateFormat.length());
		// The text was cut to its first dateFormat.length() characters, so with the 10-character
		// default any trailing text is dropped. A shorter value makes substring throw, and that
		// exception leaves this method.
		Date _dateFrom = sdf.parse(from);

		String to;
		Date _dateTo = null;
		// Any failure reading or parsing _to, including a value that is too short, falls back to a
		// range that starts and ends at _from.
		try {
			to = request.assertString(PARAM_TO).substring(0, dateFormat.length());
			_dateTo = sdf.parse(to);
		} catch (Exception ex) {
			_dateTo = _dateFrom;
		}

		LocationContext result = new LocationContext(WimnetWebHelper.getWimnetService());

		String siteId = request.getParameter("siteid");

		// A blank siteid counts as absent, so the request then has to carry an integer _locid.
		if (siteId != null && siteId.trim().length() == 0) {
			siteId = null;
		}
		//a site id takes precedence over the location id
		if (siteId != null) {
			result.setStationFromStationID(siteId);
			result.updateDates(_dateFrom, _dateTo);
		} else {
			result.update(_dateFrom, _dateTo, request.assertInt("_locid"));
		}

		result.setTimefilter(request.getParameter("_timefilter"));

		return result;
	}

	/**
	 * Wraps one comment line and passes no query, so no reportparams or station are written.
	 */
	protected void printHeader(PrintWriter out, String comment, String[] warnings, User user) throws Exception {
		printHeader(out, new String[] { comment }, warnings, null, user);
	}

	/**
	 * Uses the report's version string as the only comment line.
	 */
	protected void printHeader(PrintWriter out, ReportInfo info, String[] warnings, ReportRequest query, User user) throws Exception {
		printHeader(out, new String[] { info.getVersion() }, warnings, query, user);
	}

	/**
	 * Comment lines go inside one XML comment block, and a null array skips it. The finally block
	 * flushes even if writing the service or query block throws.
	 */
	protected void printHeader(PrintWriter out, String[] comments, String[] warnings, ReportRequest query, User user) throws Exception {

		try {
			if (comments != null) {
				out.println("<!--");
				for (int i = 0; i < comments.length; i++) {
					out.println(comments[i]);
				}
				out.println("-->");
			}

			printServiceInfo(out);
			printReportQuery(out, query, warnings, user);
		} finally {
			out.flush();
		}
	}

	/**
	 * Messages come first, each with severity 1, followed by the query parameters and the station.
	 * A null query leaves only any messages inside reportquery.
	 */
	private void printReportQuery(PrintWriter out, ReportRequest query, String[] warnings, User user) throws Exception {
		SimpleDateFormat sdf = TimeUtils.simpleDateFormat(DATE_FORMAT);

		out.println("    <reportquery>");

		if (warnings != null) {
			out.println("<messages>");
			for (int i = 0; i < warnings.length; i++) {
				out.println("<message>");
				printNameValue(out, "severity", "1");
				printNameValue(out, "label", warnings[i]);
				out.println("</message>");
				out.flush();
			}
			out.println("</messages>");
		}

		if (query != null) {
			out.println("      <reportparams>");
			if (query.getUserTxnId() != null) {
				printNameValue(out, PARAM_USERTXNID, query.getUserTxnId());
			}
			// _locid carries the request's stream ID, and both times use the fixed DATE_FORMAT
			// whatever format the request used.
			printNameValue(out, "_locid", query.getStreamId());
			printNameValue(out, "_timefilter", query.getTimeFilter());
			printNameValue(out, PARAM_FROM, sdf.format(new Date(query.getFromTime())));
			printNameValue(out, PARAM_TO, sdf.format(new Date(query.getToTime())));
			out.println("      </reportparams>");

			printStation(query.getSite(), query.getStreamId(), user, out);
		}

		out.println("    </reportquery>");
	}

	private String TAG_STATION = "site";

    /**
     * Writes one site element with the station's identity and road fields, the selected location's
     * summary if one is given, and one location element per logging position.
     */
    public void printStation(TrafficMonitoringStation station, String selectedLocId, User user, PrintWriter out) throws Exception {

    	if(station == null) return;

    	XMLWriter writer = new XMLWriter(out);

    	// target directions
    	int[] destDir = station.getLoggingPositions().destinationDirections();
    	// Joins the destination directions with commas, e.g. directions 1 and 3 give "1,3".
    	StringBuffer dirSummary = new StringBuffer();
	    	for(int i=0;i<destDir.length;i++) {
	    		if(i>0) dirSummary.append(',');
	    		dirSummary.append(destDir[i]);
	    	}

		writer.writeOpenTag(TAG_STATION);

		writer.writeTag("key", null, Integer.toString(station.getId()));
		writer.writeTag("ownersiteid", null, station.getClientID());
		double[] latlng = station.getLatLng();
		writer.writeTag("latitude", null, Double.toString(latlng[0]));
		writer.writeTag("longitude", null, Double.toString(latlng[1]));
		writer.writeTag("roadclass", null, station.getRoadClass());
		writer.writeTag("city", null, station.getCity());
		writer.writeTag("region", null, station.getPrimaryRegionName());
		writer.writeTag("road", null, station.getRoad());
		writer.writeTag("description", null, station.getDescription());
		writer.writeTag("destinations", null, dirSummary.toString());
		LoggingPosition lp = null;
		// The selected location's summary goes through printNameValue straight to the PrintWriter,
		// not through the XMLWriter that writes the other tags.
		if(selectedLocId != null) {
			try{
				lp = station.getPositionById(Integer.parseInt(selectedLocId));

				printNameValue(out, "locationcontext", getLocationSummary(lp));
			} catch (Exception ex) {
				// an unknown or invalid location id is skipped
			}
		}
		if(station.size() > 0) {
			for(int i=0; i<station.size(); i++) {

				lp = station.getPosition(i);

				writer.writeOpenTag("location");
				writer.writeTag("key", null, Integer.toString(lp.getId()));
				writer.writeTag("channel", null, Integer.toString(lp.getChannel()));
				writer.writeTag("speed", null,  Double.toString(lp.getSpeed()));
				writer.writeTag("lane", null, lp.getLane());
				writer.writeTag("dir", null, lp.getDirectionTo());
				writer.writeTag("dirfrom", null, lp.getDirectionFrom());
				writer.writeTag("description", null, lp.getDescription());
				writer.writeTag("summary", null, getLocationSummary(lp));
				writer.writeTag("sitesummary", null, getSiteLocationSummary(station, lp));

				writer.writeCloseTag("location");
			}
		}

		writer.writeCloseTag(TAG_STATION);
		writer.flush();
    }

    /**
     * Shared by the locationcontext tag and by each location's summary and sitesummary tags.
     */
    private String getLocationSummary(LoggingPosition lp) {
    	return "Dir To: " + lp.getDirectionTo() + " Lane: " + lp.getLane() + " Speed: " + lp.getSpeed();
    }

    /**
     * Puts the client ID in brackets, then the region and the road, before the location summary,
     * with single spaces between them.
     */
    private String getSiteLocationSummary(TrafficMonitoringStation site, LoggingPosition lp) {
    	StringBuffer sb = new StringBuffer();
    	sb.append('[');
    	sb.append(site.getClientID());
    	sb.append("] ");
    	sb.append(site.getPrimaryRegionName());
    	sb.append(" ");
    	sb.append(site.getRoad());
    	sb.append(" ");
    	sb.append(getLocationSummary(lp));
    	return sb.toString();
    }

	/**
	 * A non-null throwable is turned by the shared exception handler into heading, details and
	 * advice elements, and the writer is flushed either way.
	 */
	protected void printError(PrintWriter out, Throwable ex, User user) throws Exception {
		if (ex != null) {
			WebMessageInfo result = WimnetWebHelper.getExceptionHandler().interpret(ex, user);

			out.println("<error>");
			printNameValue(out, "heading", result.getHeader());
			printNameValue(out, "details", result.getDetails());
			printNameValue(out, "advice", result.getMessage());
			out.println("</error>");
		}
		out.flush();
	}

	/**
	 * Start time, release and build come from the running service, and serviceversion is this
	 * object's VERSION field.
	 */
	protected void printServiceInfo(PrintWriter out) throws Exception {
		out.println("<apiservice>");
		printNameValue(out, "starttime", TimeUtils.formatDateTime(new Date(WimnetWebHelper.getWimnetService().getInitTime())));
		printNameValue(out, "release", WimnetWebHelper.getWimnetService().getVersion());
		printNameValue(out, "build", Integer.toString(WimnetWebHelper.getWimnetService().getBuild()));
		printNameValue(out, "serviceversion", VERSION);
		out.println("</apiservice>");
		out.flush();
	}

	protected void printNameValue(PrintWriter out, String name, int value) throws Exception {
		printNameValue(out, name, Integer.toString(value));
	}

	/**
	 * Null becomes an empty element. The name is written unescaped and the value escaped, e.g. a<b
	 * becomes a&lt;b.
	 */
	protected void printNameValue(PrintWriter out, String name, String value) throws Exception {
	    if(value==null) value = "";
		out.print('<'); out.print(name); out.print('>');
		out.print(escapeXml(value));
		out.print("</"); out.print(name); out.println('>');
		out.flush();
	}

	/**
	 * Replaces the five XML special characters with entity references and copies every other
	 * character unchanged.
	 */
	private static String escapeXml(String value) {
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&apos;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

}
