/*
 * Reads a fixed-size binary header block from a RandomAccessFile and takes a BCD-coded start date
 * and hour, two version strings and speed bin bytes from fixed offsets. The start time is built
 * from those fields with minutes and seconds set to zero.
 */
package com.caldelin.wim.mikros;

import com.wellalin.traffic.common.ByteUtils;
import com.wellalin.traffic.common.TimeUtils;

import java.io.RandomAccessFile;

@SuppressWarnings("unused")
class _MikrosHeader {

	public static final int SIZE = 949;


	String fileVersion;

	String telcomVersion;

	int year;

	int month;

	int day;

	int hour;

	long startTime;

	int[] speedBins = new int[10];

	int numLanes = 4;

	final int numClasses = 14;

	int minutesInPeriod = 60;

	public _MikrosHeader(RandomAccessFile raf) throws Exception {
		byte[] partA = new byte[SIZE];
		raf.read(partA);
		init(partA);
	}

	private void init(byte[] data) throws Exception {
		year = convertBcdValue(data[605]);
		month = convertBcdValue(data[606]);
		day = convertBcdValue(data[607]);
		hour = convertBcdValue(data[608]);

		startTime = TimeUtils.newCalendar(
				TimeUtils.fixY2K(year), 
				month - 1, 
				day, 
				hour, 0, 0, 0).getTimeInMillis();
		// Both strings are decoded with the platform's default charset.
		this.telcomVersion = new String(data, 40, 5);
		this.fileVersion = new String(data, 21, 4);
		for (int i = 0; i < 8; i++) {
			this.speedBins[i] = ByteUtils.signedToUnsigned(data[0x84 + i]);
		}
	}
	
	/**
	 * Converts a BCD encoded value (e.g. 0x25) to its decimal value (25).
	 */
	private int convertBcdValue(int value) { 
		// The high nibble gives the tens and the low nibble the units, so 0x31 gives 31.
		return ((value >> 4) & 0x0F) * 10 + (value & 0x0F);
	}
}
