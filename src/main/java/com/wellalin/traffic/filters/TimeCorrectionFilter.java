package com.wellalin.traffic.filters;

import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.WimnetTally;

/**
 * Adds or subtracts some hours from the timestamps on a vehicle or tally stream.
 */
public class TimeCorrectionFilter extends VehicleFilter {

    @Override
    public String getDescription() {return "adds or subtracts time to account for clock errors";}

    private long changeAmount = 0;
	
    /**
     * finds the time to add or subtract
     */
    @Override
    public void doInit() throws Exception {
        // The hour count is turned into milliseconds, so a correction of -2 gives -7200000 added
        // to each timestamp.
        changeAmount = getSite().getTimecorrection() * TimeUtils.MSEC_IN_HOUR;
    }

    /**
     * adds an amount of time (if present) to the timestamp on a vehicle object
     */
    @Override
    public boolean doFilter(Vehicle vehicle) throws Exception {
        // The same offset is applied to vehicles and tallies so both streams stay aligned.
        vehicle.setTime(vehicle.getTime()+changeAmount);
        return true;
    }

    @Override
    public boolean doFilter(WimnetTally tally) throws Exception {
        tally.setTime(tally.getTime()+changeAmount);
        return true;
    }
}
