/*
 * Reads a vertical label/value block from a worksheet into public fields and serves them as a
 * station ID, a date and one metadata row. loadFromSheet steps down one row per field, and a
 * missing filename row shifts every later field up by one. setDir files each street under a
 * direction, and a street name's own direction suffix can override the direction it was read for.
 */
package com.caldelin.wim.countingcars;

import com.wellalin.traffic.filters.MetaDataFieldList;
import com.wellalin.traffic.processor.ExcelTrafficFileDecoder;
import com.wellalin.traffic.thirdparty.ms.WorkSheet;

import solvedex.traffic.formats.ChannelDirEnum;

import java.util.Date;

public class PCTasExcelTTrafficFileHeader implements ExcelTrafficFileDecoder.SpreadsheetHeader {

	public void loadFromSheet(WorkSheet sheet,
									int col, int startRow, 
									boolean checkForFilename, 
									boolean includeInterval) 
	throws Exception
	{
		boolean hasFilenameRow = true;
		int row = startRow;
		
		try {
			if (checkForFilename) {
				// A read failure here is swallowed and keeps the filename row assumed.
				this.firstRowName = sheet.asString(0, row);
				this.firstRowName = firstRowName.toLowerCase();
				// If the first label does not start with "file", the file name is not read and the
				// date is taken from the start row.
				if (!firstRowName.startsWith("file")) hasFilenameRow = false;
			}
		} catch (Exception e) {
		}
		
		if (hasFilenameRow) this.FileName = sheet.asString(col, row++);
		date = sheet.asDate(col, row++);
		StartTime = sheet.asString(col, row++);
		if (includeInterval) Interval = sheet.asInteger(col, row++);
		// The label comes from column 0 of the same row as the site code value.
		SiteCodeLabel = sheet.asString(0, row);
		SiteCode = sheet.asString(col, row++);
		try {
			// Numeric codes lose their decimal part, so "1234.0" becomes "1234". Text that is not
			// a number is kept as read.
			SiteCode = Long.toString((long)Double.parseDouble(SiteCode));
		} catch (Exception e) {
			
		}
		setDir(ChannelDirEnum.n, sheet.asString(col, row++));
		setDir(ChannelDirEnum.s, sheet.asString(col, row++));
		setDir(ChannelDirEnum.e, sheet.asString(col, row++));
		setDir(ChannelDirEnum.w, sheet.asString(col, row++));
		
		// This is the row just past the west street entry.
		lastRowInHeader = row;
	}
		
	public static class DirStreet {
		private boolean dirIsInLabel = false;
		private String Street;
		public String Street() {
			return Street;
		}
		public String toString() {
			return Street;
		}
	}
	public void setDir(ChannelDirEnum dir, String value) {
		boolean dirIsInLabel = false;
		
		// A trailing "Northbound", "Southbound", "Eastbound" or "Westbound" replaces the dir
		// argument and is cut off. For example, "Main St Eastbound" read for north is stored in EB
		// as "Main St", with dirIsInLabel set.
		if (value != null) {
			if (value.endsWith("Eastbound")) {
				dir = ChannelDirEnum.e;
				value = value.substring(0, value.length() - 9).trim();
				dirIsInLabel = true;
			} else if (value.endsWith("Southbound")) {
				dir = ChannelDirEnum.s;
				value = value.substring(0, value.length() - 10).trim();
				dirIsInLabel = true;
			} else if (value.endsWith("Northbound")) {
				dir = ChannelDirEnum.n;
				value = value.substring(0, value.length() - 10).trim();
				dirIsInLabel = true;
			} else if (value.endsWith("Westbound")) {
				dir = ChannelDirEnum.w;
				value = value.substring(0, value.length() - 9).trim();
				dirIsInLabel = true;
			} 
		}
		
		switch (dir) {
		case n:
			this.NB.Street = value;
			this.NB.dirIsInLabel = dirIsInLabel;
			break;
		case e:
			this.EB.Street = value;
			this.EB.dirIsInLabel = dirIsInLabel;
			break;
		case s:
			this.SB.Street = value;
			this.SB.dirIsInLabel = dirIsInLabel;
			break;
		case w:
			this.WB.Street = value;
			this.WB.dirIsInLabel = dirIsInLabel;
			break;
		// Directions other than the four compass points are ignored.
		default:
			break;
		}
	}
	private int lastRowInHeader = 0;
	public int getLastRowInHeader() { return lastRowInHeader; }
	public java.util.Date date;
	private String firstRowName; // either FileName or date
	public String FileName;
	public String StartTime;
	public int Interval;
	public String SiteCodeLabel;
	protected String SiteCode;
	public final DirStreet NB = new DirStreet();
	public final DirStreet SB = new DirStreet();
	public final DirStreet EB = new DirStreet();
	public final DirStreet WB = new DirStreet();
	
	/**
	 * Defaults to the turning-movement layout; the decoder checks this flag to pick its path.
	 */
	public boolean isTM_Or_Plate = true;

	@Override
	public String getStationID() {
		return SiteCode;
	} 
	
	@Override
	public long getDate() {
		// Needs a date loaded by loadFromSheet first.
		return date.getTime();
	}
	
	@Override
	public boolean isMetricOrUSC() {
		return true;
	}
	
	public String[] getTabularMetaDataHeader() {
		return new String[] {
				"Station ID", 
				"Date", 
				"File Name", 
				"Start Time", 
				"Interval",
				"NB",
				"SB",
				"EB",
				"WB"
			};
	}
	
	public MetaDataFieldList toMetaData() {
		MetaDataFieldList result 
			= new MetaDataFieldList(this.getStationID(), 1, 9);
		
		result.setDateField(date);
		// Field positions 2 to 8 line up with the column names at the same positions in
		// getTabularMetaDataHeader.
		result.setField(2, FileName);
		result.setField(3, StartTime);
		result.setField(4, Interval);
		result.setField(5, NB.toString());
		result.setField(6, SB.toString());
		result.setField(7, EB.toString());
		result.setField(8, WB.toString());
		
		return result;
	}
}
