package com.wellalin.traffic.filters;

import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.WimnetTally;

/**
 * A filter designed to discriminate against vehicles and tallies
 * that are not from the expected location. It passes through
 * vehicles and tallies whose location id matches this filter's
 * location id. All others are discarded.
 */
public class VehicleLocationFilter extends VehicleFilter {

    /**
     * Returns a String describing the vehicle Filter. 
     * @return String describing vehicle Filter.
     */
    @Override
    public String getDescription() {
        return ("stops vehicles and tallies depending on their location id");
    }

    /**
     * Initialises the filter driver. Nothing to do here.
     */
    @Override
    public void doInit() throws Exception {
    }
    /**
     * Counts every item seen, whether passed or dropped.
     */
    private int totalTallies = 0;
    private int totalVehicles = 0;

    @Override
    public boolean doFilter(Vehicle vehicle) throws Exception {
        totalVehicles++;
        // Returns false for a mismatch, so the vehicle is discarded rather than forwarded.
        return vehicle.getLocId() == this.getLocId();
    }

    @Override
    protected boolean doFilter(WimnetTally tally) throws Exception {
        totalTallies++;
        return tally.getLocId() == this.getLocId();
    }

    @Override
    public void doClose() throws Exception {
        // Totals are sent on close so later nodes see the counts of all items read, matched or
        // not.
        forwardProperty("numfilevehs",totalVehicles);
        forwardProperty("numfiletlys",totalTallies);
    }
}
