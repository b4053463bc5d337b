package com.wellalin.traffic.actions;

import bias.app.Application;
import bias.jsp.BIASServletRequestWrapper;

import com.wellalin.traffic.WimnetProgressMeter;

/**
 * Updates the session's location context from the request, as SiteHTMLFocusWidget posts it with
 * the station (_siteid) and lane (_locid) the user selects.
 */
public class _UpdateContext extends WIMNetAction {

	@Override
	public String doProcess(Application app, BIASServletRequestWrapper request, WimnetProgressMeter meter) throws Exception {
		// Reads _siteid and _locid from the request into the session's context.
		request.updateTimePlace();
		// The answer is always "ok"; the client uses only the side effect.
		return "ok";
	}
}
