/*
 * Reads the station ID and date from a file name. The station ID is the text before the first
 * underscore, and the next six characters give two-digit year, month and day.
 */
package com.caldelin.wim.hitrac;

import com.wellalin.traffic.common.TimeUtils;

public class HiTracZipFileName extends HiTracInfFileName{
	public String stationID 	= null;
	
	/**
	 * The year goes through TimeUtils.fixY2K, and the month is stored zero-based. A name with no
	 * underscore makes substring(0, -1) throw StringIndexOutOfBoundsException.
	 */
	public void parse(String name) throws Exception{
		int pos = name.indexOf('_');
		stationID				= name.substring(0, pos);										
		
		date.year				= TimeUtils.fixY2K(Integer.parseInt(name.substring(pos+1, pos+3)));
		date.month				= Integer.parseInt(name.substring(pos+3, pos+5))-1;
		date.day				= Integer.parseInt(name.substring(pos+5, pos+7));
		
	}
}
