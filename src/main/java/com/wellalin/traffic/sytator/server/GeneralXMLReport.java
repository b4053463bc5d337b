/*
 * Serves a named XML report for a request. The location context is parsed first. If that fails but
 * a transaction ID is present, the stored report for that transaction is written instead, and
 * otherwise the parse error is rethrown. With a context, the report runs for a single location or
 * for the whole site, and a header followed by the result's XML is written out.
 */
package com.wellalin.traffic.sytator.server;

import bias.jsp.BIASServletRequestWrapper;
import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.WimnetServiceImpl;
import com.wellalin.traffic.common.LocationContext;
import com.wellalin.traffic.report.ReportResult;
import com.wellalin.traffic.report.Reporter;
import com.wellalin.traffic.report.cache.ReportCacheItem;
import com.wellalin.traffic.report.util.XMLReportResult;

import java.io.PrintWriter;
import java.util.Properties;

public class GeneralXMLReport extends SytaTorReport {

	private final Reporter reporter;

	public GeneralXMLReport(WimnetServiceImpl svc) {
		reporter = svc.getReporter();
	}

	public void printXMLReport(PrintWriter out, BIASServletRequestWrapper request, String reportId, User user, boolean debug, WimnetProgressMeter meter) throws Exception {
		Exception paramNotFound = null;
    	LocationContext lc = null;
		try {
			lc = getContext(request, request.getParameter(PARAM_DATEFORMAT, DATE_FORMAT));
		} catch (Exception ex) {

			// The parse error is kept so it can be rethrown once the transaction fallback does not
			// apply.
			paramNotFound = ex;
			if (debug) {
				System.out.println(ex);
			}

			String userTxnId = request.getParameter(PARAM_USERTXNID);
			if (userTxnId != null) {
				ReportResult reportresult = reporter.getReportFromUserTxn(userTxnId, debug).getFirstResultData();
				XMLReportResult xml = (XMLReportResult)reportresult;
				// This path writes no comment block in the header, because the comments array is
				// null.
				printHeader(out, (String[])null, null, reportresult.getRequest(), user);
				xml.writeXML(out);
				return;
			}
		}
    	if(lc == null && paramNotFound != null) {
    		throw paramNotFound;
    	}

    	Properties props = new Properties();

    	if (lc.hasSelectedTimeFilter()) {
    		props.setProperty("_timefilter", lc.getTimeFilter());
    	}
    	// Parameters are copied after the time filter, so a request parameter with the same key
    	// replaces it.
    	props.putAll(request.getParameterMap());

    	ReportCacheItem cache = null;

    	if (lc.singleLocationSelected()) {
			// A single selected location is reported alone, and otherwise the whole site is
			// reported.
			cache = reporter.reportFromLocation(user, reportId, lc.getLocId(), lc.getFromTime(), lc.getToTime(),
					props, request.getParameter(PARAM_USERTXNID), false, meter);
    	}
    	else {
			cache = reporter.reportFromSite(user, reportId, lc.getSite(), lc.getFromTime(), lc.getToTime(),
					props, request.getParameter(PARAM_USERTXNID), true, meter);
    	}
    	ReportResult reportresult = cache.getFirstResultData();

		// Report errors are rethrown before any header is written.
		if (reportresult.hasError()) {
		  	throw reportresult.getException();
		}

		XMLReportResult output = (XMLReportResult) reportresult;
		printHeader(out, reporter.getReportInfo(reportId), null, reportresult.getRequest(), user);
		output.writeXML(out);
	}
}
