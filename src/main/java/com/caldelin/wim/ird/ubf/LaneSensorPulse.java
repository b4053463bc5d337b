/*
 * Reads a seven-byte sensor pulse: three bytes of packed time of day, a three-byte clock reading,
 * and a flags byte holding three lane-shift bits and the activation type. The time becomes
 * milliseconds added to the header's from-date, and the lane number is not in the block but is set
 * separately.
 */
package com.caldelin.wim.ird.ubf;

import com.ixnovia.io.ByteUtils;

import java.io.RandomAccessFile;

public class LaneSensorPulse extends UniversalTrafficDataRecord {

	private int clockReading;

	private int[] hour_min_sec_hund = new int[4];

	private boolean laneShifter08;

	private boolean laneShifter16;

	private boolean laneShifter32;
	
	public EnumTypeOfActivation typeOfActivation;

	private int laneNumber;
	
	public LaneSensorPulse() {
		super(EnumRecordType.LANE_SENSOR_PULSE);
	}

	public final void setLaneNumber(int lane) {
		laneNumber = lane;
	}
	public int getLaneNumber() {
		return laneNumber;
	}
	@Override
	public void read(RandomAccessFile raf, TCCStationHeader stationSetup) throws Exception {
		final byte [] data = new byte[7];

		raf.read(data);
		setHourMinSecHund(data[0], data[1], data[2]);
		
		// time of day in milliseconds
		super.time = ((hour_min_sec_hund[0] * 3600000) + 
				(hour_min_sec_hund[1] * 60000) + 
				(hour_min_sec_hund[2] * 1000) + 
				(hour_min_sec_hund[3] * 10));
		super.time += stationSetup.header.getFromDate();
		clockReading = (int) ByteUtils.bytesToLongLittleEndian(data, 3, 3);
		byte b = data[6];
		laneShifter08 = (b & 0x80) > 0;
		laneShifter16 = (b & 0x40) > 0;
		laneShifter32 = (b & 0x20) > 0;
		typeOfActivation = EnumTypeOfActivation.decode(readSubBitsAsInt(b, 5, 5));

	}

	/**
	 * Splits 24 bits into 5 for hours, 6 for minutes, 6 for seconds and 7 for hundredths; e.g.
	 * 0x53 0xC7 0xB2 gives 10:30:15.50, which read turns into 37815500 ms, and the masks strip the
	 * sign that byte promotion adds.
	 */
	void setHourMinSecHund(byte b1, byte b2, int b3) {
		hour_min_sec_hund[0] = (b1 & 0XF8) >> 3;
		hour_min_sec_hund[1] = ((b1 & 0X07) << 3)+((b2 & 0XE0) >> 5);
		hour_min_sec_hund[2] = ((b2 & 0X1F) << 1)+((b3 & 0X80) >> 7);
		hour_min_sec_hund[3] = b3 & 0X7f;
	}
}
