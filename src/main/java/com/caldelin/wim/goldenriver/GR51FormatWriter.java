/*
 * Formats GR51 header, tally and END lines. In newstyle the header uses three lines with wider
 * padding, and each tally prints a date line and two five-digit count lines. Otherwise the header
 * is two lines, and each of two four-digit count lines starts with the date. The first count line
 * covers length bins 0 and 1, the second bins 2 and 3, each across all speed bins.
 */
package com.caldelin.wim.goldenriver;

import com.wellalin.traffic.common.TimeUtils;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class GR51FormatWriter {
	private static GregorianCalendar sdf = TimeUtils.newCalendar();
	private static char COMMENT_REC = '*';
	
	private boolean newstyle;
	
	public GR51FormatWriter(boolean newstyle) {
		this.newstyle = newstyle;
	}
		
	/**
	 * Produces YYMMDD HHMM plus a trailing space from the shared calendar.
	 */
	public static String formatDate(Date date) {
		StringBuffer sb = new StringBuffer();
		sdf.setTime(date);
		
		int year = sdf.get(Calendar.YEAR);
		// Keeps two year digits by subtracting 2000 from 2000 on and 1900 before; a result of 7 is
		// padded to 07.
		if (year >= 2000) year -= 2000; else year -= 1900;
		if (year < 10) sb.append('0');
		sb.append(year);

		int month = sdf.get(Calendar.MONTH) + 1;
		if (month < 10) sb.append('0');
		sb.append(month);
		
		int day = sdf.get(Calendar.DAY_OF_MONTH);
		if (day < 10) sb.append('0');
		sb.append(day);
		
		sb.append(' ');								
		
		// Hour is shifted up by one, so 0 to 23 prints as 01 to 24; hour 9 prints 10.
		int hour = sdf.get(Calendar.HOUR_OF_DAY) + 1;
		if (hour < 10) sb.append('0');
		sb.append(hour);
		
		int minute = sdf.get(Calendar.MINUTE);
		if (minute < 10) sb.append('0');
		sb.append(minute);
		
		sb.append(' ');

		return sb.toString();
	}

	public String[] formatHeader(GR51HeaderRec header) {
		String[] result;
		// newstyle puts THRESHOLDS alone and the bins on the next line with wider spacing; the old
		// style appends the bins to the THRESHOLDS line.
		if (this.newstyle) {
			result = new String[3];
			result[0] = formatHeader1(header);
			result[1] = COMMENT_REC + "THRESHOLDS";
			result[2] = formatHeader2(header, "  ", "    ");
		} else {
			result = new String[2];
			result[0] = formatHeader1(header);
			result[1] = COMMENT_REC + "THRESHOLDS" + formatHeader2(header, " ", " ");
		}
		return result;
	}


	public String[] formatTally(GR51TallyRecord rec) {
		String[] result;
		if (this.newstyle) {
			DecimalFormat df = new DecimalFormat("00000");
			result = new String[3];
			result[0] = formatDate(new Date(rec.getDate()));
			result[1] = formatTallyLine(rec, 0, " ", df, "  1 ");
			result[2] = formatTallyLine(rec, 2, " ", df, "    ");
		} else {
			DecimalFormat df = new DecimalFormat("0000");
			result = new String[2];
			result[0] = formatTallyLine(rec, 0, " ", df, formatDate(new Date(rec.getDate())) + "1");
			result[1] = formatTallyLine(rec, 2, " ", df, formatDate(new Date(rec.getDate())) + "1");
		}			
		return result;
	}
	
	/**
	 * Counts run by length bin, then speed bin: with three speed bins and start 0 the order is
	 * l0s0 l0s1 l0s2 l1s0 l1s1 l1s2, each after pad.
	 */
	private String formatTallyLine(GR51TallyRecord rec, int startlengthbin, String pad, DecimalFormat df, String prefix) {
		StringBuffer aline = new StringBuffer();
		aline.append(prefix);
		for (int l = startlengthbin; l < startlengthbin + 2; l++) 
				for (int s = 0; s < rec.getSpeedBins(); s++) {
				aline.append(pad);
				aline.append(df.format(rec.getTally(l, s)));
			}
		return aline.toString();
	}

	public static String formatHeader1(GR51HeaderRec header) {
		return formatStartEnd(header, "BEGIN ");
	}

	public static String formatEnding(GR51HeaderRec header) {
		return formatStartEnd(header, "END   ");
	}
	
	private static String formatStartEnd(GR51HeaderRec header, String openWith) {
		StringBuffer result = new StringBuffer();
		result.append(COMMENT_REC);
		result.append(openWith);
		result.append(GR51HeaderRec.SYSTEMID);
		result.append(' ');
		result.append(header.make);
		result.append(' ');
		// Year is cut to two digits, with a leading zero below 2010, and is followed by the site
		// ID with no separator.
		if (header.year < 2000) {
			result.append(header.year-1900);
		} else {
			if (header.year < 2010) result.append("0");
			result.append(header.year-2000);
		}
		result.append(header.siteid);
		result.append(GR51HeaderRec.SYSTEMID);
		result.append(' ');
		result.append(GR51HeaderRec.INTERNALID_2);
		result.append(header.timeinterval);
		result.append(' ');
		result.append(GR51HeaderRec.INTERNALID_3);
		result.append(' ');
		result.append(header.voltage);
		result.append(' ');
		result.append(GR51HeaderRec.INTERNALID_4);
		result.append(' ');
		result.append(GR51HeaderRec.INTERNALID_5);
		return result.toString();
	}
		
	private static String formatHeader2(GR51HeaderRec header, String space1, String space2) {
		StringBuffer result = new StringBuffer();
        DecimalFormat df = new DecimalFormat("0000");
        for(int i =0; i < header.lengthbins.length; i++) {
        	result.append(space1);
            // Length bins are scaled by 100 into four digits, e.g. 12 prints 1200; speed bins
            // print as three digits, e.g. 60 as 060.
            result.append(df.format(header.lengthbins[i] * 100d));
        }
        df = new DecimalFormat("000");
        for(int i =0; i < header.speedbins.length; i++) {
            result.append(space2);
            result.append(df.format(header.speedbins[i]));
        }
		return result.toString();
	}
	
}
