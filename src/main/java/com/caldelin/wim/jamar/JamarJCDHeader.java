package com.caldelin.wim.jamar;

import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.filters.TrafficFileDecoder;

/**
 * JCD Header, one value per line:
 * lane number, count number, interval length (minutes), site code,
 * time of day (HHMM, 24 hr format), date (MMDDYY).
 */
public class JamarJCDHeader implements TrafficFileDecoder.TrafficFileHeader {
	
	public EnumJamarJCDFormats format; 
	
	public int laneNumber; 
	
	public int countNumber; 
	
	/**
	 * interval length (minutes)
	 */
	public int intervalNumberMin; 
	
	/**
	 * Site Code
	 */
	public String siteCode;
	
	@Override
	public String getStationID() {
		return siteCode;
	}

	
	@Override
	public boolean isMetricOrUSC() {
		return true;
	}

	public int siteCodeAsInt() {
		// Throws NumberFormatException if the site code is not numeric.
		return Integer.parseInt(siteCode);
	}

	// time date
	private TimeUtils.DateTimeElements y_m_d_h_m = new TimeUtils.DateTimeElements();
	/**
	 * 
	 * @param time HHMM
	 * @param date MMDDYY
	 */
	public void setStartTimeDate(String time, String date) {
		// Time of day (24 hr format)
		// Date (MMDDYY)
		y_m_d_h_m.month = Integer.parseInt(date.substring(0, 2)) - 1;
		y_m_d_h_m.day = Integer.parseInt(date.substring(2, 4));
		// The two digit year is expanded by TimeUtils.fixY2K.
		y_m_d_h_m.year = TimeUtils.fixY2K(Integer.parseInt(date.substring(4, 6)));
		// Both strings must be at least four and six characters long, or substring throws
		// StringIndexOutOfBoundsException.
		y_m_d_h_m.hour = Integer.parseInt(time.substring(0, 2));
		y_m_d_h_m.minute = Integer.parseInt(time.substring(2, 4));
		y_m_d_h_m.reCompute();
	}
	
	public int getHour() {
		return y_m_d_h_m.hour;
	}

	public int getMinute() {
		return y_m_d_h_m.minute;
	}

	public long startDateTime() {
		// The start time is whatever getHour of the computed date elements returns.
		return y_m_d_h_m.getHour();
	}
	
}//~ JamarJCDHeader
