/*
 * Decodes a section of vehicle counts per lane and per length bin from a copied byte block. Byte 1
 * gives the number of bins. Bytes 2-3 give the lowest bin length and bytes 4-5 the bin step. The
 * per-lane counts follow from byte 6, one 16-bit word per bin, each decoded with
 * ByteUtils.convertMotorolaToIntel.
 */
package com.caldelin.wim.pat;

import com.wellalin.traffic.common.ByteUtils;

/** Vehicle counts by length bin by lane section.
 */
class _Section16_VehicleCountByLengthBinByLane extends _BlockSection {
	
	public _Section16_VehicleCountByLengthBinByLane(byte[] data, int offset, int NL) {
		super(data, offset, NL);
	}
	
	@Override
	public int size() {
		// The six header bytes plus two bytes per bin per lane. For example, 10 bins and 2 lanes
		// give 46.
		return DataWordsPerLane()*2*lanes+6;
	}
	
	public int numberOfBins() {
		return DataWordsPerLane();
	}
	
	/**
	 * Sums every bin of the zero-based lane.
	 */
	public int VehicleCount(int lane) {
		int result=0;

		for(int i=0;i<this.numberOfBins();i++)
			result+=this.NumberInLengthBin(lane,i);
		
		return result;	
	}	
	
	public int LengthLowBin() {
		return ByteUtils.convertMotorolaToIntel(data[3],data[2]);
	}
	
	public int LengthStepBin() {
		return ByteUtils.convertMotorolaToIntel(data[5],data[4]);
	}
	
	/** Gets number of vehicles in defined length bin for defined lane.
	 * @param lane Lane.
	 * @param bin Length bin.
	 */
	public int NumberInLengthBin(int lane,int bin) {
		// Lanes are laid out one after another. With 10 bins, lane 1 bin 3 starts at 6+20+6 = 32
		// and reads bytes 32-33. Offsets past the 224-byte copy throw
		// ArrayIndexOutOfBoundsException.
		int offset=6+(lane*(this.numberOfBins())*2)+bin*2;
		return ByteUtils.convertMotorolaToIntel(data[offset+1],data[offset]);
	}
	
	@Override
	public String toString() {
		StringBuffer buffer=new StringBuffer();
		
		buffer.append(this.LengthLowBin());
		buffer.append(' ');
		buffer.append(this.LengthStepBin());
		buffer.append(" : ");
		for(int lane=0;lane<this.lanes;lane++) {
			for(int i=0;i<(this.numberOfBins());i++) {
				buffer.append(this.NumberInLengthBin(lane,i));
				buffer.append(' ');
			}				 
			buffer.append(" | ");
		}
		return buffer.toString();
	}
}
