package com.caldelin.wim.ird.ubf.timestamp;

import java.io.RandomAccessFile;
import java.util.BitSet;

public class AD_InputSignature extends UBFTimestampRecord {
	long time_increment;
	long time_seconds;
	long sensor_indicator;
	long samples;

	@Override
	public void read(RandomAccessFile raf) throws Exception {
		byte[] data13 = new byte[3];
		raf.read(data13);

		byte[] data45 = new byte[2];
		raf.read(data45);

		set(new byte[] { data13[2], data13[1], data13[0] },
		    new byte[] { data45[1], data45[0] });
	}

	private void set(byte[] bytes13, byte[] bytes45) {
		BitSet b = BitSet.valueOf(bytes13);
		// Bits 0-14 give time_increment, 15-20 time_seconds and 21-22 sensor_indicator;
		// toLongArray() is empty when the range has no set bit, so each read is guarded
		// and a zero field reads as 0.
		time_increment = b.get(0, 15).isEmpty() ? 0 : b.get(0, 15).toLongArray()[0];
		time_seconds = b.get(15, 21).isEmpty() ? 0 : b.get(15, 21).toLongArray()[0];
		long[] l = b.get(21, 23).toLongArray();
		sensor_indicator = (l.length > 0) ? l[0] : 0;

		BitSet b2 = BitSet.valueOf(bytes45);
		samples = b2.get(0, 16).isEmpty() ? 0 : b2.get(0, 16).toLongArray()[0];
	}
}
