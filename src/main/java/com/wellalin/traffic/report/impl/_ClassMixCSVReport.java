package com.wellalin.traffic.report.impl;

import com.wellalin.traffic.report.ReportInfo;

/**
 * Reuses the class mix report with its own id, parameters and flags, and overrides XMLOrCSV to
 * return false.
 */
public class _ClassMixCSVReport extends _ClassMixReport {
	
	@Override
	public boolean XMLOrCSV() {
		// All other behaviour is inherited from the parent class unchanged.
		return false;
	}

	public ReportInfo getInfo(){
		ReportInfo result = new ReportInfo("acfreport", 
				"1.1", 
				ReportInfo.ReportParam.createArray("_locid", "_from", "_to"),
				true,
				false,
				true,
				false,
				true,
				true,
				true,
				true,
				false,
				false,
				false,
				false,
				false,
				72,
				73
		);
		return result;
	}	
}
