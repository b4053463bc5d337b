package com.caldelin.wim.pat;

import com.wellalin.traffic.common.ByteUtils;

/** Base class of PAT file section.
 */
abstract class _BlockSection {
	/** Section data. */ 
	protected byte[] data=new byte[224]; 
	
	/** Lanes. */
	protected int lanes;

	public _BlockSection(byte[] data,int offset,int lanes) {
		// Copies at most 224 bytes and never reads past the source; a short source leaves the tail
		// zero.
		int length=Math.max(0,Math.min(data.length-offset,this.data.length));
		System.arraycopy(data,offset,this.data,0,length);
		this.lanes=lanes;
	} 
	
	/** Gets section identifier.
	 */
	public final int getId() {
		// Byte 0 is the section id and byte 1 the words per lane, both unsigned.
		return ByteUtils.signedToUnsigned(data[0]);
	}
	
	/** Data words per lane. */
	public int DataWordsPerLane() {
		return ByteUtils.signedToUnsigned(data[1]);
	}
	
	/** Size of section.
	 * @return Size of section.
	 */
	public abstract int size();
	
	/** Number of vehicles per lane.
	 * @param lane Lane.
	 */
	public abstract int VehicleCount(int lane);

	/** Returns string representation of section.
	 */
	@Override
	public String toString() {
		StringBuffer result=new StringBuffer();
		
		result.append(" Volume=");
		result.append(this.VehicleCount(1));
		result.append(' ');
		for(int i=0;i<data.length;i++) {
			result.append(data[i]);
			result.append(' ');
		}
		return result.toString();
	}
}
