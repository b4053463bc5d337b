/*
 * Decodes the fixed 181-byte site header of a Phoenix binary file into counts, names, speed limit
 * and start time, and holds one lane record per lane, which the reader fills afterwards through
 * setHeader2. Single bytes are read as unsigned, text fields are taken at fixed offsets, and the
 * start date is unpacked into epoch milliseconds. The lane count set here sizes the lane array and
 * decides how many lane blocks get read.
 */
package com.caldelin.wim.phoenix;

import com.wellalin.traffic.common.ByteUtils;
import com.wellalin.traffic.common.TimeUtils;

import java.util.GregorianCalendar;

public class PhoenixBinaryHeaderRec {
	
	
	protected static int HEADER1_LENGTH = 181;
	int nb_sbins;
    int nb_lbins;
    int qt_interval;
    int nb_lanes;
    int spd_limit;
    
    String sitename;
    int startYearCode;
    int startMonthDayCode;
    int yr_start;
    int mt_start;
    int dy_start;
    int hr_start;
    int mi_start;
    long startDate;
	
    String siteid;
    private PhoenixBinaryHeaderLaneRec[] header2;
    
	public PhoenixBinaryHeaderRec(byte[] header) {
		nb_sbins = ByteUtils.signedToUnsigned(header[81]);
		nb_lbins = ByteUtils.signedToUnsigned(header[107]);
		qt_interval = ByteUtils.signedToUnsigned(header[55]);
		nb_lanes = ByteUtils.signedToUnsigned(header[50]);
		// The speed limit is three ASCII digits at bytes 26 to 28; any other characters make
		// parseInt throw NumberFormatException.
		spd_limit = Integer.parseInt(new String(header, 26, 3));
		
		siteid = new String(header, 1, 3);
		
		sitename = new String(header, 11, 15);
		
        // start date is packed into two bytes: year*2 + month high bit, then month low bits*32 + day
        startYearCode = ByteUtils.signedToUnsigned(header[41]);
        startMonthDayCode = ByteUtils.signedToUnsigned(header[42]);
        yr_start = TimeUtils.fixY2K(startYearCode/2);
        // Worked example: codes 195 and 79 give year code 97, month 8*1 + 79/32 = 10 and day 79 -
        // 64 = 15; the odd bit of the first byte is the month's high bit.
        mt_start = 8*(startYearCode-2*(startYearCode/2)) + startMonthDayCode/32;
        dy_start = startMonthDayCode - 32*(startMonthDayCode/32);
        hr_start = ByteUtils.signedToUnsigned(header[43]);
        mi_start = ByteUtils.signedToUnsigned(header[44]);
        // The month is passed one lower than decoded, so month 10 goes in as 9.
        GregorianCalendar gc = TimeUtils.newCalendar(yr_start, mt_start-1, dy_start, hr_start, mi_start, 0, 0);
        startDate = gc.getTimeInMillis();
        // Entries stay null until setHeader2 is called for each lane, so getLaneheader returns
        // null before then.
        header2 = new PhoenixBinaryHeaderLaneRec[nb_lanes];
	}
	
	protected void setHeader2(int lane, byte[] data) {
		header2[lane] = new PhoenixBinaryHeaderLaneRec(data);
	}

	public String getSitename() {
		return sitename;
	}

	public String getSiteid() {
		return siteid;
	}
	
	public int getSpeedlimit() {
		return spd_limit;
	}

	public int getNumlanes() {
		return nb_lanes;
	}

	public PhoenixBinaryHeaderLaneRec getLaneheader(int lane) {
		return header2[lane];
	}

}
