/*
 * A filter that reclassifies each vehicle that has no axle groups and saves the new group count
 * under the location ID the caller sets. doFilter returns false for every vehicle.
 */
package com.wellalin.traffic.actions.pau;

import bias.security.User;

import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.filters.VehicleFilter;
import com.wellalin.traffic.ps.PsVehicle;

class AddVehicleAxleGroups extends VehicleFilter{

	private PsVehicle psVeh;
	private User user;
	
	public AddVehicleAxleGroups(User user,PsVehicle psVeh) {
		this.user=user;
		this.psVeh=psVeh;
	}

	@Override
	protected void doInit() throws Exception {
	}

	@Override
	public boolean doFilter(Vehicle v) throws Exception {
		if(v.numberOfGroups()==0){
			v.reclassifyGroups();
			psVeh.assignGroups(user,getLocId(), v.getId(), v.numberOfGroups());
		}
		return false;
	}
}
