/*
 * Unpacks a two-byte date into day, month and year and stores the matching calendar value, in
 * milliseconds, in time.
 */
package com.caldelin.wim.ird.ubf.timestamp;

import solvedex.traffic.formats.RawFmtUtils;

import java.io.RandomAccessFile;
import java.util.BitSet;

public class CurrentDate extends UBFTimestampRecord {
	int day;
	int month;
	int year;

	@Override
	public void read(RandomAccessFile raf) throws Exception {
		byte[] data = new byte[2];
		raf.read(data);

		// The bytes are swapped because BitSet.valueOf is little-endian, so day takes bits 0-4,
		// month 5-8 and year 9-15.
		BitSet b = BitSet.valueOf(new byte[] { data[1], data[0] });
		set(b);
	}

	private void set(BitSet b) {
		day = (int) b.get(0, 5).toLongArray()[0];
		month = (int) b.get(5, 9).toLongArray()[0];
		year = (int) b.get(9, 16).toLongArray()[0];
		time = RawFmtUtils.newGregorianCalendar(year + 2000, month - 1, day, 0)
		    .getTimeInMillis();
	}
}
