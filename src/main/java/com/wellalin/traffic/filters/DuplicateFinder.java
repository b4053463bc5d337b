/*
 * Drops a vehicle or tally that repeats the one just before it, and counts each drop in the public
 * counters. Vehicles match on equal time, and in axle mode also on equal axle count and wheelbases
 * within 0.01; tallies match on time, subperiod and location. Only the last item of each kind is
 * kept, so repeats are found only when adjacent.
 */
package com.wellalin.traffic.filters;

import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.WimnetObject;
import com.wellalin.traffic.common.WimnetTally;

public class DuplicateFinder extends VehicleFilter  {

    private boolean useAxles=false;

    public int duplicateVehicles=0;
    public int duplicateTallies=0;

    public Vehicle lastVehicle=null;
    public WimnetTally lastTally=null;



    public void setAlgorithm(boolean useNumberAxles) {
        useAxles = useNumberAxles;
    }

    @Override
    protected boolean doFilter(Vehicle veh) throws Exception {

        /*
          Are axleSpacing and numberOfAxles same for current and last veh?
         */

        if(lastVehicle ==null) {
            lastVehicle = veh;
            return true;
        }

        // same times?

        if(timesSame(veh, lastVehicle)) {

            // full algorithm - need to check axle spacings too

            if(useAxles) {
                // In axle mode, a vehicle with the same time but different axles falls through and
                // passes.
                if (axlesSame(veh, lastVehicle)) {
                    duplicateVehicles++;
                    // The last vehicle is replaced even when dropped, so in a run of three
                    // matching vehicles the second and third are both dropped.
                    lastVehicle =veh;
                    return false;
                }
            }

            // we can drop it purely using date

            else {

                duplicateVehicles++;
                lastVehicle =veh;
                return false;

            }
        }

        lastVehicle =veh;

        return true;
    }

    @Override
    protected boolean doFilter(WimnetTally tly) throws Exception {

        /*
          Ensure this is unique
         */

        if(lastTally==null) {
            lastTally=tly;
            return true;
        }

        if(timesSame(tly, lastTally) && tly.getSubperiod()==lastTally.getSubperiod() && tly.getLocId()==lastTally.getLocId()) {
            duplicateTallies++;
            lastTally=tly;
            return false;
        }

        lastTally=tly;

        return true;
    }

    public boolean timesSame(WimnetObject veh1, WimnetObject veh2) {
        return veh1.getTime()==veh2.getTime();
    }

    public boolean axlesSame(Vehicle veh1, Vehicle veh2) {

        double wbDiff = Math.abs(veh1.wheelBase() - veh2.wheelBase());

        // E.g. wheelbases of 5.004 and 5.012 differ by 0.008, which is under 0.01, so they match
        // if the axle counts agree.
        return veh1.numberOfAxles() == veh2.numberOfAxles() && wbDiff < 0.01;
    }
}
