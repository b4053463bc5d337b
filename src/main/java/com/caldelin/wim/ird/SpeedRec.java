/*
 * Turns a record of speed bins into tally values: the count comes from sum(lane), and bin i is
 * stored at speed index i. Indexes start at 0 here, unlike LengthRec's classes, which start at 1.
 */
package com.caldelin.wim.ird;

import com.wellalin.traffic.common.WimnetTally;

class SpeedRec extends IRDRec {


	
	public SpeedRec(IRDTCC540HeaderRec header) {
		super(header);
	}

	@Override
	protected int getFieldsInRec() {
		return header.binsSpeed;
	}

	@Override
	protected String getId() {
		return "   Speed";
	}

	@Override
	protected void updateTally(WimnetTally tally, int lane) {
		tally.setVehCount(sum(lane));
		tally.setSpeedProperties(getFieldsInRec(), 10, 0);
		for (int i=0; i<getFieldsInRec(); i++) {
			tally.setVehSpeedCount(i, data[lane][i]);
		}
	}
	
}
