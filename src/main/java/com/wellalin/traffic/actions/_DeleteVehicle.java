/*
 * Deletes one vehicle record at a location, after the security broker's locked-data check on the
 * vehicle's time has passed, then logs "locid:vehid:time".
 */
package com.wellalin.traffic.actions;

import bias.app.Application;
import bias.jsp.BIASServletRequestWrapper;
import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.ps.VehicleDeletionInfo;

public class _DeleteVehicle  extends WIMNetAction {
	/**
	 * do process
	 */
	public String doProcess(Application app, BIASServletRequestWrapper request, WimnetProgressMeter meter) throws Exception {

		/*
		 * get parameters
		 */
		int locid = request.assertInt("_locid");
		int vehid = request.assertInt("vehid");
		User user = request.getUser();
		
		/*
		 * get vehicle
		 */
		Vehicle veh = getWimnetService().getPs().getPsVehicle().getVehicle(locid, vehid);
		/*
		 * ensure within lock
		 */
		super.getWimnetService().getSecurityBroker().assertLockedData(user, veh.getTime());
		/*
		 * delete
		 */
		VehicleDeletionInfo info = getWimnetService().getPs().getPsVehicle().deleteVehicle(user, locid, vehid);
		// deleteVehicle reports failure through the returned info, and its error is rethrown here,
		// so the log line is written only after a successful deletion.
		if (info.hasError()) {
			throw info.error;
		}
		/*
		 * write log
		 */
		log(user, "deletevehicle", locid + ":" + vehid + ":" + veh.getTime());
		
		return "ok";
	}
}
