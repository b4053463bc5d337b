/*
 * Records one point per vehicle in the given time series: 1.0 when the vehicle fails the
 * enforcement tests, 0.0 when it passes. The returned result is built on that same series.
 */
package com.wellalin.traffic.report.impl;

import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.filters.EnforcementFilter;
import com.wellalin.traffic.filters.VehicleClassifier;
import com.wellalin.traffic.filters.VehicleFilter;
import com.wellalin.traffic.report.util.SteerAxlesReportResult;
import com.ixnovia.math.TimeSeries;

class OverloadTimeSeriesFilter extends VehicleFilter {

	private SteerAxlesReportResult result;
	private EnforcementFilter enforcementFilter;
	private VehicleClassifier vc;
	private TimeSeries ts;

	public OverloadTimeSeriesFilter(TimeSeries ts, VehicleClassifier vc, EnforcementFilter enforcementFilter) {
		this.ts = ts;
		this.enforcementFilter = enforcementFilter;
		this.vc = vc;
		// The result wraps the same series, so points added during filtering show in getResult.
		this.result = new SteerAxlesReportResult(ts);
	}

	@Override
	public void doInit() throws Exception {

		// The enforcement filter is initialized with this filter's site before any vehicle is
		// tested.
		enforcementFilter.init(this.getSite());
	}

	@Override
	public boolean doFilter(Vehicle veh) throws Exception {

		// 1 for a vehicle failing the enforcement tests, 0 otherwise
		if (!this.enforcementFilter.testAll(veh)) {
			ts.add(veh.getTime(), 1.0);
		} else {
			ts.add(veh.getTime(), 0.0);
		}

		// After recording, the vehicle is handed to the base class, and it is always accepted.
		super.doFilter(veh);
		return true;
	}

	public SteerAxlesReportResult getResult() {
		return this.result;
	}
}
