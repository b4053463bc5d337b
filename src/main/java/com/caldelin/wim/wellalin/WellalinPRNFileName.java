/*
 * Adapts RawTrafficDataFilename to FileNamingConvention. fromString parses a name, the getters
 * read the station ID, start date and file ID from it, and set builds a name from a station ID and
 * a start time.
 */
package com.caldelin.wim.wellalin;

import com.wellalin.traffic.common.FileNamingConvention;
import com.wellalin.traffic.common.TimeUtils;

import solvedex.traffic.formats.RawTrafficDataFilename;

import java.util.GregorianCalendar;

public class WellalinPRNFileName extends FileNamingConvention {

	private final RawTrafficDataFilename fileName = new RawTrafficDataFilename();

	/**
	 * The start date comes from a TimeUtils calendar. Its milliseconds and the wrapped name's file
	 * ID are also passed to the base class.
	 */
	public void set(String stationID, long startTime) {
		fileName.setStationID(stationID);		
		GregorianCalendar gc = TimeUtils.newCalendar(startTime);
		fileName.setStartDate(gc);
		super.set(null, null, gc.getTimeInMillis(), 0L, fileName.fileID, null);
	}

	@Override
	public void fromString(String value) throws Exception {
		fileName.fromString(value);
	}


	@Override
	public long getFromDate() {
		return fileName.getStartDate().getTimeInMillis();
	}

	@Override
	public long getFileIndex() {
		return fileName.fileID;
	}

	public String getStationID() {
		return fileName.getStationID();
	}

	@Override
	public String getFilename() {
		return fileName.toString();
	}	

}
