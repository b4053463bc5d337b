/*
 * Reads nine bytes into a local buffer and discards them, setting no fields.
 */
package com.caldelin.wim.ird.ubf.timestamp;

import java.io.RandomAccessFile;

public class BluetootAddress extends UBFTimestampRecord {

	@Override
	public void read(RandomAccessFile raf) throws Exception {
		byte[] data = new byte[9];
		raf.read(data);
	}

}
