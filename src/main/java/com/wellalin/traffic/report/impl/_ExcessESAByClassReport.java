/*
 * Runs the excess ESA report for one or more locations. It prepares the site's default enforcement
 * filter, the request's vehicle classifier and a new StandardAxle, and wraps them in an
 * _ExcessESAByClassBridge. The request's vehicles are streamed through that bridge, and its
 * accumulated result is returned.
 */
package com.wellalin.traffic.report.impl;

import com.wellalin.traffic.filters.EnforcementFilter;
import com.wellalin.traffic.filters.StandardAxle;
import com.wellalin.traffic.filters.VehicleClassifier;
import com.wellalin.traffic.report.Report;
import com.wellalin.traffic.report.ReportInfo;
import com.wellalin.traffic.report.ReportRequest;
import com.wellalin.traffic.report.ReportResult;

public class _ExcessESAByClassReport extends Report {

	public ReportInfo getInfo() {
		ReportInfo result=new ReportInfo("excessesa", "2", false, true, false, 
				true, true, true, true, true,1001,1002);
		return result;
	}

	/**
	 * Wraps the single location in a one-element array so both entry points share one code path.
	 */
	protected ReportResult doReportSingle(ReportRequest request, int locid)
	throws Exception {		
		int[] locids=new int[1];
		locids[0]=locid;
		return doReportCombined(request, locids);
	}
		
	protected ReportResult doReportCombined(ReportRequest request, int[] locids) throws Exception {
		EnforcementFilter llc=super.getService().getUDVCQuery().getDefaultEnforcementFilter(request.getSite());
		// The filter is initialised for the request's site before the bridge uses it to test
		// vehicles.
		llc.init(request.getSite());
		VehicleClassifier vc=request.getVehicleClassifier();
		StandardAxle damage=new StandardAxle();
		_ExcessESAByClassBridge result=new _ExcessESAByClassBridge(vc, damage, llc);
		// The result is read only after all vehicles from the locations have passed through the
		// bridge.
		super.getVehiclesFromLocations(request, locids, result, -1, true);
		return result.getResult();
	}

}
