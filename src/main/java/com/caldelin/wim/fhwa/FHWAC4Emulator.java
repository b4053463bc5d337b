/*
 * Groups incoming vehicles into FHWAC4Rec tallies, one per period the PeriodicMarker reports,
 * forwarding each finished tally and keeping every vehicle.
 */
package com.caldelin.wim.fhwa;

import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.filters.PeriodicMarker;
import com.wellalin.traffic.filters.VehicleFilter;

public class FHWAC4Emulator extends VehicleFilter {

    private PeriodicMarker marker = new PeriodicMarker(0, 1, 0, false, 0);
 
    private FHWAC4Rec tally;

    @Override
	public void doClose() throws Exception {
        // nothing to forward if no vehicle was seen
        if (tally != null) {
            forward(tally.toTally());
        }
	}

	@Override
	public boolean doFilter(Vehicle recVeh) throws Exception {
        // On a new period the previous tally is forwarded only if the marker had already started,
        // then a fresh record is stamped with the marker's current time.
        if (marker.assess(recVeh.getTime())) {
            if (marker.hasStarted()) {
                forward(tally.toTally());
            }
            tally = new FHWAC4Rec(getLocId());
            tally.setTime(marker.current());
        }
        tally.add(recVeh);
        return true;
	}

	
}
