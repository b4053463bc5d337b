/*
 * Hands seasonal factor assignment for every station to the shared annual statistics computer,
 * passing the calling user, the request's _key value and the progress meter, then answers "ok".
 */
package com.wellalin.traffic.actions;

import bias.app.Application;
import bias.jsp.BIASServletRequestWrapper;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.adt.AnnualStationStatisticsComputer;

public class _AssignSeasonalFactorsToAllStations extends WIMNetAction {

	@Override
	public String doProcess(Application application, BIASServletRequestWrapper request, WimnetProgressMeter meter) throws Exception {

		AnnualStationStatisticsComputer computer = super.getWimnetService().getAnnualStationStatisticsComputer();
		computer.assignAllSeasonalFactors(request.getUser(), request.getParameter("_key"), meter);
		
		return "ok";
	}

}
