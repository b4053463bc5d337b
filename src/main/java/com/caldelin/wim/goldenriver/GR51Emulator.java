/*
 * Collects received vehicles in a GR51TallyRecord built with the position's speed limit; populate
 * writes the counts into the given tally and starts an empty record, so each tally covers the
 * vehicles since the previous populate.
 */
package com.caldelin.wim.goldenriver;

import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.WimnetTally;
import com.wellalin.traffic.filters.TallyEmulator;

public class GR51Emulator extends TallyEmulator {
	private GR51TallyRecord tly;
	private double speedLimit = 0D;

	@Override
	protected void doInit() throws Exception {
		this.speedLimit = super.getSite().getPositionById(getLocId()).getSpeedAsInt();
		this.tly = new GR51TallyRecord(this.speedLimit);
	}

	@Override
	public void populate(WimnetTally tally) throws Exception {
		this.tly.write(tally);
		this.tly = new GR51TallyRecord(this.speedLimit);
	}

	@Override
	protected void doReceive(Vehicle vehicle) throws Exception {
		this.tly.add(vehicle);
	}

	@Override
	public String getClassifierClass() {
		return null;
	}

}
