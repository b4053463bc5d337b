/*
 * Copies four values per lane into tally properties keyed from IRDTCC540FileReader.SENSOR_MISS and
 * i+1, so the keys use 1 to 4. No vehicle count or class is set.
 */
package com.caldelin.wim.ird;

import com.wellalin.traffic.common.WimnetTally;

class SensorMissRec extends IRDRec {


	public SensorMissRec(IRDTCC540HeaderRec header) {
		super(header);
	}

	@Override
	protected int getFieldsInRec() {
        return 4;
	}

	@Override
	protected String getId() {
		return " SenMiss";
	}

	@Override
	protected void updateTally(WimnetTally tally, int lane) {
		for (int i=0; i<getFieldsInRec(); i++) {
			tally.setProperty(IRDTCC540FileReader.SENSOR_MISS+(i+1), data[lane][i]);
		}
	}
	
	
	
}
