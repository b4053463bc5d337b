/*
 * Base for other-data records: the type is fixed at construction, and read decodes the payload
 * with the station header passed per call.
 */
package com.caldelin.wim.ird.ubf;

import java.io.RandomAccessFile;

public abstract class UniversalOtherDataRecord {
	public final EnumOtherDataRecordType recType;

	public UniversalOtherDataRecord(EnumOtherDataRecordType r) {
		this.recType = r;
	}

	public abstract void read(RandomAccessFile raf, TCCStationHeader stationSetup)
			throws Exception;
}
