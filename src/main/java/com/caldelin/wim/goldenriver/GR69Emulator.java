/*
 * Builds GR69 class and speed counts from single vehicles at one logging position. doInit takes
 * the speed limit and channel from the position and starts an empty GR69TallyRecord; doReceive
 * adds each vehicle to it; populate copies the counts into the given tally. doInit must run before
 * the other calls.
 */
package com.caldelin.wim.goldenriver;

import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.LoggingPosition;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.WimnetTally;
import com.wellalin.traffic.filters.TallyEmulator;

public class GR69Emulator extends TallyEmulator {

	private int speedLimit;
	private int lane;
	private GR69TallyRecord tally;
	
	public GR69Emulator() {
	}

	@Override
	public void doInit() throws Exception {
		LoggingPosition lp = null;
		try {
			lp = WimnetWebHelper.getWimnetService().getPs().getPsSite()
					.getLoggingPosition(getLocId());
		} catch (Exception ex) {
			lp = super.getSite().getPositionById(getLocId());
		}
		speedLimit = lp.getSpeedAsInt();
		lane = lp.getChannel();
		tally = new GR69TallyRecord(speedLimit, lane);
	}

	@Override
	public void doReceive(Vehicle vehicle) throws Exception {
		tally.addVehicle(vehicle);
	}

	
	@Override
	public String getClassifierClass() {
		return "ixdalin94";
	}

	@Override
	public void populate(WimnetTally wimnetTally) throws Exception {
		tally.write(wimnetTally);
		// A fresh record here means each populate call reports only the vehicles received since
		// the previous call.
		tally = new GR69TallyRecord(speedLimit, lane);
	}

}
