/*
 * Decodes a piezo channel setup record: a shared head of threshold, gain and a two-byte timeout,
 * followed by one of two layouts chosen from a bit of the gain byte.
 */
package com.caldelin.wim.ird.ubf;

import com.ixnovia.io.ByteUtils;

import java.io.RandomAccessFile;

public class WIMPiezoChannelSetup extends UniversalBinSetupRecord {
	private int threshold;
	private int gain;
	private int timeout;
	
	private int baselineThreshold;
	private int userCalibration;
	
	private int autoCalibrationConfiguration;
	private int autoCalibrationSetting1;
	private int autoCalibrationSetting2;
	private int autoCalibrationSetting3;
	private int autoCalibrationSetting4;
	private int currentAutoCalibrationValue;
	
	private int CAGNumberOfVehicles;
	private int CAGClassRange;
	private int AC2NumberOfVehicles;
	private String Unused;

	public WIMPiezoChannelSetup(TCCStationHeader stationSetup) {
		super(EnumRecordType.WIM_PIEZO_CHANNEL_SETUP, stationSetup);
	}

	@Override
	public void read(RandomAccessFile raf) throws Exception {
		// Sized for the longer layout; the other layout uses only its first seven bytes.
		byte [] data = new byte [17];
		int pointer = 0;
		raf.read(data);
		
		// Single-byte fields are signed bytes widened to int, so 0xFF reads as -1.
		threshold = (int) data[pointer];		pointer ++;
		gain = (int) data[pointer];  			pointer ++;
		// Two-byte fields in this record are big-endian, unlike the little-endian value in
		// WIMPiezoChannelAutoCalSetting.
		timeout = (int) ByteUtils.bytesToLongBigEndian(data, pointer, 2);	pointer += 2;
		// When readSubBitsAsInt(gain, 8, 1) is zero the longer calibration layout follows;
		// otherwise three single-byte counts follow.
		if(isWIMorPiezoBoardV4(gain)){
			baselineThreshold = (int) data[pointer];	pointer ++;
			userCalibration = (int) ByteUtils.bytesToLongBigEndian(data, pointer, 2); pointer += 2;
			autoCalibrationConfiguration = (int) data[pointer];	pointer ++;
			autoCalibrationSetting1 = (int) ByteUtils.bytesToLongBigEndian(data, pointer, 2);  pointer += 2;
			autoCalibrationSetting2 = (int) ByteUtils.bytesToLongBigEndian(data, pointer, 2);  pointer += 2;
			autoCalibrationSetting3 = (int) data[pointer];	pointer ++;
			autoCalibrationSetting4 = (int) data[pointer];	pointer ++;
			currentAutoCalibrationValue = (int) ByteUtils.bytesToLongBigEndian(data, pointer, 2); pointer += 2;
		}else{
			CAGNumberOfVehicles = (int) data[pointer]; pointer ++;
			CAGClassRange = (int) data[pointer]; pointer++;
			AC2NumberOfVehicles = (int) data[pointer]; pointer ++;
		}
		
	}
	
	
	private boolean isWIMorPiezoBoardV4 (int gainValue){
		return readSubBitsAsInt( gainValue, 8, 1 ) == 0;
	}
	
	}
