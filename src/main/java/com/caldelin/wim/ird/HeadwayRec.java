/*
 * Headway-bin record. Its field count comes from header.binsHead, and each lane's bins go into the
 * tally as numbered properties beside the vehicle count.
 */
package com.caldelin.wim.ird;

import com.wellalin.traffic.common.WimnetTally;

class HeadwayRec extends IRDRec {
	public HeadwayRec(IRDTCC540HeaderRec header) {
		super(header);
	}

	@Override
	protected int getFieldsInRec() {
		return header.binsHead;
	}

	@Override
	protected String getId() {
		return " Headway";
	}

	@Override
	protected void updateTally(WimnetTally tally, int lane) {
		tally.setVehCount( sum(lane) );

	      for(int i=0;i<getFieldsInRec();i++) {
	          // Property names are one-based, so bin 0 is stored as "head1".
	          tally.setProperty("head"+(i+1), this.data[lane][i]);
	      }
	}
}
