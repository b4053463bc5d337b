package com.wellalin.traffic.filters;

import com.wellalin.traffic.common.WimnetTally;

/**
 * Vehicles pass; every tally is stopped.
 */
public class TallyBlocker extends VehicleFilter{

	@Override
	public boolean doFilter(WimnetTally tally) {
		// returns false so does not allow it to be seen 
		// by lower components in the chain
		return false;
	}
}
