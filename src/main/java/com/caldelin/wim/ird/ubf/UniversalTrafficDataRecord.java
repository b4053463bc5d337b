/*
 * Base for traffic records with a time in milliseconds that each subclass sets in read, which lets
 * UniversalBinRecordList track the earliest record and expose it through TimedObject.
 */
package com.caldelin.wim.ird.ubf;

import solvedex.traffic.formats.TimedObject;

import java.io.RandomAccessFile;

public abstract class UniversalTrafficDataRecord extends UniversalBinRecord
		implements TimedObject {
	protected long time;

	public long getTime() {
		return time;
	}

	public UniversalTrafficDataRecord(EnumRecordType recType) {
		super(recType);
	}

	public abstract void read(RandomAccessFile raf,
			TCCStationHeader stationSetup) throws Exception;

}
