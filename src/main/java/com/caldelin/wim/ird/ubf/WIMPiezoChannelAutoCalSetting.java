/*
 * Decodes a three-byte setup record: one gain byte followed by a two-byte little-endian auto
 * calibration value.
 */
package com.caldelin.wim.ird.ubf;

import com.ixnovia.io.ByteUtils;

import java.io.RandomAccessFile;

public class WIMPiezoChannelAutoCalSetting extends UniversalBinSetupRecord {
	private int currentGain;
	private int currentAutoCalibrationValue;
	
	public WIMPiezoChannelAutoCalSetting(TCCStationHeader stationSetup) {
		super(EnumRecordType.WIM_PIEZO_CHANNEL_AUTO_CAL_SETTING, stationSetup);
	}

	public void read(RandomAccessFile raf) throws Exception {
		byte[] data = new byte[3];
		int pointer = 0;
		raf.read(data);
		
		// The cast keeps Java's signed byte, so stored values above 127 come out negative.
		currentGain = (int) data[pointer];						pointer ++;
		currentAutoCalibrationValue = (int) ByteUtils.bytesToLongLittleEndian(data, pointer, 2); pointer += 2;

	}
}
