/*
 * Registers the monthly quality overview report as "qualityoverviewm". For any station group,
 * doReportGroup returns a new QualityOverviewMonthlyReportResult without reading the request or
 * the group name.
 */
package com.wellalin.traffic.report.impl;

import com.wellalin.traffic.report.Report;
import com.wellalin.traffic.report.ReportInfo;
import com.wellalin.traffic.report.ReportRequest;
import com.wellalin.traffic.report.ReportResult;
import com.wellalin.traffic.report.util.QualityOverviewMonthlyReportResult;

public class _QualityOverviewMonth extends Report {
	public _QualityOverviewMonth(){
	}

	@Override
	public ReportInfo getInfo() {
		return new ReportInfo("qualityoverviewm", "1", false, false, true, false,
				true, false, false, false, 2250, 2250);
	}

	@Override
	protected ReportResult doReportGroup(ReportRequest request, String stationGroup) throws Exception {
		QualityOverviewMonthlyReportResult result = new QualityOverviewMonthlyReportResult();
		return result;
	}
}
