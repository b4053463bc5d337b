/*
 * Declares the travel-time estimate report, which needs day of week and year and processes
 * positions singly; both single and combined requests return a newly constructed
 * SimpleReportResult without reading any tallies.
 */
package com.wellalin.traffic.report.impl;

import com.wellalin.traffic.report.Report;
import com.wellalin.traffic.report.ReportInfo;
import com.wellalin.traffic.report.ReportRequest;
import com.wellalin.traffic.report.ReportResult;
import com.wellalin.traffic.report.util.SimpleReportResult;

public class _AATravelTimeReport extends Report {

	@Override
	public ReportInfo getInfo() {
		
		ReportInfo result = new ReportInfo(
				"traveltimeestimates", "1"
				,false //needsStationsCombined
				,true //canProcessPositionsSingly
				,false //canProcessPositionsCombined
				,false //needsWeekInfo
				,true //needsDayOfWeek
				,false //needsMonths
				,true //needsYear
				,false //needsTimeInfo
				,-1
				,-1
				);
		return result;
	}

	@Override
	protected ReportResult doReportCombined(ReportRequest request, int[] locids) throws Exception {
		return new SimpleReportResult();
	}

	@Override
	protected ReportResult doReportSingle(ReportRequest request, int locid) throws Exception {
		return new SimpleReportResult();
	}

}
