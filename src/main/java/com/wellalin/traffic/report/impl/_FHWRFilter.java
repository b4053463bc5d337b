/*
 * Builds a headway histogram from vehicles whose class, speed and gross mass all fall within set
 * ranges, each with an inclusive lower bound and an exclusive upper bound. The first accepted
 * vehicle only seeds the time and speed reference. Each later accepted vehicle adds the gap from
 * that reference to its own time, tagged with its id, and then becomes the new reference. doFilter
 * returns false for every vehicle, whether or not it matched.
 */
package com.wellalin.traffic.report.impl;

import com.wellalin.traffic.common.TrafficMath;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.filters.VehicleFilter;
import com.wellalin.traffic.report.util.HeadwayHistogramReportResult;
import com.ixnovia.math.Histogram;

class _FHWRFilter extends VehicleFilter {
	public _FHWRFilter(int classLow, int classHigh, double minSpeed, double maxSpeed, double minGrossMass, double maxGrossMass, double bin_length, double minVehicleCatch) {
		this.classLow = classLow;
		this.classHigh = classHigh;
		this.minSpeed = minSpeed;
		this.maxSpeed = maxSpeed;
		this.minGrossMass = minGrossMass;
		this.maxGrossMass = maxGrossMass;
		// The histogram's arguments 0.0 and 20 are fixed; only the bin length comes from the
		// caller, while minVehicleCatch goes to the result object.
		result = new HeadwayHistogramReportResult(new Histogram(0.0,20, bin_length));
		result.setMinVehicleCatch(minVehicleCatch);
	}

	private int classLow, classHigh;
	private double minSpeed, maxSpeed, minGrossMass, maxGrossMass;
	private HeadwayHistogramReportResult result;
	private double minVehicleCatch;

	private Vehicle lastVeh;
	private long first_date,next_date;
	private double first_speed,next_speed;

	@Override
	public boolean doFilter(Vehicle veh) throws Exception {
		if(veh.getVehicleClass() >= classLow && veh.getVehicleClass() < classHigh &&
			veh.getSpeed() >= minSpeed && veh.getSpeed() < maxSpeed &&
			veh.grossMass() >= minGrossMass && veh.grossMass() < maxGrossMass) {
			// lastVeh is set only once, so every later matching vehicle takes the else branch.
			if(lastVeh == null) {
				first_date = veh.getTime();
				first_speed = veh.getSpeed();
				lastVeh = veh;
			} else {
				next_date = veh.getTime();
				next_speed = veh.getSpeed();
				result.addVeh(TrafficMath.gapTo(first_date,first_speed,0.0,next_date),veh.getId());
				// The current vehicle's time and speed become the reference for the next gap.
				first_date = next_date;
				first_speed = next_speed;
			}
		}
		return false;
	}

	public HeadwayHistogramReportResult getResult() { return result; }

}
