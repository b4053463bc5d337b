/*
 * Registers the "sndpersum" report. doReportGroup computes the request span in hours and returns a
 * DoubleReportResult holding the constant 9999, whatever the group or span.
 */
package com.wellalin.traffic.report.impl;

import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.report.Report;
import com.wellalin.traffic.report.ReportInfo;
import com.wellalin.traffic.report.ReportRequest;
import com.wellalin.traffic.report.ReportResult;
import com.wellalin.traffic.report.util.DoubleReportResult;

public class _SiteDataPerformanceReport extends Report {

	@Override
	public ReportInfo getInfo() {
		ReportInfo result = new ReportInfo("sndpersum", "1", false, false, true, false, true, true, false, false, 94, 95);
		return result;
	}

	@Override
	protected ReportResult doReportGroup(ReportRequest request, String groupid) throws Exception {
		double hours = (request.getToTime() - request.getFromTime()) / TimeUtils.MSEC_IN_HOUR;

		return new DoubleReportResult(9999d);
	}
}
