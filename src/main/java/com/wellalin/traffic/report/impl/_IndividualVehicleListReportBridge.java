/*
 * A filter that appends every vehicle it is given to a VehicleListResult backed by a new
 * VehicleList, which getResult returns.
 */
package com.wellalin.traffic.report.impl;

import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.VehicleList;
import com.wellalin.traffic.filters.VehicleFilter;
import com.wellalin.traffic.report.util.VehicleListResult;

class _IndividualVehicleListReportBridge extends VehicleFilter {

	VehicleListResult result = new VehicleListResult();

	public _IndividualVehicleListReportBridge() {
		// The list is attached in the constructor, before any vehicle is added.
		result.setData(new VehicleList());
	}

	
	@Override
	public boolean doFilter(Vehicle vehicle) throws Exception  {
		result.add(vehicle);
		return false;
	}

	
	public VehicleListResult getResult()  {
		return result;
	}
	

}
