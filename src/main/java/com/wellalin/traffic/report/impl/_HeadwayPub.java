/*
 * A publication report that inherits all of its work from _AnnualRoadUsePub and differs only in
 * the report info it declares.
 */
package com.wellalin.traffic.report.impl;

import com.wellalin.traffic.report.ReportInfo;
import com.wellalin.traffic.report.ReportRequest;

public class _HeadwayPub extends _AnnualRoadUsePub {
	
	@Override
	public ReportInfo getInfo() {
		return ReportInfo.createForPubs("headwaypub", "1", true, false, false,true,252,253); 
	}

	
	/**
	 * Uses the parent's property list unchanged.
	 */
	@Override
	protected String[] getProperties(ReportRequest request) {
		return super.getProperties(request);
	}

}
