/*
 * Serves as the vehicle filter behind the gross-mass-by-pattern report. Each vehicle at or above
 * the minimum mass is regrouped by the classifier, turned into a group pattern string and added to
 * a shared GVMByPatternByYearResult, which the report reads back through getResult after the
 * vehicles have passed.
 */
package com.wellalin.traffic.report.impl;

import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.VehicleTextGraphics;
import com.wellalin.traffic.filters.VehicleClassifier;
import com.wellalin.traffic.filters.VehicleFilter;
import com.wellalin.traffic.report.util.GVMByPatternByYearResult;

class _GVMByPatternByYearReportBridge extends VehicleFilter {

	
	private double _gvm_min = 0;
	private VehicleClassifier _vc;
	
	
	private GVMByPatternByYearResult result;
	private VehicleTextGraphics vtg;


	public _GVMByPatternByYearReportBridge(String streamId,double gvm_min,int startYear,int endYear,double massBinWidth, int massBins,VehicleClassifier vc
			) throws Exception{
		this.vtg = new VehicleTextGraphics();
		this._gvm_min = gvm_min;

		this._vc = vc;


		result = new GVMByPatternByYearResult(streamId,startYear,endYear,massBinWidth,massBins);
	}

	@Override
	public boolean doFilter(Vehicle vehicle) throws Exception {
		double gvm = vehicle.grossMass();
		// Vehicles lighter than the minimum are rejected before any regrouping, so they never
		// reach the result; a vehicle exactly at the minimum is kept.
		if (gvm< _gvm_min) return false;

		// Regrouping comes first so that the pattern string reflects the classifier's grouping.
		_vc.reGroup(vehicle);
		String pattern = vtg.getGroupPattern(vehicle,"-");
		// The filter's answer is whatever the result reports when adding the vehicle.
		return this.result.addVehicle(pattern,vehicle.getTime(),gvm);

	}



	public GVMByPatternByYearResult getResult() {
		return result;
	}


}
