/*
 * Builds a per-class summary for one or more locations by feeding tallies and then individual
 * vehicles from those locations into one summary bridge, which returns the accumulated result.
 */
package com.wellalin.traffic.report.impl;

import com.wellalin.traffic.report.Report;
import com.wellalin.traffic.report.ReportInfo;
import com.wellalin.traffic.report.ReportRequest;
import com.wellalin.traffic.report.ReportResult;

public class _WIMCountSummaryReport extends Report
{

	public _WIMCountSummaryReport()
	{
	}

	public ReportInfo getInfo()
	{
		ReportInfo result=new ReportInfo("wimcountsumm","1",false,true,false,true,true,true,true,true,72,73);
		return result;
	}
	
	/**
	 * Wraps the single location in a one-element array so both entry points share the combined
	 * path.
	 */
	public ReportResult doReportSingle(ReportRequest request,int locid) throws Exception
	{
		int[] locids = new int[1];
		locids[0] = locid;
		return doReportCombined(request, locids);
	}
	
	public ReportResult doReportCombined(ReportRequest request,int[] locids) throws Exception
	{
		_WIMCountSummaryReportBridge result=new _WIMCountSummaryReportBridge(request.getVehicleClassifier().getNumberOfClasses());
		
		// gather data from each location
		super.getTalliesFromLocations(request,locids,result,true,true);
		// The same bridge receives vehicle records after the tallies, so tally counts and vehicle
		// counts and masses accumulate in one result.
		super.getVehiclesFromLocations(request,locids,result,Integer.MAX_VALUE,false);
		return result.getResult();
	}

}
