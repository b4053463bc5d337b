/*
 * Deletes a time filter group by name, writing a log entry before the deletion.
 */
package com.wellalin.traffic.actions;

import bias.app.Application;
import bias.jsp.BIASServletRequestWrapper;
import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;

public class _TimeFilterDelete extends WIMNetAction
{
	public String doProcess(Application app, BIASServletRequestWrapper req, WimnetProgressMeter progressMeter) throws Exception
	{
		this.doProcessByName(req.getUser(), req.assertString("name"));
		return "ok";
	}

	public void doProcessByName(User user, String name) throws Exception
	{
		// Logging comes first, so the attempt is recorded even if deleteGroup then fails.
		super.log(user, "deletetimefilter", name);
		this.getWimnetService().getPs().getPsTimeFilters().deleteGroup(user, name);
	}
}
