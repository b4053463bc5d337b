/*
 * Builds the standard Culway filter chain for the request's site and appends a by-class damage
 * bridge to its end. The chain is built from the configured tare calculator, mass units and
 * request arguments. Vehicles and then tallies from the requested locations are pushed through the
 * chain. The bridge needs the chain's legal load calculator before any vehicle arrives, so it is
 * handed over right after joining. The bridge's accumulated result is returned.
 */
package com.wellalin.traffic.report.impl;

import com.caldelin.wim.culway.report.StandardCulwayReport;
import com.caldelin.wim.culway.report.StandardVehicleReport;
import com.wellalin.traffic.filters.VehicleFilter;
import com.wellalin.traffic.report.Report;
import com.wellalin.traffic.report.ReportInfo;
import com.wellalin.traffic.report.ReportRequest;
import com.wellalin.traffic.report.ReportResult;

public class _DamageOverloadByClassReport extends Report {

	@Override
	public ReportInfo getInfo() {
		
		ReportInfo result = new ReportInfo("damageoverloadclass", "1",
				ReportInfo.ReportParam.createArray("tonneskn"),
				true, false, true, false, true, true, true, true, false, false, false, true, true,
				944, 945);
		
		return result;
	}

	@Override
	protected ReportResult doReportSingle(ReportRequest request, int locid)
			throws Exception {
		int[] locids = new int[1];
		locids[0] = locid;
		return doReportCombined(request, locids);
	}

	@Override
	protected ReportResult doReportCombined(ReportRequest request, int[] locids)
			throws Exception {
		
		VehicleFilter vf = StandardCulwayReport.createStructure(
				super.getService().getConfiguration().getProgramOptions().getTareCalculatorClass(),			
				request.getSite(), StandardCulwayReport.getMassUnits(request),
				request.getArgs());
		
		
		// attach the result bridge to the end of the filter chain:
		_DamageOverloadByClassResultBridge bridge = new _DamageOverloadByClassResultBridge(0.0);
		// Joining at the end means the bridge only sees records after every earlier filter in the
		// chain has processed them.
		vf.findEnd().join(bridge);
		// kludge to get the legal load calculator:
		StandardVehicleReport svr = (StandardVehicleReport) vf.find(StandardVehicleReport.class.getName());
		bridge.kludgeFindLegalLoadCalculator(svr.getCulwayLegalLoadCalculator());

		// do the vehicles:
		super.getVehiclesFromLocations(request, locids, vf, -1, true);
		
		// do the tallies:
		super.getTalliesFromLocations(request, locids, vf, false, true);
		
		return bridge.getResult();
	}
}
