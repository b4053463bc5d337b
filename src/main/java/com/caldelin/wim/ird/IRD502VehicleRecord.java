/*
 * Record for the 1067 format that takes its values from a 30-byte fixed block filled by
 * IRD502FileReader. Lane is byte 8, the axle marker byte 10, speed byte 13 and axle count byte 14;
 * seconds come from big-endian bytes 3 to 6.
 */
package com.caldelin.wim.ird;

import com.wellalin.traffic.common.ByteUtils;

public class IRD502VehicleRecord extends IRD50XVehicleRecord {
	protected final byte[] fixed = new byte[30];
	protected byte[] variable = new byte[80];
	
	@Override
	public boolean hasAxles() {
		return fixed[10] == 12;
	}

	@Override
	public int getNaxles() {
		// The byte is signed, so counts above 127 come back negative.
		return fixed[14];
	}

	@Override
	public int getSpeed() {
		return ByteUtils.signedToUnsigned( fixed[13] );
	}

	@Override
	public int getLane() {
		return ByteUtils.signedToUnsigned( fixed[8] );
	}

	@Override
	public int getVehclass() {
		return 0;
	}

	@Override
	public long getNumberOfSeconds() {
		return ByteUtils.convertMotorolaToIntel(fixed[3], fixed[4], fixed[5], fixed[6]);
	}
}
