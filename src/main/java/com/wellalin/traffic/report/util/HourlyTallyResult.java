/*
 * Counts values by day and hour of day over a time window with 24 columns per day. Values are
 * placed using the hour read from the shared calendar gc. The class can count the filled hours,
 * total the volume, write XML through ReportResultIO, and set its window to one calendar year.
 */
package com.wellalin.traffic.report.util;

import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.report.ReportResultIO;
import com.ixnovia.io.XMLWriter;

import java.io.PrintWriter;
import java.util.GregorianCalendar;

public class HourlyTallyResult extends TallyResult {

	
	public void set(long from, long to) throws Exception {
		super.set(from, to, 24);
	}

	/**
	 * The value is rounded to the nearest int, so 2.5 is stored as 3. Any exception, such as one
	 * for a time outside the window, is swallowed and the value is dropped without notice.
	 */
	public void add(long time, double number) {
		try {
			gc.setTimeInMillis(time);
			ts.add(time, gc.get(GregorianCalendar.HOUR_OF_DAY), (int)Math.round(number));
		} catch (Exception e) { }
	}

	/**
	 * Counts the day-hour cells for which hasResult is true, across every day in the window.
	 */
	public int getTotalHours() {
		int result = 0;
		for (int day = 0; day < getDays(); day++)
			for (int hour = 0; hour < 24; hour++)
				if (hasResult(day, hour))
					result++;

		return result;
	}

	/**
	 * Adds the number from every day-hour cell, whether or not hasResult reports that cell as
	 * filled.
	 */
	public int getTotalVolume() {
		int result = 0;
		for (int day = 0; day < getDays(); day++)
			for (int hour = 0; hour < 24; hour++)
				result += get(day, hour).getNumber();
		return result;
	}

	@Override
	public void writeXML(PrintWriter out) throws Exception {

		XMLWriter writer = new XMLWriter(out);
		ReportResultIO.writeHourTallyResult("wellalin", this, writer);
	}
	
	/**
	 * The window starts at midnight on day 1 of month index 0 of the given year and ends where
	 * adding one year to that calendar lands.
	 */
	public void setOneYear(int year) throws Exception {
		GregorianCalendar gcFrom = TimeUtils.newCalendar(year, 0, 1, 0, 0, 0, 0);
        long from = gcFrom.getTimeInMillis();
        gcFrom.add(GregorianCalendar.YEAR, 1);	
        long to = gcFrom.getTimeInMillis();
        set(from, to, 24);
	}
	
	
}
