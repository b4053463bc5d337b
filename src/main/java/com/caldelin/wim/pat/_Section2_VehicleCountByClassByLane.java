package com.caldelin.wim.pat;

import com.wellalin.traffic.common.ByteUtils;

class _Section2_VehicleCountByClassByLane extends _BlockSection {			
	public _Section2_VehicleCountByClassByLane(byte[] data, int offset, int NL) {
		super(data, offset, NL);
	}
	
	public int size() {
		return DataWordsPerLane()*2*lanes+2;
	}	
		
	public int numberOfClasses() {
		return this.DataWordsPerLane();
	}
	
	/** Number of vehicles by lane.
	 * @param lane Lane (0 based).
	 */
	public int VehicleCount(int lane) {
		int result=0;

		for(int i=0;i<this.numberOfClasses();i++)
			result+=this.VehicleClassCount(lane,i);
		
		return result;	
	}
	
	/** Returns number of vehicles for lane and class.
	 * @param lane Lane (0 based).
	 * @param vehclass Vehicle class (0 based).
	 */
	public int VehicleClassCount(int lane,int vehclass) {
		// With 13 classes, lane 1 class 0 starts at byte 2+26=28.
		int index=2+(lane*this.numberOfClasses()*2)+vehclass*2;
		int result=ByteUtils.convertMotorolaToIntel(data[index+1],data[index]);
		return result;
	}
	 
	private void setVehicleClassCount(int lane,int vehclass,int value) {
		byte[] result=new byte[4];

		// Only the lower two bytes are kept, so sums above the range of one 16-bit word lose their
		// high bits.
		ByteUtils.convertIntegerBytes(value,result);

		int index=2+(lane*this.numberOfClasses()*2)+vehclass*2;

		data[index+1]=result[1];
		data[index]=result[0];
	}
	
	/** Returns vehicle count for this lane in this section.
	 * @param lane Lane (0 based).
	 * @return Vehicle count for this lane in this section.
	 */
	public int getLaneCount(int lane) {
		int result=0;
		for(int i=0;i<this.numberOfClasses();i++)
			result+=this.VehicleClassCount(lane,i);
		return result;
	}	
	
	/**
	 * Adds the other section's counts into this one; a null section or a differing class count is
	 * silently ignored.
	 */
	public void add(_Section2_VehicleCountByClassByLane section) {
		if(section==null)
			return;
		
		if(section.numberOfClasses()!=this.numberOfClasses())
			return;
		
		// Iterates over this section's lane count, which the other section is assumed to cover.
		for(int lane=0;lane<this.lanes;lane++)
			for(int i=0;i<this.numberOfClasses();i++) {
				int newvalue=this.VehicleClassCount(lane,i)+section.VehicleClassCount(lane,i);
				this.setVehicleClassCount(lane,i,newvalue);	
			}						
	}
	
	@Override
	public String toString() {
		StringBuffer buffer=new StringBuffer();
	
		for(int lane=0;lane<this.lanes;lane++) {
			buffer.append(this.getLaneCount(lane));
			buffer.append(' ');
		} 
		buffer.append(" : ");
		
		for(int lane=0;lane<this.lanes;lane++) {
			for(int i=0;i<this.numberOfClasses();i++) {
				buffer.append(this.VehicleClassCount(lane,i));
				buffer.append(' ');
			}				 
			buffer.append(" | ");
		}
		return buffer.toString();
	}
}
