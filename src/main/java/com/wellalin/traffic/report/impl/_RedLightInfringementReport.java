/*
 * Runs a red light infringement report over vehicle data from one or more locations. A single
 * location is wrapped in a one-element array and handled by doReportCombined. That method reads
 * the required time increment and the vehicle class range, streams vehicles from all the locations
 * into an _InfringementResultBridge, and returns the bridge's result.
 */
package com.wellalin.traffic.report.impl;

import com.wellalin.traffic.UnitFormatter;
import com.wellalin.traffic.report.Report;
import com.wellalin.traffic.report.ReportInfo;
import com.wellalin.traffic.report.ReportRequest;
import com.wellalin.traffic.report.ReportResult;

public class _RedLightInfringementReport extends Report {

	@Override
	public ReportInfo getInfo() {
		ReportInfo info = new ReportInfo("redlightinfringe", "1",
				null, false, false, true, false,
				true, true, true, true,
				true, true, true, true, true,
				1322, 1323);
		return info;
	}

	@Override
	public ReportResult doReportSingle(ReportRequest request, int locid) throws Exception {
		int[] locids = new int[1];
		locids[0] = locid;
		return doReportCombined(request, locids);
	}

	@Override
	public ReportResult doReportCombined(ReportRequest request, int[] locids) throws Exception {
		UnitFormatter.create(request.getUser());
		int timeinc = request.assertInt("timeinc");
		int vehclass_min = request.assertInt("vehclasslow");
		int vehclass_max = request.assertInt("vehclasshigh");

		// The bridge receives the time increment and the inclusive range names vehclasslow and
		// vehclasshigh exactly as read from the request; no ordering between the two is checked
		// here.
		_InfringementResultBridge result = new _InfringementResultBridge(timeinc, vehclass_min, vehclass_max);

		super.getVehiclesFromLocations(request, locids, result, Integer.MAX_VALUE, false);
		return result.getResult();
	}



}
