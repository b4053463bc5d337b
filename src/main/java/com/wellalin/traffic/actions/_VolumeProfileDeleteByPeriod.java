/*
 * Deletes every volume profile of one period, named by the required "period" parameter, and logs
 * the period name.
 */
package com.wellalin.traffic.actions;

import bias.app.Application;
import bias.jsp.BIASServletRequestWrapper;

import com.wellalin.traffic.WimnetProgressMeter;

/**
 * Deletes all volume profiles of a period
 *
 */
public class _VolumeProfileDeleteByPeriod extends WIMNetAction {

	@Override
	public String doProcess(Application app, BIASServletRequestWrapper req, WimnetProgressMeter meter) throws Exception{
	  	String periodName = req.assertString("period");
	  	// The period name is passed on as a plain string and is not checked here.
	  	super.getWimnetService().getPs().getPsTrafficFactors().deletePeriod(req.getUser(), periodName);
		super.log(req.getUser(), "deletevolumeprofiles", periodName);
		return "ok";
	}
}
