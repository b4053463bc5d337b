/*
 * Advances a progress meter as records pass down the chain, counting either vehicles or tallies
 * but never both. Each counted record either adds one or moves the meter to the record's time.
 * Every record is passed on unchanged.
 */
package com.wellalin.traffic.filters;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.WimnetTally;

class ProgressMeterFilter extends VehicleFilter{
	private WimnetProgressMeter.MeterCounter counter = null;
	private boolean vehiclesOrTallies;
	private boolean useCountOrTime = true;

	public ProgressMeterFilter(WimnetProgressMeter meter, boolean vehiclesOrTallies, int countTo, boolean useCountOrTime){
		// One counter per filter, sized by countTo, serves both doFilter overloads.
		counter = meter.createCounter(countTo);
		this.vehiclesOrTallies = vehiclesOrTallies;
		this.useCountOrTime = useCountOrTime;
	}

	@Override
	protected boolean doFilter( Vehicle vehicle) throws Exception{

		if (vehiclesOrTallies){
			if (useCountOrTime){
				counter.add();
			} else {
				counter.update(vehicle.getTime());
			}
		}
		return true;
	}

	@Override
	protected boolean doFilter(WimnetTally tally) throws Exception{
		if (!vehiclesOrTallies){
			if (useCountOrTime){
				counter.add();
			} else {
				counter.update(tally.getTime());
			}
		}
		return true;
	}
}
