/*
 * Parses Timemark header lines. toNameValuePair splits a "name: value" line and strips single
 * quotes. getDateTimeFromHeader turns separate month/day/year and hour:minute strings, with an
 * optional AM/PM suffix, into a DateTimeElements. The decoder's header loader calls both on each
 * header line in turn.
 */
package com.wellalin.traffic.codecs.timemark;

import com.wellalin.traffic.common.TimeUtils;

public class TMRecordFormatting {

	class NameValuePair {
		public String name;
		public String value;
		public double valueAsDouble() { return Double.parseDouble(value); }
		public String toString() { return name + " = " + value; }
	}
	
	public NameValuePair toNameValuePair(String line) {
		NameValuePair result = new NameValuePair();
		int pos = line.indexOf(':');
		if(pos != -1) {
			result.name = line.substring(0, pos);
		}
		// The value starts two characters after the colon, skipping the colon and one space, so
		// "Site: 'A12' x" gives name "Site" and value "'A12' x" before quote handling.
		result.value = line.substring(pos + 2);
		if(result.name != null) {
			// Only a leading quote is removed from the name; anything after it, including a
			// closing quote, is kept, so "'Site'" becomes "Site'".
			if(result.name.charAt(0) == '\'') {
				int p2 = result.name.length();
				result.name = result.name.substring(1, p2);
			}
		}
		if(result.value.length() > 0) {
			// A value opening with a quote keeps only the text up to the next single quote, so
			// "'A12' x" becomes "A12".
			if(result.value.charAt(0) == '\'') {
				int p2 = result.value.indexOf('\'', 1);
				result.value = result.value.substring(1, p2);
			}
		}		
		return result;
	}
	
	/*
    Expected format for both date and time strings:
    mm / dd / yyyy             // 7/8/2005
    e.g. 7/8/2005 15:20:30  // 12:00:15
    e.g. 8/5/2013 01:04 PM
 	*/
	public TimeUtils.DateTimeElements getDateTimeFromHeader(String date, String time)
	{
		final int YEAR = 2, MONTH = 0, DAY = 1, HOUR = 0, MINUTE = 1;
		
		String[] dateParts = date.split("/");
		String[] timeParts = time.split(":");

		String AM_PM_Str = null;

		// An AM/PM suffix may follow the minutes or the seconds; the text after the first space
		// becomes the suffix and is cut off so the number parses, so "01:04 PM" gives minutes "04"
		// and suffix "PM".
		int indexOfSpace = timeParts[1].indexOf(' ');
		if(indexOfSpace > 0) {
			AM_PM_Str = timeParts[1].substring(indexOfSpace + 1);
			timeParts[1] = timeParts[1].substring(0, indexOfSpace);
		}

		if(timeParts.length > 2) {
			indexOfSpace = timeParts[2].indexOf(' ');
			if(indexOfSpace > 0) {
				AM_PM_Str = timeParts[2].substring(indexOfSpace + 1);
				timeParts[2] = timeParts[2].substring(0, indexOfSpace);
			}
		}

		final TimeUtils.DateTimeElements dte = new TimeUtils.DateTimeElements();

		dte.year = TimeUtils.fixY2K(Integer.parseInt(dateParts[YEAR]));
		dte.month = Integer.parseInt(dateParts[MONTH]) - 1 ; // Month int is 0 based
		dte.day = Integer.parseInt(dateParts[DAY]);

		final int hour = Integer.parseInt(timeParts[HOUR]);
		dte.minute = Integer.parseInt(timeParts[MINUTE]);

		// With a suffix, the parsed hour is handed to the AM/PM value to set on dte; without one,
		// it is stored unchanged, so "15:20:30" keeps hour 15.
		if(AM_PM_Str != null) {
			final TimeUtils.AM_PM am_pm = TimeUtils.AM_PM.fromString(AM_PM_Str);
			am_pm.setHour(hour, dte);
		} else {
			dte.hour = hour;
		}

		dte.reCompute();

		return dte;
	}}
