/*
 * Clears the reporter cache for the user named in "_username". The constructor sets this action's
 * id to "delete_usercache".
 */
package com.wellalin.traffic.actions;

import bias.app.Application;
import bias.jsp.BIASServletRequestWrapper;

import com.wellalin.traffic.WimnetProgressMeter;

public class _DeleteUserCache extends WIMNetAction {

	/**
	 * Constructor
	 */
	public _DeleteUserCache() {
		super.setActionId("delete_usercache");
	}
	
	/**
	 * do process
	 */
	public String doProcess(Application app, BIASServletRequestWrapper request, WimnetProgressMeter meter) throws Exception {
		getWimnetService().getReporter().getCache().delete(request.assertString("_username"), -1L);
		return "ok";
	}
	
}
