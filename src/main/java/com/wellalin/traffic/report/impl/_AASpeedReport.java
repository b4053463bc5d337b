/*
 * Registers the speed-estimate report and, for each position, runs a _AASpeedReportResultFilter
 * over that position's tallies to produce hourly average speeds by month for weekdays and
 * weekends.
 */
package com.wellalin.traffic.report.impl;

import com.wellalin.traffic.report.Report;
import com.wellalin.traffic.report.ReportInfo;
import com.wellalin.traffic.report.ReportRequest;
import com.wellalin.traffic.report.ReportResult;
import com.wellalin.traffic.report.util.AASpeedReportResult;

//hourly average speeds per month, split into weekdays and weekends
public class _AASpeedReport extends Report {

	@Override
	public ReportInfo getInfo() {
		
		ReportInfo result = new ReportInfo(
				"speedestimates", "1"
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
		AASpeedReportResult result = new AASpeedReportResult();
		for (int i=0; i < locids.length; i++) {
			// Combined requests run each location separately and add each single result to one
			// combined result, in the order the ids are given.
			result.add(doReportSingle(request, locids[i]));
		}
		return result;
	}

	@Override
	protected ReportResult doReportSingle(ReportRequest request, int locid) throws Exception {
		_AASpeedReportResultFilter result = new _AASpeedReportResultFilter();
		super.getTalliesFromLocation(request, locid, result, true, true);
		return result.getResult();
	}

}
