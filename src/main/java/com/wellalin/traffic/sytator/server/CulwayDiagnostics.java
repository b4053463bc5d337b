/*
 * Produces a per-day diagnostics XML report for one location of a station. print resolves the site
 * and date range from the request, picks the first position and hands off to getOneStation. That
 * method runs the qaculwaydiag report, checks its result type and passes it through the daily
 * performance quality analyzer. It then writes one culwaydailydiagnostics element per analysed day
 * inside a reportresult element.
 */
package com.wellalin.traffic.sytator.server;

import bias.jsp.BIASServletRequestWrapper;
import bias.security.User;

import com.wellalin.traffic.ThrowWimnetException;
import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.LocationContext;
import com.wellalin.traffic.common.Stream;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.report.ReportRequest;
import com.wellalin.traffic.report.ReportResult;
import com.wellalin.traffic.report.util.DailyPerformanceQualityAnalysis;
import com.wellalin.traffic.report.util.DailyPerformanceQualityAnalyzer;
import com.wellalin.traffic.report.util.DailyPerformanceReportResult;
import com.ixnovia.io.XMLWriter;

import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

public class CulwayDiagnostics extends SytaTorReport {

	public void print(PrintWriter pw, BIASServletRequestWrapper request, User user, WimnetProgressMeter meter) throws Exception {
		XMLWriter out = new XMLWriter(pw);
		// Dates are parsed with the fixed DATE_FORMAT here, so a dateformat parameter is not
		// consulted.
		LocationContext context = super.getContext(request, SytaTorReport.DATE_FORMAT);
		// Only the logging position at index 0 of the station is reported.
		int locid = context.getSite().getPosition(0).getId();
		// targetvehicle is 2 when the request does not give one.
		getOneStation(out, user, context.getSite(), locid, context.getFromTime(), context.getToTime(), request.getParameter("targetvehicle", 2), meter);
	}

	public void getOneStation(XMLWriter out, User user, TrafficMonitoringStation site, int locid, long dateFrom, long dateTo, int targetVehicle, WimnetProgressMeter meter) throws Exception {

		ReportRequest req = ReportRequest.createSiteStream("qaculwaydiag", user, site, Integer.toString(locid), Stream.STREAM_TYPE.LOCATION, false, dateFrom, dateTo, null, null, 0, null, true, null, null);

		// Both values are set as strings in the request's argument properties.
		req.getArgs().setProperty("targetvehicle", Integer.toString(targetVehicle));
		req.getArgs().setProperty("daybinwidth", "1");

		ReportResult rres = WimnetWebHelper.getWimnetService().getReporter().report(req, 10000000L, meter).getFirstResultData();

		// A failed report rethrows its stored exception before any XML is written.
		if (rres.hasError()) {
		  	throw rres.getException();
		}
		// Any other result type goes to reportResultError with the location ID and the result's
		// text.
		if (!(rres instanceof DailyPerformanceReportResult)) {
			ThrowWimnetException.reportResultError(locid, rres.toString());
		}

		DailyPerformanceReportResult reportresult = (DailyPerformanceReportResult)rres;

		DailyPerformanceQualityAnalyzer culwayQA = new DailyPerformanceQualityAnalyzer(site.getFileFormatReader(), WimnetWebHelper.getWimnetService().getFileReaders());
		DailyPerformanceQualityAnalysis[] overallQa = culwayQA.analyze(reportresult);

		Properties p = new Properties();
		p.setProperty("id", "culwayindividuallocationdiagnostics");
		out.writeOpenTag("reportresult", p);
		// print out the overallQa data values
		for(int i=reportresult.size()-1; i>-1; i--) {
			// The loop runs from the last index down to zero, so elements appear in reverse of the
			// analysis order. Its bound comes from the report result's size and is used to index
			// the analysis array.
			DailyPerformanceQualityAnalysis qa = overallQa[i];
			printResultXML(out, qa, site.getClientID());
		}

		out.writeCloseTag("reportresult");
		out.flush();
	}

	private void printResultXML(XMLWriter out, DailyPerformanceQualityAnalysis qa, String stationid) {
		// Each element records the station's client ID and the analysis day formatted with
		// DATE_FORMAT. The other tags hold a vendor value read by numeric index, the steer mass,
		// the vehicle count, or a constant 0L.
		Date d = TimeUtils.newCalendar(qa.getTime()).getTime();
		SimpleDateFormat sdf = TimeUtils.simpleDateFormat(SytaTorReport.DATE_FORMAT);
		out.writeOpenTag("culwaydailydiagnostics");
		out.writeTag("clientid", stationid);
		out.writeTag("date", sdf.format(d));
		out.writeTag("a2d", qa.getVendorValue(17));
		out.writeTag("as", qa.getVendorValue(13));
		out.writeTag("avgsteermass", qa.getSteerMass());
		out.writeTag("carf", 0L);
		out.writeTag("ct", 0L);
		out.writeTag("cvcf", 0L);
		out.writeTag("cvwf", 0L);
		out.writeTag("ddls", qa.getVendorValue(18));
		out.writeTag("g40ac", qa.getVendorValue(11));
		out.writeTag("l2ac", qa.getVendorValue(12));
		out.writeTag("lv", 0L);
		out.writeTag("numcstal", 0L);
		out.writeTag("numtlys", 0L);
		out.writeTag("numtlyzero", 0L);
		out.writeTag("numtlyzero66day", 0L);
		out.writeTag("numtlyzero66night", 0L);
		out.writeTag("numvehs", qa.getNumVehs());
		out.writeTag("ps", 0L);
		out.writeTag("qz0", 0L);
		out.writeTag("qz1", 0L);
		out.writeTag("qz2", 0L);
		out.writeTag("qz3", 0L);
		out.writeTag("qzmax0", 0L);
		out.writeTag("qzmax1", 0L);
		out.writeTag("qzmax2", 0L);
		out.writeTag("qzmax3", 0L);
		out.writeTag("qzmin0", 0L);
		out.writeTag("qzmin1", 0L);
		out.writeTag("qzmin2", 0L);
		out.writeTag("qzmin3", 0L);
		out.writeTag("rv", qa.getVendorValue(14));
		out.writeTag("s1s2", qa.getVendorValue(9));
		out.writeTag("s2s1", qa.getVendorValue(10));
		out.writeTag("sf", qa.getVendorValue(15));
		out.writeTag("sl", 0L);
		out.writeTag("st", qa.getVendorValue(16));
		out.writeTag("stor", qa.getVendorValue(20));
		out.writeCloseTag("culwaydailydiagnostics");
		out.flush();
	}

}
