/*
 * Answers one web request by writing an XML document with a single wellalin root element. The
 * public print methods first try a login when credentials are given, then resolve the user,
 * falling back to the open-access user. The activity monitor action is answered at once. Any other
 * action gets a progress meter and goes through the private print, which writes the optional
 * stylesheet and the root element, then dispatches to printTest or printResult. The inner
 * QuickReportResources holds a cache, a debug flag and the XML helpers, and is handed to every
 * action, so they share the same state and writers.
 */
package com.wellalin.traffic.actions.download;

import bias.jsp.BIASServletRequestWrapper;
import bias.jsp.WebMessageInfo;
import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.WimnetServiceImpl;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.LoggingPosition;
import com.wellalin.traffic.common.NameDescriptionInterface;
import com.wellalin.traffic.common.Stream;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.TrafficVolumeGroupSet;
import com.wellalin.traffic.sytator.server.GeneralXMLReport;
import com.wellalin.traffic.report.ReportInfo;
import com.wellalin.traffic.report.ReportRequest;
import com.wellalin.traffic.report.impl._AxleGroupLoadDistribution;
import com.wellalin.traffic.report.util.AustralianStandardWIMReportResult;
import com.wellalin.traffic.report.util.IxdalinTable83b;
import com.wellalin.traffic.report.util.HistogramReportResult;
import com.wellalin.traffic.report.util.XMLReportResult;
import com.wellalin.traffic.tagext.ConvertWriter;
import com.ixnovia.apputils.StackTrace;
import com.ixnovia.io.XMLWriter;

import solvedex.servlet.HttpRequestUtils;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.io.PrintWriter;
import java.io.Writer;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

public class XMLServiceDownload
{
	public static final String VERSION = "1.50";

	/**
	 * Request parameter naming the action to run; it is also appended to the stylesheet URL so the
	 * stylesheet knows which action produced the document.
	 */
	public static String PARAM_ACTIONID = "actionid";
	public static String PARAM_STYLESHEET = "stylesheet";
	/**
	 * Read as the progress meter's id and echoed back, escaped, in the reportquery crid element.
	 */
	public String PARAM_CRID = "_crid";
	/**
	 * When this parameter is true the response carries dummy test data instead of a real report.
	 */
	public String PARAM_TEST = "test";

	/**
	 * One instance per download object, shared by every action; its DEBUG flag switches on console
	 * tracing of parameters and timings.
	 */
	private final QuickReportResources qrResources;

	/**
	 * Used by printReportQuery to write _from and _to as year/month/day with slashes.
	 */
	private SimpleDateFormat sdf_default = TimeUtils.simpleDateFormat("yyyy/MM/dd");

	private WimnetServiceImpl service;

	public XMLServiceDownload(WimnetServiceImpl service)
	{
		this.service = service;
		this.qrResources = new QuickReportResources(service);
		
		// DEBUG is only ever switched on here, never off; a failing license lookup is swallowed,
		// so the flag keeps its value and construction still succeeds.
		try
		{
			if (!this.qrResources.DEBUG)
				this.qrResources.DEBUG = service.getLicense().hasTest();
		}
		catch (Exception e)
		{
		}
	}
	
	public String toString()
	{
		return "connapi";
	}

	/**
	 * Compared case-sensitively with equals, while the ids in printResult are matched ignoring
	 * case.
	 */
	private static String ACTIVITYMONITOR = "activitymonitor";

	/**
	 * The login is attempted before dispatch, so a session logged in here is in place when the
	 * request's user is read.
	 */
	public void print(String userName, String password, HttpSession s, Writer out, HttpServletRequest request) throws Exception
	{
		String actionID = request.getParameter(PARAM_ACTIONID);
		assertLogin(actionID, userName, password, s, request);

		print(out, request);
	}

	public void print(Writer out, HttpServletRequest request) throws Exception
	{
		BIASServletRequestWrapper req = WimnetWebHelper.getRequest(request);
		User user = req.getUser();
		// A request without a user is served as the open-access user when the security broker
		// allows it; otherwise user stays null and is passed on as null.
		if (user == null)
		{
			if (service.getSecurityBroker().hasOpenAccessToConnapi())
			{
				user = service.getSecurityBroker().getOpenAccessToConnapiUser();
			}
		}
		String actionID = request.getParameter(PARAM_ACTIONID);

		// The activity monitor gets no progress meter; a null meter is passed to it.
		if (actionID != null && actionID.equals(ACTIVITYMONITOR))
		{
			XMLServiceDownloadAction.activitymonitor.print(req, user, qrResources, ConvertWriter.toPW(out), null);
			return;
		}

		// completed() sits in a finally block, so the meter is closed even when printing throws.
		WimnetProgressMeter meter = service.newProgressMeter(this, user, request.getParameter(PARAM_CRID), -1);
		try
		{
			// false means no XML declaration is written, so the output can be embedded in a larger
			// response.
			print(ConvertWriter.toPW(out), actionID, req, false, request.getParameter(PARAM_STYLESHEET), meter);
		}
		finally
		{
			meter.completed();
		}
	}

