/*
 * Decodes a four-byte temperature record: a little-endian packed time of day, then internal and
 * external temperatures as signed bytes.
 */
package com.caldelin.wim.ird.ubf;

import com.wellalin.traffic.common.TimeUtils;
import com.ixnovia.io.ByteUtils;

import java.io.RandomAccessFile;

public class WIMTemperatureData extends UniversalTrafficDataRecord {
	private int currentInternalWIMBoardTemperature;
	private int currentExternalRoadWIMBoardTemperature;

	public WIMTemperatureData() {
		super(EnumRecordType.WIM_TEMPERATURE_DATA);
	}

	public void read(RandomAccessFile raf, TCCStationHeader header)
			throws Exception {
		byte data[] = new byte[4];
		raf.read(data);
		
		int pointer = 0;
		int time = (int) ByteUtils.bytesToLongLittleEndian(data, pointer, 2);
		// Bits 15 to 11 hold the hour and bits 10 to 5 the minute, with the low five bits ignored;
		// 0x6140 gives 12:10, stored in the inherited time field as milliseconds after midnight.
		int hour = (time & 0xf800) >> 11;
		int min = (time & 0x07e0) >> 5;
		super.time = hour * TimeUtils.MSEC_IN_HOUR + min * TimeUtils.MSEC_IN_MINUTE;

		pointer += 2;
		currentInternalWIMBoardTemperature = (int) data[pointer]; pointer ++;
		currentExternalRoadWIMBoardTemperature = (int) data[pointer]; pointer ++;

	}
}
