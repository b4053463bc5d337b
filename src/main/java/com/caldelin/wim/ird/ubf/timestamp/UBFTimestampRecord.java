/*
 * Base type whose subclasses read their own bytes and may set time.
 */
package com.caldelin.wim.ird.ubf.timestamp;

import java.io.RandomAccessFile;

public abstract class UBFTimestampRecord {
	public long time;

	protected abstract void read(RandomAccessFile raf) throws Exception;
}
