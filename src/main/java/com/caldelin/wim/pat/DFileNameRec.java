/*
 * Parses a file name made of D, a three-character station id, MMDD, one skipped character and a
 * two-digit year: D1230315.24 gives station 123, 15 March, year 24. Any other first letter leaves
 * it invalid.
 */
package com.caldelin.wim.pat;

import com.wellalin.traffic.common.TimeUtils;

import java.io.File;

public class DFileNameRec {
	public String stationID;
	public int year2Digits;
	public int month;
	public int day;

	public DFileNameRec(String name) {
		if (name.charAt(0) == 'D' || name.charAt(0) == 'd') {
			stationID = name.substring(1, 4);
			month = Integer.parseInt(name.substring(4, 6));
			day = Integer.parseInt(name.substring(6, 8));
			year2Digits = Integer.parseInt(name.substring(9, 11));
		}
	}

	public long getDate() {
		return TimeUtils.newCalendar(TimeUtils.fixY2K(year2Digits), month - 1, day).getTimeInMillis();
	}

	public DFileNameRec(File f) {
		this(f.getName());
	}

	public boolean isValid() {
		return stationID != null;
	}
}
