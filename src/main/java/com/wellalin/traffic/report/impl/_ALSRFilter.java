/*
 * Builds axle-group load distributions from a stream of vehicles whose class falls in a range and
 * whose mass reaches a minimum. The constructor creates six _AxleGroupLoadDistribution objects,
 * one per axle group type code (110, 210, 121, 221, 321, 421), and registers them in a single
 * IxdalinTable83b. doFilter counts every vehicle and either records an exclusion or adds each axle
 * group mass to the distribution for its type. doFilter always returns false, so its only effect
 * is on the distributions and counters. getResult stamps the location id onto the shared table and
 * returns it.
 */
package com.wellalin.traffic.report.impl;

import com.wellalin.traffic.common.AxleGroup;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.filters.VehicleFilter;
import com.wellalin.traffic.report.util.IxdalinTable83b;

public class _ALSRFilter extends VehicleFilter {
	/**
	 * The one table that holds all six distributions; getResult returns this same instance on
	 * every call.
	 */
	private  IxdalinTable83b result = new IxdalinTable83b();
	
	private _AxleGroupLoadDistribution dist1;
	private _AxleGroupLoadDistribution dist2;
	private _AxleGroupLoadDistribution dist3;
	private _AxleGroupLoadDistribution dist4;
	private _AxleGroupLoadDistribution dist5;
	private _AxleGroupLoadDistribution dist6;


	private int _vehClassLow;
	private int _vehClassHigh;
	private double _minVehicleMass;
	
	public int totalVehicles;
	public int excluded_vehicleClass;
	public int excluded_minMass;
	
	public _ALSRFilter() {
		// The class range -999999..999999 lets the class test pass for practically any class.
		this(-999999, 999999);
	}
	
	public _ALSRFilter(int vehClassLow, int vehClassHigh) {
		// Defaults: 30 bins, each 10 wide, and a minimum mass of 0.
		this(vehClassLow, vehClassHigh, 30, 10, 0);
	}
	
	public _ALSRFilter(int vehClassLow, int vehClassHigh, int bins, double interval_weight, double minVehicleMass) {
		_vehClassLow = vehClassLow;
		_vehClassHigh = vehClassHigh;
		_minVehicleMass = minVehicleMass;
		

		dist1 = new _AxleGroupLoadDistribution(110, bins, interval_weight);
		dist2 = new _AxleGroupLoadDistribution(210, bins, interval_weight);
		dist3 = new _AxleGroupLoadDistribution(121, bins, interval_weight);
		dist4 = new _AxleGroupLoadDistribution(221, bins, interval_weight);
		dist5 = new _AxleGroupLoadDistribution(321, bins, interval_weight);
		dist6 = new _AxleGroupLoadDistribution(421, bins, interval_weight);


		result.setDistribution(dist1);
		result.setDistribution(dist2);
		result.setDistribution(dist3);
		result.setDistribution(dist4);
		result.setDistribution(dist5);
		result.setDistribution(dist6);
	}
	
	protected boolean doFilter(Vehicle vehicle) throws Exception {
		totalVehicles++;
		// Both bounds are inclusive, so with low 3 and high 10, classes 3 and 10 are both
		// accepted.
		if (vehicle.getVehicleClass()>=_vehClassLow && vehicle.getVehicleClass()<=_vehClassHigh) {
			// Matches criteria
			if (vehicle.getMass()<_minVehicleMass) {
				excluded_minMass++;
				return false;
			}
			
			// Add axle group masses to result
			if (vehicle.numberOfGroups()==0) vehicle.reclassifyGroups();
			
			if (vehicle.numberOfGroups() > 0) {
				// Leading steer axle group
				AxleGroup group = vehicle.getGroup(0);
				// Only the first group is tested against 110 and 210; a first group of any other
				// type adds nothing.
				if (group.getAxleGroupType()==110) {
					dist1.addKg(group.getMass());
				} else if (group.getAxleGroupType()==210) {
					dist2.addKg(group.getMass());
				}
				
				// All driven, trailer or tag groups except the leading steer axle group
				for (int i=1; i<vehicle.numberOfGroups(); i++) {
					group = vehicle.getGroup(i);
					if (group.getAxleGroupType()==121) {
						dist3.addKg(group.getMass());
					} else if (group.getAxleGroupType()==221) {
						dist4.addKg(group.getMass());
					} else if (group.getAxleGroupType()==321) {
						dist5.addKg(group.getMass());
					} else if (group.getAxleGroupType()==421) {
						dist6.addKg(group.getMass());
					} 
				}
			}
		} else {
			excluded_vehicleClass++;
		}		
		return false;
	}
	
	public IxdalinTable83b getResult() {
		// The stream id is read from getLocId when getResult is called, not when the table is
		// built.
		result.setStreamId(getLocId());
		return result;
	}
	

}
