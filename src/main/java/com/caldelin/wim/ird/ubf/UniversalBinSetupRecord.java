/*
 * Base for setup records that keep the station header they were built with and decode their own
 * payload in read from the file's current position.
 */
package com.caldelin.wim.ird.ubf;

import java.io.RandomAccessFile;

public abstract class UniversalBinSetupRecord extends UniversalBinRecord {
	protected final TCCStationHeader stationSetup;

	public UniversalBinSetupRecord(EnumRecordType recType,
			TCCStationHeader stationSetup) {
		super(recType);
		this.stationSetup = stationSetup;
	}

	public abstract void read(RandomAccessFile raf) throws Exception;

}
