/*
 * Drops vehicles that failed QA when the site asks for it; tallies always pass.
 */
package com.wellalin.traffic.filters;

import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.WimnetTally;

public class ExcludeQAFailures extends VehicleFilter {

    private boolean excludeVBVQAFails;
    private boolean excludeTallyQAFails;

    @Override
    public void doInit() throws Exception {
        excludeVBVQAFails = getSite().excludeVBVQAFails();
        excludeTallyQAFails = getSite().excludeTallyQAFails();
    }

    @Override
    public boolean doFilter(Vehicle vehicle) throws Exception {

        // A vehicle is dropped only when it failed QA and the site flag read in doInit is set.
        if(vehicle.getQA() || !excludeVBVQAFails)
            return true;

        return false;
    }

    @Override
    public boolean doFilter(WimnetTally tally) throws Exception {
        return true;
    }
}
