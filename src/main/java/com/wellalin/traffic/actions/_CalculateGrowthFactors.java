/*
 * Starts a growth factor calculation up to a required target year through the shared annual
 * statistics computer. Optional request settings fill in the rest, and the action answers "ok".
 */
package com.wellalin.traffic.actions;

import bias.app.Application;
import bias.jsp.BIASServletRequestWrapper;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.adt.AnnualStationStatisticsComputer;
import com.wellalin.traffic.common.StationGroupCategory;

public class _CalculateGrowthFactors extends WIMNetAction {

	@Override
	public String doProcess(Application app, BIASServletRequestWrapper request, WimnetProgressMeter meter) throws Exception {
		
		AnnualStationStatisticsComputer computer = super.getWimnetService().getAnnualStationStatisticsComputer();
		// The defaults are 20 years, property aadt, method and actualorany true, maxgrowth 0.0 and
		// no site group. groupcat, which defaults to regn's id, goes through valueOf, which needs
		// an exact constant name and throws IllegalArgumentException otherwise. All request
		// parameters are also passed along as properties.
		computer.calculateGrowthFactors(
				request.assertInt("_yearto"), request.getParameter("years", 20), request.getParameter("property", "aadt"), 
				request.getParameter("method", true), request.getParameter("actualorany", true),
				request.getParameter("maxgrowth", 0.0), 
				request.getParameter("_sitegroup", null), 
				StationGroupCategory.valueOf(request.getParameter("groupcat", StationGroupCategory.regn.getId())), 
				request.getParameter("_description"), 
				request.paramsToProps(), meter);
		
		return "ok";
	}

}
