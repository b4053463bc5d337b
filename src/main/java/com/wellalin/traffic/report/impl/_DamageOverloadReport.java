package com.wellalin.traffic.report.impl;

import com.wellalin.traffic.filters.EnforcementFilter;
import com.wellalin.traffic.filters.StandardAxle;
import com.wellalin.traffic.report.Report;
import com.wellalin.traffic.report.ReportInfo;
import com.wellalin.traffic.report.ReportRequest;
import com.wellalin.traffic.report.ReportResult;

/**
 * Reports damage against overload for vehicles in a class range. It reads the time increment and
 * class bounds, fetches the site's default enforcement filter, and streams the requested
 * locations' vehicles into a _DamageOverloadResultBridge. The bridge uses the request's vehicle
 * classifier and a StandardAxle filter for ESA. A single location is handled as a one-element
 * combined run.
 */
public class _DamageOverloadReport extends Report {

	@Override
	public ReportInfo getInfo() {
		
		ReportInfo result = new ReportInfo("damageoverload", "1",
				ReportInfo.ReportParam.createArray("timeinc", "vehclasslow", "vehclasshigh"),
				false, false, true, false, true, true, true, true, true, false, false, true, true,
						944, 945);
		
		return result;
	}

	@Override
	protected ReportResult doReportSingle(ReportRequest request, int locid)
			throws Exception {
		int[] locids = new int[1];
		locids[0] = locid;
		
		return this.doReportCombined(request, locids);
	}

	@Override
	protected ReportResult doReportCombined(ReportRequest request, int[] locids)
			throws Exception {
		int timeinc = request.assertInt("timeinc");
		int vehclass_min = request.assertInt("vehclasslow");
		int vehclass_max = request.assertInt("vehclasshigh");
		
		// The default enforcement filter for the site decides which vehicles count as overloaded
		// in the bridge.
		EnforcementFilter llc = super.getService().getUDVCQuery().getDefaultEnforcementFilter(request.getSite());
		
		_DamageOverloadResultBridge result = new _DamageOverloadResultBridge(
				timeinc, 0.0, vehclass_min, vehclass_max, request.getVehicleClassifier(), new StandardAxle(), llc);
				
		super.getVehiclesFromLocations(request, locids, result, Integer.MAX_VALUE, true);
		
		return result.getResult();
	}


}
