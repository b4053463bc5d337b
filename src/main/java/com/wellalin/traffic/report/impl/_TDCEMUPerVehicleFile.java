/*
 * Report subclass whose getInfo and doReportCombined both return null, so it supplies no report
 * description and produces no result.
 */
package com.wellalin.traffic.report.impl;

import com.wellalin.traffic.report.Report;
import com.wellalin.traffic.report.ReportInfo;
import com.wellalin.traffic.report.ReportRequest;
import com.wellalin.traffic.report.ReportResult;

public class _TDCEMUPerVehicleFile extends Report {

	@Override
	public ReportInfo getInfo() {
		return null;
	}

	@Override
	protected ReportResult doReportCombined(ReportRequest request, int[] locids)
			throws Exception {
		return null;
	}

}
