package com.wellalin.traffic.filters;

import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.WimnetTally;

/**
 * Emulator that records nothing and populates nothing.
 *
 */
class NothingEmulator extends TallyEmulator {

	@Override
	protected void doInit() throws Exception {

	}

	@Override
	protected void doReceive(Vehicle vehicle) throws Exception {
		// do nothing, this guy has nothing
	}

	@Override
	protected void populate(WimnetTally tally) throws Exception {
		// nothing
	}
	
	@Override
	public String getClassifierClass() { return null; }

}