	private void assertLogin(String actionID, String userName, String password, HttpSession session, HttpServletRequest request) throws Exception
	{
		// No login is tried when there is no action id, for the bandgroups action, or unless both
		// user name and password are present; such requests rely on an existing session or the
		// open-access user.
		if (actionID == null)
			return;
		if (actionID.equals("bandgroups"))
			return;
		if (userName != null && password != null)
		{
			service.getSecurityBroker().login(userName, password, HttpRequestUtils.getIPAddress(request), session);
		}
	}

	private void print(PrintWriter out, String reportId, BIASServletRequestWrapper request, boolean printXMLDeclaration, String styleSheet,
		WimnetProgressMeter meter)
		throws Exception
	{
		// Kept so that, in debug mode, the elapsed milliseconds can be printed after the root
		// element is closed.
		final long startTime = System.currentTimeMillis();
		if (qrResources.DEBUG)
		{
			System.out.println(startTime + " " + reportId + " '" + request.getParameter("transactionid") + "' " + request.getParameter("_timefilter"));
			System.out.println("--- PARAMS");
			Iterator<Map.Entry<String, String>> it = request.getParameterMap().entrySet().iterator();
			while (it.hasNext())
			{
				Map.Entry<String, String> e = it.next();
				System.out.println(e.getKey() + "=" + e.getValue());
			}
			System.out.println("--- ");
		}

		XMLWriter x = this.qrResources.newXML(out);
		if (printXMLDeclaration)
		{
			x.writeXMLDescriptor("1.0", "UTF-8");
		}

		// For example stylesheet "a.xsl" and action "x" give the processing instruction target
		// "a.xsl?actionid=x".
		if (styleSheet != null)
			x.writeXSL(styleSheet + "?" + PARAM_ACTIONID + "=" + reportId);

		x.writeOpenTag("wellalin");

		// Throwable is caught so that the wellalin root is always closed; the failure is written
		// as an error element inside it, with a stack trace.
		try
		{
			if (request.getParameter(PARAM_TEST, false))
			{
				printTest(out, reportId, meter.getUser());
			}
			else
			{

				printResult(out, reportId, request, meter, qrResources.DEBUG);
			}
		}
		catch (Throwable ex)
		{
			if (this.qrResources.DEBUG)
				System.out.println(ex);

			this.qrResources.printError(out, ex, true, meter.getUser());
		}

		x.writeCloseTag("wellalin");
		x.flush();

		if (this.qrResources.DEBUG)
		{
			System.out.println(startTime + "  " + (System.currentTimeMillis() - startTime));
			System.out.println();
		}
	}

	private void printResult(PrintWriter out, String reportId, BIASServletRequestWrapper request, WimnetProgressMeter meter, boolean debug) throws Exception
	{
		User user = meter.getUser();
		// With no action id the general XML report runs, with a null report id.
		if (reportId == null)
		{
			qrResources.printXMLReport(out, request, null, user, meter);
			return;
		}

		// Enum action ids are tried first, ignoring case, and the first match wins, so they take
		// precedence over widget, pau and feature ids.
		for (XMLServiceDownloadAction info : XMLServiceDownloadAction.values())
		{
			if (reportId.equalsIgnoreCase(info.getId()))
			{
				info.print(request, user, qrResources, out, meter);
				return;
			}
		}

		if (reportId.equalsIgnoreCase("widget"))
		{
			String widgetId = request.getParameter("wid");
			// The meter is renamed after the widget so its progress is tracked under "vcl:" plus
			// the widget id.
			meter.reassignOwner("vcl:" + widgetId);

			service.getDownloadWidget().printHTML(widgetId, request, meter, out);
			return;
		}

		if (reportId.equalsIgnoreCase("pau"))
		{
			// cmd is required and trimmed; a missing cmd fails in assertString and ends up as an
			// error element.
			String command = request.assertString("cmd").trim();// the app to call with params 'p'
			meter.reassignOwner("pau:" + command);

			// PAU runs are kept off the visible progress list.
			meter.setInvisible();
			String params = request.getParameter("p");
			// Missing p becomes an empty string, so execPAU always receives non-null parameters.
			if (params != null)
				params = params.trim();
			else
				params = "";

			execPAU(command, params, user, out);
			return;
		}

		// Last resort: installed features may handle the id; when none does, only a console
		// message is written and the root element stays empty.
		boolean didPrint = service.getFeatures().printXMLServiceDownload(reportId, request, user, out);
		if (!didPrint)
			System.err.println("sytator:error: '" + reportId + "' not found");
	}
	public void printStation(TrafficMonitoringStation station, String selectedLocId, boolean showLRS, TrafficVolumeGroupSet bands, User user, PrintWriter out)
		throws Exception
	{
		this.qrResources.printStation(station, selectedLocId, showLRS, bands, user, out);
	}


