/*
 * Reuses the parent road-use publication retrieval under the name carbonemissions, asking only for
 * aadt, aadtt and tonnescdx.
 */
package com.wellalin.traffic.report.impl;

import com.wellalin.traffic.report.ReportInfo;
import com.wellalin.traffic.report.ReportRequest;

public class _AnnualCarbonEmissionStats extends _AnnualRoadUsePub {
	
	public ReportInfo getInfo() {
		ReportInfo result = new ReportInfo("carbonemissions", "1", false, false, true, 
				false, true, false, false, false, 1178, 1179);
		return result;
	}
	
	/**
	 * This fixed list replaces the parent's choice by dayofweek, so that parameter has no effect
	 * here.
	 */
	protected String[] getProperties(ReportRequest request) {
		return new String[] {"aadt", "aadtt", "tonnescdx"};
	}
}
