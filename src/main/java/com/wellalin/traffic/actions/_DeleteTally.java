/*
 * Deletes one vehicle tally at a location, after the security broker's locked-data check on the
 * tally's time has passed, then logs the deletion.
 */
package com.wellalin.traffic.actions;

import bias.app.Application;
import bias.jsp.BIASServletRequestWrapper;
import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.WimnetTally;

public class _DeleteTally  extends WIMNetAction {
	/**
	 * do process
	 */
	public String doProcess(Application app, BIASServletRequestWrapper request, WimnetProgressMeter meter) throws Exception {

		/*
		 * get parameters
		 */
		int locid = request.assertInt("_locid");
		// The tally is read before it is deleted so that its time can be checked against the lock
		// and logged as "locid:tallyid:time". The id is passed as both range arguments to
		// deleteTalliesById.
		long tallyid = request.assertLong("tallyid");
		User user = request.getUser();
		
		/*
		 * get tally
		 */
		WimnetTally tally = getWimnetService().getPs().getPsVehicleTallies().getTally(locid, tallyid);
		/*
		 * ensure within lock
		 */
		super.getWimnetService().getSecurityBroker().assertLockedData(user, tally.getTime());
		/*
		 * delete
		 */
		getWimnetService().getPs().getPsVehicleTallies().deleteTalliesById(user, locid, tallyid, tallyid);
		/*
		 * write log
		 */
		log(user, "deletetally", locid + ":" + tallyid + ":" + tally.getTime());
		
		return "ok";
	}
}
