/*
 * Deletes one volume profile, named by the required "name" parameter, and logs the name.
 */
package com.wellalin.traffic.actions;

import bias.app.Application;
import bias.jsp.BIASServletRequestWrapper;

import com.wellalin.traffic.WimnetProgressMeter;

/**
 * Deletes a volume profile
 *
 */
public class _VolumeProfileDelete extends WIMNetAction {

	@Override
	public String doProcess(Application app, BIASServletRequestWrapper req, WimnetProgressMeter meter)
			throws Exception {
	  	// The delete runs under the requesting user, and the log entry is written only if the
	  	// delete returns without throwing.
	  	String name = req.assertString("name");
	  	super.getWimnetService().getPs().getPsTrafficFactors().delete(req.getUser(), name);
		super.log(req.getUser(), "deletevolumeprofile", name);
		return "ok";
	}	
}
