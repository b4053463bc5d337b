/*
 * Accumulates a per-vehicle-class summary: each tally adds its per-class counts to slot 1 and
 * increments an hour counter, while each vehicle record adds one to slot 2 and its gross mass to
 * slot 3 of its class.
 */
package com.wellalin.traffic.report.impl;

import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.WimnetTally;
import com.wellalin.traffic.filters.VehicleFilter;

class _WIMCountSummaryReportBridge extends VehicleFilter
{
	private int numHours = 0;
	private int numClasses;
	private WIMCountSummaryReportResult result;

	public _WIMCountSummaryReportBridge(int veh_classes) throws Exception
	{
		super();
		// number of vehicle classes
		numClasses = veh_classes;
	
		// allocate memory for the result
		
		result = new WIMCountSummaryReportResult(veh_classes); 
	}

	@Override
	protected boolean doFilter(Vehicle vehicle) throws Exception {
		result.add(vehicle.getVehicleClass(), 2, 1.0);
		result.add(vehicle.getVehicleClass(), 3, vehicle.grossMass());
		
		return false;
	}

	@Override
	protected boolean doFilter (WimnetTally tally) throws Exception 
	{
		numHours++;
		
		// total vehicles active
		for(int i = 0; i < numClasses; i++) {
			// Classes are numbered from 1, so loop index i maps to class i+1; with 3 classes,
			// classes 1, 2 and 3 are filled.
			result.add(i+1, 1, tally.getVehClassCount(i+1));
		}
		
		return false;
	}

	public WIMCountSummaryReportResult getResult() { return result; };

}
