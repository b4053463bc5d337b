/*
 * Assigns growth factors to stations for one report key through the shared annual statistics
 * computer, either by region or statewide, and answers "ok".
 */
package com.wellalin.traffic.actions;

import bias.app.Application;
import bias.jsp.BIASServletRequestWrapper;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.adt.AnnualStationStatisticsComputer;

public class _AssignGrowthFactorsToAllStations extends WIMNetAction {

	@Override
	public String doProcess(Application app, BIASServletRequestWrapper request, WimnetProgressMeter meter) throws Exception {
		
		// read params
		String reportKey = request.getParameter("_key");
		String currentFactorTable = request.getParameter("factortable");
		
		AnnualStationStatisticsComputer computer = super.getWimnetService().getAnnualStationStatisticsComputer();

		

		// The flag defaults to true, so a request without regionorstatewide takes the regional
		// path. The factortable value is used only by the statewide branch.
		if (request.getParameter("regionorstatewide", true) == true) {
			computer.assignGrowthFactorsToRegions(reportKey, meter);
		} else {
			computer.assignGrowthFactorsToStatewide(reportKey, currentFactorTable, meter);
		}
		
		return "ok";
	}

}
