/*
 * Assigns truck factors into a named factor table for a given year through the shared annual
 * statistics computer, and answers "ok".
 */
package com.wellalin.traffic.actions;

import bias.app.Application;
import bias.jsp.BIASServletRequestWrapper;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.adt.AnnualStationStatisticsComputer;

public class _AssignTruckFactorsToAllStations extends WIMNetAction {

	@Override
	public String doProcess(Application application, BIASServletRequestWrapper request, WimnetProgressMeter meter) throws Exception {

		AnnualStationStatisticsComputer computer = super.getWimnetService().getAnnualStationStatisticsComputer();
		// year defaults to 0 when absent. The whole request is passed along as well as the two
		// values read from it.
		computer.assignTruckFactorsToTable(
				request.getParameter("year", 0), 
				request.getParameter("factortable"), 
				request, meter);
		
		return "ok";
	}

}
