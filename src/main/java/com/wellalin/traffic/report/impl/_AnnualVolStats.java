/*
 * Builds an annual volume statistics report from the parent annual publication report, using the
 * parent's single-year results with both optional flags defaulting to true.
 */
package com.wellalin.traffic.report.impl;

import com.wellalin.traffic.report.ReportInfo;
import com.wellalin.traffic.report.ReportRequest;
import com.wellalin.traffic.report.ReportResult;

public class _AnnualVolStats extends _AnnualRoadUsePub {

	public ReportInfo getInfo() {
		ReportInfo result = new ReportInfo("annualvolstats", 
				"1", 
				ReportInfo.ReportParam.createArray("getmonths", "_yearfrom"),
				false,
				false,
				true,
				true,
				false,
				true,
				false,
				false,
				false,
				false,
				false,
				false,
				true,
				246,
				247
		);
		return result;
	}

	@Override
	protected ReportResult doReportSingle(ReportRequest req, int site) throws Exception {
		// The site and year come from the request, not from the int argument. "normalstatus" and
		// "getmonths" both default to true when they are absent.
		return super.getSingleYearResults(req.getSite(), req.getYear(), req.getParameter("normalstatus", true), req.getParameter("getmonths", true));
	}

	@Override
	protected String[] getProperties(ReportRequest req) {
		return super.getProperties(req);
	}

}
