package com.wellalin.traffic.qa;

/**
 * MetaData errors using internal negative IDs
 */
public enum MetaDataStandardQCErrors{
	stationNotFound,
	rawFileTooSmall,
	yearDoesntMatch,
	dateIsWeekend,
	cantReadRawFile;
	
	/**
	 * Ids run -1, -2, ... from declaration order, e.g. stationNotFound is -1 and cantReadRawFile
	 * is -5.
	 */
	public int getId(){
		return -(ordinal() + 1);
	}
}
