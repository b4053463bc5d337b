/*
 * Produces the gaps report for one location or several locations combined. Tallies are passed
 * through a _GapsDurationReportResultBridge, and the report returns the map of gaps the bridge
 * collected.
 */
package com.wellalin.traffic.report.impl;

import com.wellalin.traffic.report.Report;
import com.wellalin.traffic.report.ReportInfo;
import com.wellalin.traffic.report.ReportRequest;
import com.wellalin.traffic.report.ReportResult;

public class _GapsDurationReport extends Report {
	
	
	@Override
	public ReportInfo getInfo() {
		ReportInfo result = new ReportInfo ("gaps", "2", false, true, false,
				true, true, true, true, false,64,65);
		return result;
	}

	@Override
		public ReportResult doReportSingle(ReportRequest request, int locid)
				throws Exception {
		_GapsDurationReportResultBridge result = new _GapsDurationReportResultBridge();
		super.getTalliesFromLocation(request,locid,result,false,true);
		return result.getResult();
	}


	@Override
	protected ReportResult doReportCombined(ReportRequest request, int[] locids) throws Exception {
		_GapsDurationReportResultBridge result = new _GapsDurationReportResultBridge();
		// Tallies from all locations go through one bridge with a single previous tally, so gaps
		// are measured across the combined stream rather than per location.
		super.getTalliesFromLocations(request,locids,result,false,true);
		
		return result.getResult();
	}

}
