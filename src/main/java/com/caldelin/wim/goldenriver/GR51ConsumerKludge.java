/*
 * GR51Consumer variant whose kludgeLength returns 1.8 for every vehicle.
 */
package com.caldelin.wim.goldenriver;

import com.wellalin.traffic.common.Vehicle;

public class GR51ConsumerKludge extends GR51Consumer {
	@Override
	public double kludgeLength(Vehicle veh) {
		return 1.8;
	}

}
