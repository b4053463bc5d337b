/*
 * Holds the raw fields of one binary vehicle record and turns them into a Vehicle. Two flag words,
 * bitwise and bitwise2, decide which optional fields exist. setNumAxle must run before the axle
 * buffers are filled. The flags and magicLength must be set before initUnknownSkip sizes the
 * trailing byte block. toVehicle then scales the raw integers and copies only the fields whose
 * flags are set.
 */
package com.caldelin.wim.peek;

import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.filters.TrafficFileDecoder;
import com.ixnovia.io.ByteUtils;

import java.util.ArrayList;

public class PVRVehicleRec implements TrafficFileDecoder.VehicleRecordBuilder {
	protected int bitwise;
	protected final byte[] date = new byte[4];
	protected int flow;
	
	private static final double SPEED_FACTOR = 0.0036;
	private static final double LENGTH_FACTOR = 1e-3;
	private static final double AXLE_WEIGHT_TO_TONNES = 5e-4; 
	private static final double GROSS_WEIGHT_TO_TONNES = 4e-3; 

	/**
	 * Each call appends buffers rather than replacing them: one two-byte spacing buffer per gap
	 * between axles and one two-byte weight buffer per axle, so 3 axles give 2 spacing buffers and
	 * 3 weight buffers.
	 */
	public void setNumAxle(final int numAxle) {
		for (int idx = 1; idx < numAxle; idx++) {
			spacingArray.add(new byte[2]);
		}
		for (int idx = 0; idx < numAxle; idx++) {
			weightArray.add(new byte[2]);
		}
	}
	/**
	 * The axle count is read back from the number of weight buffers, so it stays 0 until
	 * setNumAxle has run.
	 */
	public int numAxle() {
		return weightArray.size();
	}

	protected final ArrayList<byte[]> spacingArray = new ArrayList<byte[]>();
	protected final ArrayList<byte[]> weightArray = new ArrayList<byte[]>();
	
	
	final byte[] speedArray = new byte[2];
	int speed;
	int vClass;
	
	/**
	 * vClass is held zero-based, so a raw 0 reports class 1.
	 */
	public int getVehicleClass(){
		return vClass + 1;
	}
	
	final byte[] magneticLengthArray = new byte[2];
	int magneticLength = 0;
	final byte[] wheelBaseLengthArray = new byte[2];
	int wheelBaseLength = 0;
	
	int bitwise2;
	int status;
	int vehicleNumber;
	int magicLength;
	byte[] unknownSkip;
	
	/**
	 * Sizes the unread remainder of the record as magicLength minus every field the flags account
	 * for, plus three single bytes. Example: 3 axles with gross weight, axle weights, status and
	 * spaces gives 2+6+1+4+3 = 16, so a magicLength of 20 leaves 4 bytes. A magicLength below the
	 * known length makes the array size negative, and the allocation throws.
	 */
	protected void initUnknownSkip() {
		final int numAxles = numAxle();
		int knownLength = 0;
		if (this.hasGrossWeight()) knownLength += 2;
		if (this.hasAxleWeights()) knownLength += numAxles * 2;
		if (this.hasStatusCode()) knownLength++;
		if (this.hasAxleSpaces()) knownLength += (numAxles - 1) * 2;
		knownLength++;
		knownLength++;
		knownLength++;
		final int unknownSkipLen = magicLength - knownLength;
		unknownSkip = new byte[unknownSkipLen];
	}
	

	final byte[] grossWeightArray = new byte[2];
	int grossWeight;
	final byte[] autocalUnknown = new byte[2];
	int numEvents;
	long dateL;

	public boolean hasMagneticLength() {
		return (this.bitwise & 0x20) == 0x20;
	}
	
	public boolean hasWheelbaseLength() {
		return (this.bitwise & 0x40) == 0x40;
	}

	public boolean hasAxles() {
		return (this.bitwise & 1) == 1;
	}
	
	public boolean hasAxleWeights() {
		return (this.bitwise2 & 0x20) == 0x20;
	}
	
	public boolean hasGrossWeight() {
		return (this.bitwise2 & 0x8) == 0x8;
	}

	public boolean hasStatusCode() {
		return (this.bitwise2 & 0x1) == 0x1;
	}
	
	public boolean hasAxleSpaces() {
		return (this.bitwise2 & 0x10) == 0x10;
	}
	
	public boolean hasAutocalibration() {
		return (this.bitwise2 & 0x80) == 0x80;
	}
	
	@Override
	public Vehicle toVehicle() throws Exception {
		final Vehicle result = new Vehicle(numAxle());
		result.setId(vehicleNumber);
		result.setVendorstatus(this.status);
		
		result.setVehicleClass(this.getVehicleClass());
		// A raw speed of 25000 becomes 90.0 here.
		result.setSpeed(this.speed * SPEED_FACTOR);
		if(this.hasMagneticLength()){
			result.setLength(this.magneticLength * LENGTH_FACTOR);
		}
		if(this.hasWheelbaseLength()){
			//TODO: Add WHeelbases to record type
		}
		
		if(this.hasStatusCode()){
			result.setVendorstatus(this.status);
		}
		if(this.hasGrossWeight()){
			// A raw gross weight of 5000 becomes 20.0.
			result.setGrossMass(this.grossWeight * GROSS_WEIGHT_TO_TONNES);
		}
		// Axle 0 gets no spacing. Axle idx takes gap buffer idx-1, read little-endian, so a raw
		// 1350 becomes 1.35.
		if(this.hasAxleSpaces()){
			for(int idx=1; idx < this.numAxle(); idx++){
				final byte[] spacingArray = this.spacingArray.get(idx - 1);
				final double valueMeters = ByteUtils.bytesToLongLittleEndian(spacingArray, 0, spacingArray.length) * 1e-3;
				result.getAxle(idx).setSpacing(valueMeters);			
			}
		}
		if(this.hasAxleWeights()){
			for(int idx=0; idx < this.numAxle(); idx++){
				final byte[] weightArray = this.weightArray.get(idx);
				// A raw little-endian axle weight of 16000 becomes 8.0.
				result.getAxle(idx).setMass(ByteUtils.bytesToLongLittleEndian(weightArray, 0, weightArray.length) * AXLE_WEIGHT_TO_TONNES);			
			}
		}
		
		result.setTime(dateL);
		
		return result;
	}
}
