package com.wellalin.traffic.report.impl;

import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.filters.EnforcementFilter;
import com.wellalin.traffic.filters.VehicleClassifier;
import com.wellalin.traffic.filters.VehicleFilter;
import com.wellalin.traffic.report.util.DamageOverloadReportResult;

/**
 * Terminal filter that records, for each vehicle in the class range, its time, ESA and whether it
 * is overloaded. Results go into a DamageOverloadReportResult built with the time increment.
 * Vehicles outside the range are ignored, and every vehicle returns false, so nothing passes
 * further down the chain.
 */
class _DamageOverloadResultBridge extends VehicleFilter {
	private EnforcementFilter overload;
	private VehicleFilter esal;		// sets the vehicle's ESA value
	
	private VehicleClassifier _vc;
	
	private int vehclass_max = 1;
	private int vehclass_min = 1;
	private DamageOverloadReportResult result;
	
	public _DamageOverloadResultBridge(int timeincs, double baseMass, int vehclass_min, int vehclass_max, VehicleClassifier vc, 
			VehicleFilter esal, EnforcementFilter overload) throws Exception {
		super();
		this._vc = vc;
		this.vehclass_min = vehclass_min;
		this.vehclass_max = vehclass_max;

		this.result = new DamageOverloadReportResult(timeincs);
		this.overload = overload;
		this.esal = esal;
	}
	
	@Override
	protected boolean doFilter(Vehicle vehicle) throws Exception {
		if ((this.vehclass_min <= vehicle.getVehicleClass() 
				&& this.vehclass_max >= vehicle.getVehicleClass())) {

			boolean isOverloaded = false;

			// only delegate un-grouped vehicles to vehicle classifier:
			if (vehicle.numberOfGroups() == 0) {
				this._vc.reGroup(vehicle);
			}
			
			// testAll returning false means the vehicle failed an enforcement check, which is
			// recorded as overloaded.
			isOverloaded = !this.overload.testAll(vehicle);
			this.esal.consume(vehicle);

			// getESA is read only after esal has consumed the vehicle, so swapping these two lines
			// would record a stale ESA.
			this.result.add(vehicle.getTime(), vehicle.getESA(), isOverloaded);
			
			return false;
		} else {
			return false;
		}
	}

	public DamageOverloadReportResult getResult() {
		return this.result;
	}
}
