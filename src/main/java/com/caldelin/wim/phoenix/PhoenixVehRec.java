/*
 * Holds the raw bytes of one vehicle record and converts them to a Vehicle with id, time, speed,
 * length and the spacings between axles.
 */
package com.caldelin.wim.phoenix;

import com.wellalin.traffic.common.ByteUtils;
import com.wellalin.traffic.common.Vehicle;

class PhoenixVehRec {
	
	public static int FIXED_LENGTH = 10;
	public static int OPTIONAL_FIXED_LENGTH = 5;

	public byte[] fixed = new byte[FIXED_LENGTH];
	public byte[] optionalfixed = new byte[OPTIONAL_FIXED_LENGTH];
	public byte[] variable;
	
	public PhoenixVehRec() {
		
	}
	
	/**
	 * A zero in the last fixed byte marks a record that carries the optional 5 bytes and the axle
	 * spacings.
	 */
	public boolean hasVariablePart() {
		return fixed[FIXED_LENGTH-1] == 0;
	}
	
	public void setVariable(byte[] variable) {
		this.variable = variable;
	}
	
	public int numAxles() {
		// Count is a signed single byte, so values of 128 and above read as negative.
		return optionalfixed[4];
	}
	
	public int speed() {
		return optionalfixed[3] & 0xFF;
	}
	
	public int length() {
		return ByteUtils.convertMotorolaToIntel(optionalfixed[2],optionalfixed[1]);
	}
	
	/**
	 * Bytes 3 to 6 give seconds, which are scaled to milliseconds.
	 */
	public long getTime() {
		return(ByteUtils.convertMotorolaToIntel(fixed[3], fixed[4], fixed[5], fixed[6])*1000L);
	}

	/**
	 * Without a variable part the optional bytes stay zero, so axles, speed and length are 0 and
	 * no spacing is read.
	 */
	public Vehicle toVehicle() {
		Vehicle result = new Vehicle(numAxles());
		
		result.setId(ByteUtils.convertMotorolaToIntel(fixed[1], fixed[0]));
		
		result.setTime(getTime());
		result.setSpeed(speed());
		// Length is divided by 100, so 1250 becomes 12.5.
		result.setLength(length()/100.0);
		
		// A vehicle with n axles has n-1 spacings: with 3 axles, byte pairs 0-1 and 2-3 go to
		// axles 1 and 2.
		for(int i=0;i<numAxles()-1;i++) {
			int spacing = ByteUtils.convertMotorolaToIntel(variable[i*2+1],variable[i*2]);
			result.getAxle(i+1).setSpacing(spacing/100.0);
		}
		return result;
	}
	
}
