package com.wellalin.traffic.codecs.miovision;

import com.wellalin.traffic.common.TimeUtils;

// Parses a Miovision CSV filename of the form <study name>_<survey id>_<date>.<extension>,
// where the date has the month at positions 0-1, the day at positions 3-4 and the year from position 6 on.
public class MiovisionCSVFilename {

	public final int[] y_m_d = new int[3]; // year, month (1-12), day of month
	public int surveyID; // NOT Site_Code (solvedex.traffic.formats.StationID ) !
	public String Study_Name;// NOT Site_Code (solvedex.traffic.formats.StationID ) !
	
	/**
	 * "Study_42_03-15-2021.csv" gives month 3, day 15, year 2021, survey 42 and Study_Name
	 * "Study". Study names may hold underscores, because only the last two are used as separators.
	 */
	public MiovisionCSVFilename(String fileName) throws Exception {
		int lastPeriod = fileName.lastIndexOf('.');
		int lastUnderscore = fileName.lastIndexOf('_');
		String date = fileName.substring(lastUnderscore+1, lastPeriod);
		y_m_d[0] = Integer.parseInt(date.substring(6)); // year
		y_m_d[1] = Integer.parseInt(date.substring(0, 2)); // month (2 characters)
		y_m_d[2] = Integer.parseInt(date.substring(3, 5)); // day of month (2 characters)
		
		int secondToLastUnderscore = fileName.lastIndexOf('_', lastUnderscore-1);
		surveyID = Integer.parseInt(fileName.substring(secondToLastUnderscore+1, lastUnderscore));
		
		Study_Name = fileName.substring(0, secondToLastUnderscore);
	}

	public long getDate() {
		// Calendar months count from 0, so the 1-12 month is reduced by one.
		return TimeUtils.newCalendar(y_m_d[0], y_m_d[1]-1, y_m_d[2]).getTimeInMillis();
	}
}
