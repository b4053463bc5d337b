/*
 * Removes the stored result whose id is given in "_id" from the requesting user's study folder and
 * returns "ok".
 */
package com.wellalin.traffic.actions;

import bias.app.Application;
import bias.jsp.BIASServletRequestWrapper;

import com.wellalin.traffic.WimnetProgressMeter;

public class _DeleteStudyFolderReport extends WIMNetAction {
	/**
	 * do process
	 */
	public String doProcess(Application app, BIASServletRequestWrapper request, WimnetProgressMeter meter) throws Exception {
		getWimnetService().getStudyFolder(request.getUser()).removeResult(request.assertInt("_id"));
		return "ok";
	}
}
