/*
 * Turns a record of length bins into tally values: the vehicle count comes from sum(lane), and
 * each bin i becomes class i+1. For bins {3,5} the tally gets classes 1 and 2 set to 3 and 5 and a
 * class tally count of 2.
 */
package com.caldelin.wim.ird;

import com.wellalin.traffic.common.WimnetTally;

class LengthRec extends IRDRec {


	public LengthRec(IRDTCC540HeaderRec header) {
		super(header);
	}

	@Override
	protected int getFieldsInRec() {
		return header.binsLength;
	}

	@Override
	protected String getId() {
		return "  Length";
	}

	@Override
	protected void updateTally(WimnetTally tally, int lane) {
		tally.setVehCount(sum(lane));
		for (int i=0; i<getFieldsInRec(); i++) {
			tally.setVehClassCount(i+1, data[lane][i]);
		}
        tally.setNumberOfClassTallies(getFieldsInRec());
	}



}
