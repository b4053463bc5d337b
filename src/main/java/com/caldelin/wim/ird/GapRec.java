/*
 * Gap-bin record. Its field count comes from header.binsGap, and each lane's bins go into the
 * tally as numbered properties beside the vehicle count.
 */
package com.caldelin.wim.ird;

import com.wellalin.traffic.common.WimnetTally;

class GapRec extends IRDRec {
	public GapRec(IRDTCC540HeaderRec header) {
		super(header);
	}

	@Override
	protected String getId() {
		return "     Gap";
	}
	
	@Override
	protected int getFieldsInRec() {
		return header.binsGap;
	}

	@Override
	protected void updateTally(WimnetTally tally, int lane) {
		tally.setVehCount( sum(lane) );

	      for(int i=0;i<getFieldsInRec();i++) {
	          // Property names are one-based, so bin 0 is stored as "gap1".
	          tally.setProperty("gap"+(i+1), this.data[lane][i]);
	      }
	}
}
