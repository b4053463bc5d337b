/*
 * Turns the data loader's schedule on or off from a single request flag. The action reports itself
 * as silent.
 */
package com.wellalin.traffic.actions;

import bias.app.Application;
import bias.jsp.BIASServletRequestWrapper;

import com.wellalin.traffic.WimnetProgressMeter;

public class _ToggleSchedule extends WIMNetAction {

	@Override
	public String doProcess(Application app, BIASServletRequestWrapper request, WimnetProgressMeter m) throws Exception {

		// When the schedulestatus parameter is absent, it defaults to true and the schedule is
		// switched on.
		boolean requestedStatus = request.getParameter("schedulestatus", true); 
		if (requestedStatus)
			getWimnetService().getDataloader().updateSchedule(true);
		else
			getWimnetService().getDataloader().updateSchedule(false);

		return "ok";
	}
	
	@Override
	public boolean isSilent() {
		return true;
	}

}
