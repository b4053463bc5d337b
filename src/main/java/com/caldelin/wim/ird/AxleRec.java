/*
 * Axle-bin record. It takes its field count from header.binsAxle and copies each lane's bins into
 * the tally's vehicle class counts.
 */
package com.caldelin.wim.ird;

import com.wellalin.traffic.common.WimnetTally;

class AxleRec extends IRDRec {
	public AxleRec(IRDTCC540HeaderRec header) {
		super(header);
	}

	@Override
	protected String getId() {
		return "    Axle";
	}

	@Override
	protected int getFieldsInRec() {
		return header.binsAxle;
	}

	@Override
	protected void updateTally(WimnetTally tally, int lane) {
		tally.setVehCount( sum(lane) );
		for(int i=0;i<getFieldsInRec();i++) {
			// Bins map to classes starting at 1, so bin 0 becomes class 1 and bin 3 becomes class
			// 4.
			tally.setVehClassCount(i+1, this.data[lane][i]);
		}
		tally.setNumberOfClassTallies( getFieldsInRec() );
	}
}
