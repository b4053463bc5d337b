/*
 * Decodes a 24-byte lane configuration block into public fields, reading two of its bytes
 * according to the storage mode in the station header given at construction. read must run only
 * after that header's storage mode is set. The byte b is kept so that getLaneNumber can take the
 * lane from its upper nibble.
 */
package com.caldelin.wim.ird.ubf;

import com.ixnovia.io.ByteUtils;

import java.io.RandomAccessFile;

public class LaneConfiguration extends UniversalBinSetupRecord{
	public final int index;	
	public String laneInformationString;
	public boolean countOnlyDivideBy2;
	public int totalNumberOfGroups;
	public int groupNumThisLaneAssignedTo;
	public boolean add8ToLaneNum;
	public int firstToLastSensorSpacing;
	public int secondLoopLength;
	public int lowestClassStored;
	public int high8BitsOfSecondLoopLength;
	
	private int unused;
	private String second15CharactersOfSiteID;

	private final byte b;
	
	private EnumLaneMode			LaneMode;
	protected EnumLCRawBinnedAndWIMStorage 	LCRawBinnedAndWIMStorage;
	private EnumCountStorage 		CountStorage;


	/**
	 * b is kept for getLaneNumber and index is stored as given; neither comes from the block.
	 */
	public LaneConfiguration(TCCStationHeader stationSetup, byte b, int index) {
		super(EnumRecordType.LANE_CONFIGURATION, stationSetup);
		this.b = b;
		this.index = index;
	}

	@Override
	public void read(RandomAccessFile raf) throws Exception {

		final byte [] data = new byte[24];
		int pointer = 0;
		raf.read(data);
		
		laneInformationString = readBlockAsString(data, pointer, 15, false);		
		pointer+=15;	
		int byte16 = data[pointer];
		pointer++;
		int byte17 = data[pointer];
		pointer++;
		
		if( stationSetup.header.storageMode == null ){
			throw new Exception("Storage mode is null");
		}
		
		// The bytes are signed and used directly as indexes, so an out-of-range code such as 0 in
		// byte17 throws ArrayIndexOutOfBoundsException; Sensor and Binned_WIM set none of the mode
		// fields.
		switch(stationSetup.header.storageMode) {
		case Raw:
			// Here the lane mode code is the ordinal itself (0 is NORMAL), while byte17 is
			// one-based.
			LaneMode = EnumLaneMode.values()[byte16];
			LCRawBinnedAndWIMStorage =  EnumLCRawBinnedAndWIMStorage.values()[byte17-1];
			break;
		case Count:
			CountStorage = EnumCountStorage.values()[byte16-1];
			break;
		case WIM:
			LCRawBinnedAndWIMStorage = EnumLCRawBinnedAndWIMStorage.values()[byte17-1];
			break;
		case Binned:
			LCRawBinnedAndWIMStorage = EnumLCRawBinnedAndWIMStorage.values()[byte17-1];
			break;
		default:
			break;
		}
		
		// Four fields are packed into this single byte, so pointer advances only after all four
		// are taken.
		countOnlyDivideBy2 = readSubBitsAsInt(data[pointer], 8, 1) == 1;
		totalNumberOfGroups = readSubBitsAsInt(data[pointer], 7, 3);
		groupNumThisLaneAssignedTo= readSubBitsAsInt(data[pointer], 4, 3);
		add8ToLaneNum = readSubBitsAsInt(data[pointer], 1, 1)==1;
		pointer++;		
		firstToLastSensorSpacing = (int) ByteUtils.bytesToLongLittleEndian(data, pointer, 2);
		pointer+= 2;
		secondLoopLength = EnumRecordType.toUnsignedInt(data[pointer]);
		pointer++;
		lowestClassStored = (int)data[pointer];
		pointer++;		
		high8BitsOfSecondLoopLength = (int)data[pointer];
		pointer++;	
		unused =(int) data[pointer];
		pointer++;
	}

	public int getLaneNumber() {
		return (byte)((b & 0XF0) >> 4);
	}
}
