package com.caldelin.wim.ecm;

import java.util.ArrayList;
import java.util.List;

/**
 * The whole content of an ECM COLLECT.CFG file kept as bytes, so that it can be written back
 * unchanged apart from the edits made to its records: the 144-byte header followed by the
 * 1100-byte station records, in file order.
 *
 * @see CollectConfigFileReader#readAsConfigFile(java.io.File)
 * @see CollectConfigFileWriter
 */
public class CollectConfigFile {

	/** Size in bytes of the header that starts the file. */
	public static final int HEADER_LENGTH = 144;

	private final byte[] header = new byte[HEADER_LENGTH];

	private final List<CollectConfigFileReader.CollectConfigStationRecord> records = new ArrayList<CollectConfigFileReader.CollectConfigStationRecord>();

	public CollectConfigFile() {
		super();
	}

	/** The header buffer itself, filled in place by the reader and written as is. */
	public byte[] getHeader() {
		return header;
	}

	/** The station records, a live list. */
	public List<CollectConfigFileReader.CollectConfigStationRecord> getRecords() {
		return records;
	}
}
