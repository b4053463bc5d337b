/*
 * Reads the loop class table setup: three leading bytes give a board number, an EPROM version and
 * a table count, then one 128-byte entry per table is read as a single block and parsed into a
 * private Data array. Entries are fixed width, so each field is taken at a running offset within
 * the block.
 */
package com.caldelin.wim.ird.ubf;

import com.ixnovia.io.ByteUtils;

import java.io.RandomAccessFile;

public class LoopClassTableConfiguration extends UniversalBinSetupRecord {
    private int loopBoardNumber;
    private int loopBoardEPROMVersion;
    private int numberofClassTables;
    private Data[] records;

    public LoopClassTableConfiguration(TCCStationHeader stationSetup) {
	super(EnumRecordType.LOOP_CLASS_TABLE_CONFIGURATION, stationSetup);
    }

    @Override
    public void read(RandomAccessFile raf) throws Exception {
	loopBoardNumber = raf.readByte();
	loopBoardEPROMVersion = raf.readByte();
	// readByte is signed, so a count above 127 comes back negative and the array allocation below
	// throws; a count of 0 gives an empty array and reads nothing.
	numberofClassTables = raf.readByte();
	int length = numberofClassTables * 128;
	records = new Data[numberofClassTables];
	
	byte[] data = new byte[length];
	raf.read(data);
	int pointer = 0;
	
	for (int idx = 0; idx < numberofClassTables; idx++) {
	    Data d = new Data();
	    d.tableNumber = data[pointer];
	    pointer++;
	    d.tableLocationInMemory = (int) ByteUtils.bytesToLongBigEndian(data, pointer, 2);
	    pointer+=2;
	    d.tableusingnow = data[pointer];
	    pointer++;
	    d.lengthOfEntireTable = (int) ByteUtils.bytesToLongBigEndian(data, pointer, 2);
	    pointer+=2;
	    d.matchingSiteId = readBlockAsString(data, pointer, 30, false);
	    pointer+=30;
	    d.tableActive = data[pointer];
	    pointer++;
	    d.tablePriority = data[pointer];
	    pointer++;
	    d.loopClassTableName = readBlockAsString(data, pointer, 30, false);
	    pointer+=30;
	    d.axleClassFileName = readBlockAsString(data, pointer, 30, false);
	    pointer+=30;
	    d.versionNumberOfThisTable = (int) ByteUtils.bytesToLongBigEndian(data, pointer, 2);
	    pointer+=2;
	    d.tableDateMonth = data[pointer];
	    pointer++;
	    d.tableDateDay = data[pointer];
	    pointer++;
	    d.tableDateYear = data[pointer];
	    pointer++;
	    d.tableDateHour = data[pointer];
	    pointer++;
	    d.tableDateMinute = data[pointer];
	    pointer++;
	    d.tableDateSecond = data[pointer];
	    pointer++;
	    // Skipping these 22 bytes makes the fields add up to 128 (1+2+1+2+30+1+1+30+30+2+6+22), so
	    // the next entry starts on its boundary.
	    pointer += 22;
	    records[idx] = d;
	}
    }

    /**
     * Holds one parsed table entry; its multi-byte numbers come through the big-endian helper, and
     * the six date bytes are kept as raw values.
     */
    private static class Data {
	private int tableNumber;
	private int tableLocationInMemory;
	private int tableusingnow;
	private int lengthOfEntireTable;
	private String matchingSiteId;
	private int tableActive;
	private int tablePriority;
	private String loopClassTableName;
	private String axleClassFileName;
	private int versionNumberOfThisTable;
	private int tableDateMonth;
	private int tableDateDay;
	private int tableDateYear;
	private int tableDateHour;
	private int tableDateMinute;
	private int tableDateSecond;
	private byte[] unused;
    }
}
