/*
 * Reuses the class-mix processing of _ClassMixReport unchanged and registers it under its own
 * report name and info.
 */
package com.wellalin.traffic.report.impl;

import com.wellalin.traffic.report.ReportInfo;

public class _ClassMixSplitReport extends _ClassMixReport {
  
	public ReportInfo getInfo() {
		ReportInfo result = new ReportInfo("classmixsplit", "1",
						 false,
						 true,
						 false,
						 false,
						 true,  
						 true,  
						 true,
						 true,
						 469, 470
		);
		return result;
	}
}
