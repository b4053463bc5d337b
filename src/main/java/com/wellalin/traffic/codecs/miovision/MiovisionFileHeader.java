/*
 * Holds the header fields read from a Miovision file and exposes them through the
 * TrafficFileHeader interface, with the start date and the hour and minute start time kept apart.
 */
package com.wellalin.traffic.codecs.miovision;

import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.filters.TrafficFileDecoder;

public class MiovisionFileHeader implements TrafficFileDecoder.TrafficFileHeader {
	
	protected String Study_Name=null;
	protected long Start_Date;
	protected final int Start_Time[] = new int[2]; // [0]=hour (24h), [1]=minutes
	protected String Site_Code;
	protected String Project;
	protected final String Comment[] = new String[4];
	
	
	/**
	 * e.g. a start time of 7:30 adds 27,000,000 ms to Start_Date.
	 */
	public long getStartDateTime() {
		return Start_Date + (Start_Time[0] * TimeUtils.MSEC_IN_HOUR) + (Start_Time[1] * TimeUtils.MSEC_IN_MINUTE);
	}

	
	// implementing TrafficFileHeader interface methods

	public String getStudyName() { return this.Study_Name; }
	@Override
	public String getStationID() { 
		// Without a site code, falls back to the study name with spaces made underscores, e.g.
		// "Main St" gives "Main_St".
		if ((Site_Code!=null)&&(Site_Code.length()>0)) return Site_Code;
		else 
			if (this.Study_Name!=null)
				return this.Study_Name.replace(' ', '_');
			else return null;
	}
	@Override
	public boolean isMetricOrUSC() { return false; }
	
}
