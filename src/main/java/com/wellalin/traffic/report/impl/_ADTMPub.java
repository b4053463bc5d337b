/*
 * A _AnnualRoadUsePub variant whose getMonths answers true for every request and whose info also
 * sets the standard day-of-week parameter as required.
 */
package com.wellalin.traffic.report.impl;

import com.wellalin.traffic.report.ReportInfo;
import com.wellalin.traffic.report.ReportRequest;

public class _ADTMPub extends _AnnualRoadUsePub {

	public _ADTMPub()  {
		super();
	}

	@Override
	public ReportInfo getInfo()  {
		ReportInfo result = ReportInfo.createForPubs("adtmpub", "1", 
				true //does need position ID
				,hasAus()
				,true
				,true, //needsDayOfWeek
				376
				,377
				);
		result.getStandardParameters().needsDayOfWeek = true;
		return result;
	}

	@Override
	protected boolean getMonths(ReportRequest request)  {
		return true;
	}
}
