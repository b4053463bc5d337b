/*
 * Replaces the description of a named time filter group and logs the edit.
 */
package com.wellalin.traffic.actions;

import bias.app.Application;
import bias.jsp.BIASServletRequestWrapper;
import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;

public class _TimeFilterEdit extends WIMNetAction
{
	public _TimeFilterEdit()
	{
	}

    public String doProcess(Application app, BIASServletRequestWrapper r, WimnetProgressMeter progressMeter) throws Exception
    {
    	String name = r.assertString("name");
    	String newDesc = r.assertString("description");

	    doProcess(r.getUser(), name, newDesc);
	    return "ok";
    }

    public void doProcess(User addUser, String name, String newDesc) throws Exception
    {
		// The log entry is written only after editGroup returns, so a failed edit is not logged,
		// unlike deletion, which logs first.
		this.getWimnetService().getPs().getPsTimeFilters().editGroup(addUser, name, newDesc);
		super.log(addUser, "edittimefilter", name);
    }
}
