/*
 * Decodes a section of average speed per vehicle class per lane. Byte 1 gives the number of
 * classes, and from byte 2 each lane has one 16-bit word per class, stored in hundredths.
 * VehicleCount is fixed at 0 for this section.
 */
package com.caldelin.wim.pat;

import com.wellalin.traffic.common.ByteUtils;

class _Section3_SpeedByClassByLane extends _BlockSection {
	public _Section3_SpeedByClassByLane(byte[] data, int offset, int NL) {
		super(data, offset, NL);
	}
	
	public int size() {
		return DataWordsPerLane()*2*lanes+2;
	}		
	
	public int numberOfClasses() {
		return this.DataWordsPerLane();
	}
	
	@Override
	public int VehicleCount(int lane) {
		return 0;
	}
	
	/** Returns average speed for defined lane and class.
	 * @param lane Lane (0 based).
	 * @param vehclass Vehicle class (0 based).
	 */
	public double AverageSpeedForClass(int lane,int vehclass) {
		// With 13 classes, lane 1 class 2 reads bytes 32-33 (2+26+4). A stored word of 6543
		// returns 65.43.
		int index=2+(lane*this.numberOfClasses()*2)+vehclass*2;
		int result=ByteUtils.convertMotorolaToIntel(data[index+1],data[index]);
		return result/100.0;
	}
	
	
	@Override
	public String toString() {
		StringBuffer buffer=new StringBuffer();

		for(int lane=0;lane<this.lanes;lane++) {
			for(int i=0;i<this.numberOfClasses();i++) {
				buffer.append(this.AverageSpeedForClass(lane,i));
				buffer.append(' ');
			}				 
			buffer.append(" | ");
		}
		return buffer.toString();
	}
}
