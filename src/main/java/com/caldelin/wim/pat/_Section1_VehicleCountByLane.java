package com.caldelin.wim.pat;

import com.wellalin.traffic.common.ByteUtils;

/** Vehicles count by lane section.
 */
class _Section1_VehicleCountByLane extends _BlockSection {
	public _Section1_VehicleCountByLane(byte[] data, int offset, int NL) {
		super(data, offset, NL);
	}

	/** Data words per lane.
	 * This section always contains one data word per lane.
	 */
	@Override
	public int DataWordsPerLane() {
		// Fixed at one word regardless of byte 1, which keeps size and offsets in step with this
		// layout.
		return 1;
	}
	
	@Override
	public int size() {
		return DataWordsPerLane()*2*lanes+2;
	}
	
	public int VehicleCount(int lane) {
		// Low byte at 2+lane*2, high byte one after.
		return ByteUtils.convertMotorolaToIntel(data[2+lane*2+1],data[2+lane*2]);
	}	
	
	@Override
	public String toString() {
		StringBuffer buffer=new StringBuffer();

		for(int i=0;i<this.lanes;i++) {
			buffer.append(this.VehicleCount(i));
			buffer.append(' ');
		}
		return buffer.toString();
	}	
}
