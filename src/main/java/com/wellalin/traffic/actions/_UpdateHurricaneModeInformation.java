/*
 * Switches the loader's realtime (hurricane) reporting mode on or off and sets its report
 * settings. The request handler reads the site group, output, report name, timing and recipient
 * options, then calls the public overload. That overload packages them into a RealtimeModeStatus
 * for the data loader.
 */
package com.wellalin.traffic.actions;

import bias.app.Application;
import bias.jsp.BIASServletRequestWrapper;
import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.processor.RealtimeModeStatus;

public class _UpdateHurricaneModeInformation extends WIMNetAction {
	
	@Override
	public String doProcess(Application app, BIASServletRequestWrapper request, WimnetProgressMeter m) throws Exception {
		boolean on = request.assertBoolean("mode");
		String sitegroup = request.assertString("_sitegroup");
		String destination = request.assertString("output");
		String reportName = request.assertString("reportname");
		int waitTimeMins = request.assertInt("waittime");
		int period = request.assertInt("period");
		boolean append = request.assertBoolean("append");
		// The recipient and focus link default to empty strings, and sgcomment defaults to false.
		String recipientUser = request.getParameter("recipient", ""); 
		String focusLink = request.getParameter("focuslink", "");
		boolean sgcomment = request.getParameter("sgcomment", false);
		boolean exportToTCDB = false;
		// assertBoolean throws when exporttotcdb is absent, which leaves the value at false.
		try {
			exportToTCDB = request.assertBoolean("exporttotcdb");
		}
		catch (Exception ex) {
			// keep false if the parameter is not present in the request
		}

		return doProcess(on, sitegroup, destination, request.getUser(), reportName, period, waitTimeMins, recipientUser, append, focusLink, sgcomment, exportToTCDB);
	}
	
	/**
	 * Callers can use this overload without a request. fromUser sits before reportName here but
	 * after waitTimeMins in the RealtimeModeStatus constructor, so check argument positions when
	 * adding parameters.
	 */
	public String doProcess(boolean on, String sitegroup, String destination, User fromUser, String reportName, int period, int waitTimeMins, String recipientUser, boolean append, String focusLink, boolean sgcomment, boolean exportToTCDB) throws Exception {
		
		RealtimeModeStatus status = new RealtimeModeStatus(super.getWimnetService(), on, sitegroup, destination, reportName, period, waitTimeMins, fromUser, recipientUser, append, focusLink, sgcomment, exportToTCDB);
		super.getWimnetService().getDataloader().updateRealtimeMode(status, fromUser);
		return "ok";
	}
}
