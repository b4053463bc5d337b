/*
 * Registers the annotations report through the settings in getInfo, while producing no data.
 */
package com.wellalin.traffic.report.impl;

import com.wellalin.traffic.report.Report;
import com.wellalin.traffic.report.ReportInfo;
import com.wellalin.traffic.report.ReportRequest;
import com.wellalin.traffic.report.ReportResult;
import com.wellalin.traffic.report.util.SimpleReportResult;

public class _AnnotationsReport extends Report {
	
	public ReportInfo getInfo() {
		ReportInfo result = new ReportInfo("annotations", "1", true, false, false, 
				false, true, true, false, false, 96, 97);
		return result;
	}


	/**
	 * Every entry point, the one without stations too, returns an empty result, whatever the
	 * request or location.
	 */
	protected ReportResult doReport(ReportRequest request) throws Exception {
		return new SimpleReportResult();
	}
	
	
	protected ReportResult doReportSingle(ReportRequest request, int locid) throws Exception {
		return new SimpleReportResult();
	}
	
	
	/**
	 * The combined entry point ignores the location ids in the same way doReportSingle ignores
	 * locid, so each entry point gives back a new SimpleReportResult.
	 */
	protected ReportResult doReportCombined(ReportRequest request, int[] locids) throws Exception {
		return new SimpleReportResult();
	}	
	
}