	private void printTest(PrintWriter out, String reportId, User user) throws Exception
	{
		// A dummy site-stream request for station 1, stream "1", is built only to feed the
		// header's reportquery block.
		ReportRequest req = ReportRequest.createSiteStream(reportId, user, new TrafficMonitoringStation(1), "1", Stream.STREAM_TYPE.SITE, false, 0L, 0L, null, null, 0,
			null, false,
			null, null);
		// A null id stops before any header, leaving an empty root element.
		if (reportId == null)
			return;

		// The report version goes into the header comment, along with a warning that the data is
		// dummy.
		this.qrResources.printHeader(out, service.getReporter().getReportInfo(reportId), new String[] { "This is dummy data for testing: " + reportId }, req, user);
		if (reportId.equals("austrdspave"))
		{
			// Four fixed axle group distributions are set so the table has content to serialise.
			IxdalinTable83b output = new IxdalinTable83b();
			output.setDistribution(new _AxleGroupLoadDistribution(110));
			output.setDistribution(new _AxleGroupLoadDistribution(121));
			output.setDistribution(new _AxleGroupLoadDistribution(221));
			output.setDistribution(new _AxleGroupLoadDistribution(321));

			output.writeXML(out);
		}
		else if (reportId.equals("auswimreport"))
		{
			XMLReportResult output = new AustralianStandardWIMReportResult();
			output.writeXML(out);
		}
		else if (reportId.equals("classmix"))
		{
			XMLReportResult output = new HistogramReportResult();
			output.writeXML(out);
		}
		else if (reportId.equals("archives"))
		{
		}
		else
		{
			// Ids without dummy data, apart from archives, get a name/value element saying so;
			// archives gets the header only.
			this.qrResources.printNameValue(out, reportId, "No dummy data available for this report");
		}
	}

	private void execPAU(String cmd, String params, User user, PrintWriter out) throws Exception
	{
		boolean showMessage = true;
		// Output is rendered as a div with the message shown.
		service.getPAU().doProcess(cmd, params, "div", showMessage, user, out);
	}

	/**
	 * A non-static inner class, so it reads the outer sdf_default, PARAM_CRID and qrResources.
	 */
	public class QuickReportResources
	{
		public final XMLServiceDownloadCache cache;
		public final WimnetServiceImpl service;
		/**
		 * Formats with exactly three decimals, e.g. 12.5 becomes "12.500".
		 */
		public final DecimalFormat df3 = new DecimalFormat("0.000");

		public boolean DEBUG = false;

		public QuickReportResources(WimnetServiceImpl service)
		{
			this.service = service;
			cache = new XMLServiceDownloadCache(service);
		}

		public XMLWriter newXML(Writer pw)
		{
			// An existing XMLWriter is reused rather than wrapped a second time.
			return pw instanceof XMLWriter ? (XMLWriter) pw : new XMLWriter(pw);
		}

		protected final void printXMLReport(PrintWriter out, BIASServletRequestWrapper request, String reportId, User user, WimnetProgressMeter meter)
			throws Exception
		{
			GeneralXMLReport report = new GeneralXMLReport(service);
			report.printXMLReport(out, request, reportId, user, DEBUG, meter);
		}

		/**
		 * The exception appears as an XML comment; the finally block closes the comment even if
		 * printing the message fails, keeping the document well formed.
		 */
		protected void printException(Exception ex, XMLWriter out)
		{
			out.print("<!-- ");
			try
			{
				out.print(ex.getClass().getName());
				out.print(" ");
				out.print(ex.getMessage());
			}
			finally
			{
				out.println(" -->");
				out.flush();
			}
		}

		private void printHeader(PrintWriter out, ReportInfo info, String[] warnings, ReportRequest reportQuery, User user) throws Exception
		{
			// Short form: the report version becomes the only comment line, service info is
			// printed, and no request is passed, so no crid is written.
			printHeader(out, new String[] { info.getVersion() }, warnings, true, reportQuery, null, user);
		}

