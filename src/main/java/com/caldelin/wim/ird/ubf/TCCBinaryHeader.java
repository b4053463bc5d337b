/*
 * Decodes the fixed 79-byte binary header into public fields: station text, start and end times, a
 * flags byte for storage mode, date and number formats, lane count, creating unit type and
 * version, interval flags and a table of five record intervals. When the interval flags mark
 * expanded site info, a further 165-byte block is read straight after it into expandedSiteInfo.
 * read therefore expects the file position at the header's first byte. Vehicle records use
 * numberFormat, unitType and creatingUnitVersionNumber to pick unit conversions, and tally records
 * use numberOfActiveLanes to size their per-lane data.
 */
package com.caldelin.wim.ird.ubf;

import com.wellalin.traffic.common.TimeUtils;
import com.ixnovia.io.ByteUtils;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class TCCBinaryHeader extends UniversalBinSetupRecord
{
	public EnumRecordType recType;
	public String stationId;
	public long fromDate;
	public long toDate;
	public String description1;
	public String description2;
	public String fileNames;
	public int deviceID;
	public EnumStorageModeOfFile storageMode;
	public EnumDateFormat dateFormat;
	public EnumNumberFormat numberFormat;
	public boolean RealTimePollingFlag;
	public int numberOfActiveLanes;
	public EnumCreatingUnitIDNumber unitType;
	public int creatingUnitVersionNumber;
	public boolean  independentVolumeStore;
	public boolean  expandedSiteInfoDataAttached; //with 165-byte
	public boolean  specialVehicleMarkers;
	public boolean  advancedTimestampFormat;
	public int numberOfDifferentRecordIntervals;
	public final int [] lengthOfInterval = new int[5];
	public final int [] startOfInterval = new int [5];
	public String last5CharactersOfSiteID;
	public int dataSecurityStorageValue;
	public final TCCBinaryExpandedSiteInfo expandedSiteInfo = new TCCBinaryExpandedSiteInfo();
	
	public TCCBinaryHeader(TCCStationHeader stationSetup) 	{super(EnumRecordType.FILE_HEADER, stationSetup);	} 

	@Override
	public void read(RandomAccessFile raf) throws Exception
	{
		int headerPointer=0;
		// The buffer holds only the fixed part; the optional 165-byte block is read separately by
		// readExtendedHeader165.
		byte[] data = new byte[(143 - 64)]; // 79 bytes
		
		raf.read(data);
		
		// With stopOnNull set, NUL bytes are dropped rather than ending the string, and the result
		// is trimmed.
		stationId = readBlockAsString(data, headerPointer, 10, true);
		headerPointer += 10;//10
		description1 = readBlockAsString(data, headerPointer, 15, true);
		headerPointer += 15;//25
		description2 = readBlockAsString(data, headerPointer, 15, true);
		headerPointer += 15;//40
		// The date is a packed 16-bit big-endian value decoded by readDate, while most later
		// multi-byte fields are little-endian.
		int startDate = (int) ByteUtils.bytesToLongBigEndian(data,headerPointer,2);
		headerPointer += 2;//42
		int startHour = (int) data[headerPointer];
		headerPointer++;//43
		int startMinute = (int) data[headerPointer];
		headerPointer++;//44
		this.fromDate = decodeHeaderDate(startDate, startHour, startMinute);
		
		int endDate = (int) ByteUtils.bytesToLongBigEndian(data,headerPointer,2);
		headerPointer += 2;//46
		int endHour = (int) data[headerPointer];
		headerPointer++;//47
		int endMinute = (int) data[headerPointer];
		headerPointer++;//48
		this.toDate = decodeHeaderDate(endDate, endHour, endMinute);
		
		//read header byte 49
		int flagsByte = (int) data[headerPointer];
		headerPointer++;//49
		storageMode = EnumStorageModeOfFile.decodeFromInt(flagsByte);
		dateFormat = EnumDateFormat.decodeFromInt(flagsByte);
		numberFormat = EnumNumberFormat.decodeFromInt(flagsByte);
		RealTimePollingFlag = (readSubBitsAsInt(flagsByte, 1, 1)==1); 

	//read header byte 50
		numberOfActiveLanes = (int) data[headerPointer];
		headerPointer++;//50
		
	//read header byte 51
		
		int idNum = (int) ByteUtils.bytesToLongLittleEndian(data,headerPointer,1);
		unitType = EnumCreatingUnitIDNumber.decode(idNum);
		headerPointer++;//51

	//read header bytes 52-53
		creatingUnitVersionNumber = (int) ByteUtils.bytesToLongLittleEndian(data,headerPointer,2);
		headerPointer += 2;//53
	//read header byte 54
		int intervalFlags = (int) data[headerPointer];
		independentVolumeStore =(intervalFlags & 0x80) != 0; 
		expandedSiteInfoDataAttached = (intervalFlags & 0x40) != 0;
		specialVehicleMarkers = (intervalFlags & 0x20) != 0;
		advancedTimestampFormat = (intervalFlags & 0x10) != 0;
		boolean unused = (intervalFlags & 0x08) != 0;
		numberOfDifferentRecordIntervals = intervalFlags & 0x07;
		headerPointer++;//54
		
	//read the record interval table
		
		startOfInterval[0] = 0;
		lengthOfInterval[0] = (int) ByteUtils.bytesToLongLittleEndian(data,headerPointer,2);
		
		headerPointer+=2;
		
		for (int idx=1;idx<5;idx++)
		{
			startOfInterval[idx] = (int) ByteUtils.bytesToLongLittleEndian(data,headerPointer,2);
			headerPointer+=2;
			lengthOfInterval[idx] = (int) ByteUtils.bytesToLongLittleEndian(data,headerPointer,2);
			headerPointer+=2;
		}

		// The five-character suffix and the two-byte security value take the last 7 bytes, filling
		// the 79 bytes exactly.
		last5CharactersOfSiteID = this.readBlockAsString(data, headerPointer, 5, false);
		headerPointer+=5;
		dataSecurityStorageValue = (int) ByteUtils.bytesToLongLittleEndian(data,headerPointer,2);
		headerPointer+=2;
		if (expandedSiteInfoDataAttached)
		{
			readExtendedHeader165(raf);
		}
	}
	
	/**
	 * The six fields of 30, 30, 30, 30, 15 and 30 bytes add up to exactly 165, the value returned.
	 */
	private int readExtendedHeader165(RandomAccessFile raf) throws IOException
	{
		byte[] headerPart2 = new byte[165];
		int headerPointer2=0;
		raf.read(headerPart2);
		
		expandedSiteInfo.site_id2 = this.readBlockAsString(headerPart2, headerPointer2, 30, false);
		headerPointer2+=30;
		expandedSiteInfo.infoLine1 = this.readBlockAsString(headerPart2, headerPointer2, 30, false);
		headerPointer2+=30;
		expandedSiteInfo.infoLine2 = this.readBlockAsString(headerPart2, headerPointer2, 30, false);
		headerPointer2+=30;
		expandedSiteInfo.userId = this.readBlockAsString(headerPart2, headerPointer2, 30, false);
		headerPointer2+=30;
		expandedSiteInfo.serialNumberOfCounter = this.readBlockAsString(headerPart2, headerPointer2, 15, false);
		headerPointer2+=15;
		expandedSiteInfo.weather = this.readBlockAsString(headerPart2, headerPointer2, 30, false);
		headerPointer2+=30;
		return headerPointer2;
	}

	/**
	 * readDate gives the packed day in milliseconds; the calendar built from it then takes the
	 * header's hour and minute.
	 */
	private long decodeHeaderDate(int startDate, int startHour, int startMinute)
	{
		GregorianCalendar gc = TimeUtils.newCalendar(readDate(startDate));
		gc.set(Calendar.HOUR_OF_DAY,startHour);
		gc.set(Calendar.MINUTE,startMinute);
		return gc.getTimeInMillis();
	}

	public long getFromDate() {
		return fromDate;
	}	

	public long getToDate() {
		return toDate;
	}	
	
	/**
	 * The 10-character id is joined with the 5-character suffix, and a null suffix counts as
	 * empty; the expanded site id is returned only when stationId is null.
	 */
	public String getStationID()
	{
		if (this.stationId!=null)
			return this.stationId+(this.last5CharactersOfSiteID!=null?this.last5CharactersOfSiteID:"");
		else return expandedSiteInfo.site_id2;
	}

	/**
	 * Only TCCBinaryHeader can create this; its fields stay null unless the header flags an
	 * expanded block.
	 */
	public static class TCCBinaryExpandedSiteInfo
	{
		public String site_id2;
		public String infoLine1;
		public String infoLine2;
		public String userId;
		public String serialNumberOfCounter;
		public String weather;
		
		private TCCBinaryExpandedSiteInfo() {}
	}
}
