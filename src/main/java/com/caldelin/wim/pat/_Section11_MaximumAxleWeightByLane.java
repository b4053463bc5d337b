package com.caldelin.wim.pat;

import com.wellalin.traffic.common.ByteUtils;

/** Maximum axle weight by lane section.
 */
class _Section11_MaximumAxleWeightByLane extends _BlockSection {	
	public _Section11_MaximumAxleWeightByLane(byte[] data, int offset, int NL) {
		super(data, offset, NL);
	}	

	@Override
	public int size() {
		// Two header bytes followed by one 2-byte word per data item per lane.
		return DataWordsPerLane()*2*lanes+2;
	}
	
	/** Not used. */
	public int VehicleCount(int lane) {
		return 0;
	}
	
	/** Gets maximum axle weights in kg * 10 for lane.
	 * @param lane Lane (0 based).
	 */
	public int MaximumWeight10Kg(int lane) {
		// Word per lane after the 2-byte header, so lane 1 reads bytes 4 and 5.
		int index=2+lane*2;
		
		// Bytes are passed high then low, so the stored order is low byte first.
		return ByteUtils.convertMotorolaToIntel(data[index+1],data[index]);
	}	
	
	/** Returns string representation of section.
	 */
	@Override
	public String toString() {
		return Integer.toString(this.MaximumWeight10Kg(0));
	}	
}
