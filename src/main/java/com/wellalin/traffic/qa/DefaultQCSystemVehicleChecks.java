/*
 * Supplies a do-nothing set of system vehicle checks: it reports zero checks, ignores init and
 * per-vehicle calls, and answers each per-vehicle, by-index or property lookup with null.
 */
package com.wellalin.traffic.qa;

import com.wellalin.traffic.common.NameDescriptionInterface;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.WimnetProperty;

class DefaultQCSystemVehicleChecks implements QaStandardVehCheck.QCSystemVehicleChecks {

	@Override
	public int numberOfSystemVehicleChecks() {
		return 0;
	}

	public final void qaCheck(Vehicle vehicle) {
	}

	@Override
	public boolean[] systemVehicleChecks(Vehicle veh) {
		// Gives null, not an empty array, so a caller gets no per-check flags for the vehicle.
		return null;
	}

	@Override
	public void doInit(TrafficMonitoringStation site) throws Exception {
	}

	@Override
	public NameDescriptionInterface systemVehicleCheck(int index) {
		return null;
	}

	@Override
	public WimnetProperty[] getOtherSystemVehicleProperties() {
		return null;
	}

}
