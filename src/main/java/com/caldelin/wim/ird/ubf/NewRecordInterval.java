/*
 * Reads a two-byte interval value through the little-endian helper and exposes it through
 * getInterval, which returns 0 until read runs.
 */
package com.caldelin.wim.ird.ubf;

import com.ixnovia.io.ByteUtils;

import java.io.RandomAccessFile;

public class NewRecordInterval extends UniversalTrafficDataRecord {

	private int interval;

	public NewRecordInterval() {
		super(EnumRecordType.NEW_RECORD_INTERVAL);
	}

	@Override
	public void read(RandomAccessFile raf, TCCStationHeader header) throws Exception {
		final byte[] data = new byte[2];
		raf.read(data);
		int pointer = 0;
		interval = (int) ByteUtils.bytesToLongLittleEndian(data, pointer, 2);
		pointer += 2;
	}

	public int getInterval() {
		return interval;
	}


}
