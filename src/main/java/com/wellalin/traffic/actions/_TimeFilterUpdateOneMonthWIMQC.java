/*
 * Rejects one WIM direction and lane channel for a single month of a station, then logs the
 * station, year and month.
 */
package com.wellalin.traffic.actions;

import bias.app.Application;
import bias.jsp.BIASServletRequestWrapper;

import com.wellalin.traffic.WimnetProgressMeter;

public class _TimeFilterUpdateOneMonthWIMQC extends WIMNetAction { 
	
	@Override
	public String doProcess(Application app, BIASServletRequestWrapper request, WimnetProgressMeter m) throws Exception {
		String stationid = request.assertString("stationid");
		int year = request.assertInt("year");
		int monthJanEq1 = request.assertInt("month");
		
		// The request's month is 1-based, but rejectChannel is given a 0-based month. For example,
		// March arrives as 3 and is passed as 2, while the log line below keeps the original 3.
		super.getWimnetService().getQCForWIM().rejectChannel(request.getUser(), stationid, request.assertInt("dir"), request.assertInt("lane"), year, monthJanEq1 - 1);
		
		super.log(request.getUser(), "updatetimefilterwim", stationid + "|" + year + "|" + monthJanEq1);
		return "ok";
	}
}