		protected void printHeader(PrintWriter out, String comments[], String[] reportWarnings, boolean printServiceInfo, ReportRequest reportQuery,
			BIASServletRequestWrapper biasRequest, User user)
			throws Exception
		{
			try
			{
				// All comment strings share one XML comment block, one per line.
				if (comments != null)
				{
					out.println("<!--");
					for (int i = 0; i < comments.length; i++)
						out.println(comments[i]);
					out.println("-->");
				}

				// The version action is called directly with a null meter to emit service details.
				if (printServiceInfo)
					XMLServiceDownloadAction.version.print(biasRequest, user, this, out, null);

				printReportQuery(out, reportQuery, reportWarnings, biasRequest, user);

			}
			finally
			{
				out.flush();
			}
		}

		private void printReportQuery(PrintWriter out, ReportRequest query, String[] warnings, BIASServletRequestWrapper request, User user) throws Exception
		{
			out.println("    <reportquery>");

			String crid = request != null ? request.getParameter(PARAM_CRID) : null;
			if (crid != null)
				out.println("        <crid>" + crid.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</crid>");

			// Each warning becomes a message with severity 1; an empty array still writes an empty
			// messages element.
			if (warnings != null)
			{
				out.println("<messages>");
				for (int i = 0; i < warnings.length; i++)
				{
					out.println("<message>");
					qrResources.printNameValue(out, "severity", "1");
					qrResources.printNameValue(out, "label", warnings[i]);
					out.println("</message>");
					out.flush();
				}
				out.println("</messages>");
			}

			if (query != null)
			{
				out.println("      <reportparams>");

				if (query.getUserTxnId() != null)
					qrResources.printNameValue(out, "transactionid", query.getUserTxnId());
				qrResources.printNameValue(out, "_locid", query.getStreamId());
				qrResources.printNameValue(out, "_timefilter", query.getTimeFilter());
				// Query times are epoch milliseconds turned into Dates before formatting.
				qrResources.printNameValue(out, "_from", sdf_default.format(new Date(query.getFromTime())));
				qrResources.printNameValue(out, "_to", sdf_default.format(new Date(query.getToTime())));
				out.println("      </reportparams>");

				// The site is written without LRS data or band, highlighting the query's stream.
				printStation(query.getSite(), query.getStreamId(), false, null, user, out);
			}
			out.println("    </reportquery>");
		}

		private void printError(PrintWriter out, Throwable ex, boolean printStackTrace, User user) throws Exception
		{
			// A null throwable writes nothing; otherwise the exception handler turns it into
			// heading, details and advice for this user.
			if (ex == null)
				return;

			WebMessageInfo result = WimnetWebHelper.getExceptionHandler().interpret(ex, user);
			out.println("<error>");

			printNameValue(out, "heading", result.getHeader());
			printNameValue(out, "details", result.getDetails());
			printNameValue(out, "advice", result.getMessage());

			if (printStackTrace)
			{
				out.println("<stacktrace>");
				out.println(StackTrace.toString(ex));
				out.println("</stacktrace>");
			}

			out.println("</error>");
			out.flush();
		}

		protected void printNameValue(PrintWriter out, String name, long value) throws Exception
		{
			printNameValue(out, name, Long.toString(value));
		}

		protected void printNameValue(PrintWriter out, String name, double value) throws Exception
		{
			printNameValue(out, name, Double.toString(value));
		}

		protected void printNameValue(PrintWriter out, String name, String value) throws Exception
		{
			// A null value gives an empty element; name "lane" with value "2" writes
			// <lane>2</lane> on its own line, flushed at once.
			if (value == null)
				value = "";
			out.print('<');
			out.print(name);
			out.print('>');
			out.print(value);
			out.print("</");
			out.print(name);
			out.println('>');
			out.flush();
		}

		protected void printNameValue(StringBuilder sb, NameDescriptionInterface param)
		{
			sb.append("<param desc=\"");
			// A null description gives an empty desc attribute; the id is the element text.
			if (param.getDescription() != null)
				sb.append(param.getDescription());
			sb.append("\">");
			sb.append(param.getId());
			sb.append("</param>");
		}

		private String getLocationSummary(LoggingPosition lp)
		{
			// Built from the direction the position points to, its lane and its speed.
			return "Dir To: " + lp.getDirectionTo() + " Lane: " + lp.getLane()
					+ " Speed: " + lp.getSpeed();
		}

		private String getSiteLocationSummary(TrafficMonitoringStation site, LoggingPosition lp)
		{
			// Yields "[" + client id + "] " + region + " " + road + " " + the location summary.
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

		public void printStation(TrafficMonitoringStation station, String selectedLocId, boolean showLRS, TrafficVolumeGroupSet bands, User user, PrintWriter out)
			throws Exception
		{
			final String TAG_STATION = "site";

			// A null station writes nothing, not even an empty site element.
			if (station == null)
				return;

			XMLWriter writer = null;
			if (out instanceof XMLWriter)
				writer = (XMLWriter) out;
			else
				writer = new XMLWriter(out);

			final int[] destDir = station.getLoggingPositions().destinationDirections();
			StringBuffer dirSummary = new StringBuffer();

			// Destination directions are joined with commas, e.g. {1, 3} gives "1,3".
			for (int i = 0; i < destDir.length; i++)
			{
				if (i > 0)
					dirSummary.append(',');
				dirSummary.append(destDir[i]);
			}

			writer.writeOpenTag(TAG_STATION);
			writer.writeTag("key", null, Integer.toString(station.getId()));
			writer.writeTag("ownersiteid", null, station.getClientID());
			writer.writeTag(TrafficMonitoringStation.TAG_TMGID, null, station.getTMGID());

			// Index 0 is latitude and index 1 is longitude.
			double latlng[] = station.getLatLng();
			writer.writeTag("latitude", null, Double.toString(latlng[0]));
			writer.writeTag("longitude", null, Double.toString(latlng[1]));

			writer.writeTag("roadclass", null, station.getRoadClass());
			writer.writeTag("city", null, station.getCity());
			writer.writeTag("region", null, station.getPrimaryRegionName());

			// LRS id and the DFO figures appear only on request; DFO values use three decimals.
			if (showLRS)
			{
				writer.writeTag(TrafficMonitoringStation.TAG_LRSID, null, station.getLRSId());
				writer.writeTag(TrafficMonitoringStation.TAG_LRSDFO, null, qrResources.df3.format(station.getLRSDFO()));
				writer.writeTag("dfostart", null, qrResources.df3.format(station.getLRS_SegmentDFOStart()));
				writer.writeTag("dfoend", null, qrResources.df3.format(station.getLRS_SegmentDFOEnd()));
			}

			writer.writeTag("road", null, station.getRoad());
			// Route numbers 0 to 3 fill the primary and three alternate route tags.
			writer.writeTag("roadno", null, station.getRoutes().getRouteNumber(0));
			writer.writeTag(TrafficMonitoringStation.TAG_ROUTEALT1, null, station.getRoutes().getRouteNumber(1));
			writer.writeTag("ref_roadno2", null, station.getRoutes().getRouteNumber(2));
			writer.writeTag("ref_roadno3", null, station.getRoutes().getRouteNumber(3));
			writer.writeTag("description", null, station.getDescription());
			writer.writeTag("comment", null, station.getCommentForGroupEntry());

			if (bands != null)
			{
				// A band is written only when a band set is supplied; the set computes it from the
				// station.
				int bandId = bands.calculateBand(station);
				writer.writeTag("band", null, Integer.toString(bandId));
			}

			writer.writeTag("destinations", null, dirSummary.toString());

			writer.writeTag("devtype", station.getMethodOfTrafficVolumeCounting());

			// add detail about highlighted location
			LoggingPosition lp = null;
			if (selectedLocId != null)
			{
				// A non-numeric id or failed lookup is written as an XML comment instead of
				// aborting the station output.
				try
				{
					lp = station.getPositionById(Integer.parseInt(selectedLocId));
					qrResources.printNameValue(out, "locationcontext", getLocationSummary(lp));
				}
				catch (Exception ex)
				{
					qrResources.printException(ex, writer);
				}
			}


			// Every logging position becomes a location element, whether or not it was the
			// selected one.
			for (int i = 0; i < station.size(); i++)
			{
				lp = station.getPosition(i);

				writer.writeOpenTag("location");
				writer.writeTag("key", null, Integer.toString(lp.getId()));

				writer.writeTag("channel", null, Integer.toString(lp.getChannel()));
				writer.writeTag("speed", null, Double.toString(lp.getSpeed()));
				writer.writeTag("lane", null, lp.getLane());
				writer.writeTag("dir", null, lp.getDirectionTo());
				writer.writeTag("dirfrom", null, lp.getDirectionFrom());
				writer.writeTag("description", null, lp.getDescription());
				writer.writeTag("summary", null, getLocationSummary(lp));
				writer.writeTag("sitesummary", null, getSiteLocationSummary(station, lp));

				writer.writeCloseTag("location");
			}

			writer.writeCloseTag(TAG_STATION);
			writer.flush();
		}
	}
}
