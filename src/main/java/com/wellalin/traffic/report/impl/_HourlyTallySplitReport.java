/*
 * Feeds one location's tallies into an HourlyTallySplitResult sized by the number of days between
 * the request's from and to times, and returns that result.
 */
package com.wellalin.traffic.report.impl;

import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.report.Report;
import com.wellalin.traffic.report.ReportInfo;
import com.wellalin.traffic.report.ReportRequest;
import com.wellalin.traffic.report.ReportResult;
import com.wellalin.traffic.report.util.HourlyTallySplitResult;

public class _HourlyTallySplitReport extends Report {
	
	@Override
	public ReportInfo getInfo() {
		ReportInfo result = new ReportInfo("tallygridsplit", "2.1", 																			  
				ReportInfo.ReportParam.createArray("tallyproperty"),
				 false, false, true, false, true,true,true,true, 
				false, false, false, true,true,1787,75);
		return result;
	}

	@Override
	public ReportResult doReportSingle(ReportRequest request, int locid) throws Exception {
		HourlyTallySplitResult result = new HourlyTallySplitResult(TimeUtils.daysDifference(request.getFromTime(),request.getToTime()),25,0.0,1.0);
		// The result is given the request's start time before any tally is fed in.
		result.setFromTime(request.getFromTime());		
		super.getTalliesFromLocation(request, locid, result,false,true);
		return result;
	}
}
