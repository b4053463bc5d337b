/*
 * Contract for a named scheme that classifies a vehicle and clears its classifications.
 */
package com.caldelin.wim.enforcement;

import com.wellalin.traffic.common.Vehicle;

public interface EnforcementOfficer {

	public String getSchemeName();
	
	public void ClassifyVehicle(Vehicle vehicle);

	public void clearClassifications(Vehicle vehicle);

}
