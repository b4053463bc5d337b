/*
 * Reads a four-byte lane error record: a three-byte time that readTimeWithHund turns into
 * super.time, then one byte that supplies both the lane-shift flag and the error number. It
 * reports one record per period at index 0 and adds nothing to hourly tallies.
 */
package com.caldelin.wim.ird.ubf;

import com.wellalin.traffic.common.HourlyTallyRecord;
import com.ixnovia.io.ByteUtils;

import java.io.RandomAccessFile;
import java.util.GregorianCalendar;

public class LaneErrorSnMis extends UniversalTallyRecord {
	
	private boolean laneShift;

	private int errorNumberSnMis;
	
	public LaneErrorSnMis() {
		super(EnumRecordType.LANE_ERROR_SNMIS);
	}

	@Override
	public boolean hasMultiplePerPeriod() {
		return false;
	}
	@Override
	public void setIndexWithinPeriod(int index) {

	}

	@Override
	public int getIndexWithinPeriod() {
		return 0;
	}

	@Override
	public void read(RandomAccessFile raf , TCCStationHeader header) throws Exception {
		final byte[] data= new byte[4];
		int pointer = 0;
		raf.read(data);
		super.time = readTimeWithHund((int) ByteUtils.bytesToLongBigEndian(data, pointer, 3));
		pointer += 3;
		// Both setters read the same byte and take different bit fields from it.
		setLaneShift(data[pointer]);
		setErrorNumberSnMis(data[pointer]);
	}

	@Override
	public void toTally(TCCStationHeader header, HourlyTallyRecord hourlyTally, GregorianCalendar gc, int recordInterval) {

	}

	public void setLaneShift(int value) {
		laneShift = (readSubBitsAsInt(value,8,1)==1);
	}
	
	public void setErrorNumberSnMis(int value) {		
		errorNumberSnMis = readSubBitsAsInt(value,7,7);
	}
}
