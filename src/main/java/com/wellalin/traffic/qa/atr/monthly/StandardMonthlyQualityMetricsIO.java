/*
 * Reads and writes a month of metrics as key=value lines. fromProperties reads expectedhours,
 * numlocs, the per-location locid and channel, clientid and numdays to build the object. It then
 * sets each location's lane and direction and loads one hourly count row per day and location.
 * toProperties writes those same keys, flushing after every line, plus transmetricid, time,
 * dayofweekinmonth and loc_N.mfp, which the reader does not use; year and month come from its
 * parameters instead.
 */
package com.wellalin.traffic.qa.atr.monthly;

import com.wellalin.traffic.PropertiesIO;
import com.wellalin.traffic.common.LoggingPosition;
import com.ixnovia.io.StringTool;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Properties;

public class StandardMonthlyQualityMetricsIO {
	/**
	 * Read {@link StandardMonthlyQualityMetrics} data from a file.
	 */
	public StandardMonthlyQualityMetrics fromPropertiesFile(int year, int month, File propsFile) throws IOException {
		Properties props = PropertiesIO.load(propsFile);
		return fromProperties(year, month, props);
	}
	public StandardMonthlyQualityMetrics fromProperties(int year, int month, Properties props) {
		// Comma-separated list in Calendar weekday order starting Sunday; fewer than seven values
		// make the constructor throw.
		int[] expectedhours = StringTool.splitInt(props.getProperty("expectedhours"), ",");
		
		
		// Read the list of locations
		int numlocs = Integer.parseInt(props.getProperty("numlocs"));
		int[] locids = new int[numlocs];
		int[] channelids = new int[numlocs];
		String locKeyOffset;
		for (int i=0;i<numlocs;i++) {
			// Location keys are 1-based: loc_1 is index 0.
			locKeyOffset = "loc_"+(i+1)+".";
			locids[i] = Integer.parseInt(props.getProperty(locKeyOffset+"locid"));
			channelids[i] = Integer.parseInt(props.getProperty(locKeyOffset+"channel"));
		}
		
		StandardMonthlyQualityMetrics result = new StandardMonthlyQualityMetrics(props.getProperty("clientid"), locids, channelids
					, year
					, month
					, Integer.parseInt(props.getProperty("numdays"))
					, expectedhours);
		
		// Read properties for each location
		for (int i=0;i<numlocs;i++) {
			// Lane and direction go straight onto the LoggingPosition objects the metrics hold,
			// because the constructor only takes id and channel.
			LoggingPosition lp = result.getLaneCheck(i).getLaneReference();
			locKeyOffset = "loc_"+(i+1)+".";
			lp.setLane(Integer.parseInt(props.getProperty(locKeyOffset+"lane")));
			lp.setDirectionTo(Integer.parseInt(props.getProperty(locKeyOffset+"dirto")));
			
			
			// Read hour records for each day
			for (int d=0;d<result.getNumberOfDays();d++) {
				// Day numbers are 1-based but the location index is 0-based, so
				// "day_3.0.volume_hour" is the third day of the first location; this matches the
				// keys toProperties writes.
				String key = "day_"+(d+1)+"."+i+".volume_hour";

				int[] volume_hour = StringTool.splitInt(props.getProperty(key), ",");
				// Each row needs at least 24 values; NO_DATA entries are skipped because every
				// hour already starts as NO_DATA.
				for (int h=0;h<24;h++) {
					if (volume_hour[h]!=StandardMonthlyQualityMetrics.NO_DATA) {
						result.getDOM(d+1).addCount(i, h, volume_hour[h]);
					}
				}
			}
		}
		return result;
		
	}
	/**
	 * EOL is placed after every key=value pair, so the caller picks the line ending.
	 */
	public void toProperties(PrintWriter pw, StandardMonthlyQualityMetrics metrics, String EOL) {
		// Write metadata for the month
		println(pw, "clientid", metrics.getStation().getClientID(), EOL);
		println(pw, "transmetricid", metrics.getStation().getId(), EOL);
		println(pw, "time", metrics.fromDate.getTimeInMillis(), EOL);
		
		println(pw, "numlocs", metrics.numberOfLanes(), EOL);
		println(pw, "numdays", metrics.getNumberOfDays(), EOL);
		
		// Write the day of week that each day of the month falls on
		int[] dow_in_month = new int[metrics.getNumberOfDays()];
		for (int dayInMonth=0;dayInMonth<dow_in_month.length;dayInMonth++) {
			dow_in_month[dayInMonth] = metrics.getDayOfWeekForDay(dayInMonth+1);
		}
		println(pw, "dayofweekinmonth", toString(dow_in_month), EOL);
		
		// Write per-lane (location) metadata
		for (int j=0;j<metrics.numberOfLanes();j++) {
			StandardMonthlyQualityMetrics.LocationMonthlyQualityMetrics qpm = metrics.getLaneCheck(j);
			LoggingPosition qp = qpm.getLaneReference();
			String locKeyOffset = "loc_"+(j+1)+".";
			println(pw, locKeyOffset+"locid", qp.getId(), EOL);
			println(pw, locKeyOffset+"channel", qp.getChannel(), EOL);
			println(pw, locKeyOffset+"mfp", qp.getMFR().getIndex(), EOL);
			println(pw, locKeyOffset+"dirto", qp.getDirection(true), EOL);
			println(pw, locKeyOffset+"lane", qp.getLane(), EOL);
		}
		
		// Write number of expected hours for each DOW.
		int[] expectedHours = new int[7];
		StandardMonthlyQualityMetrics.DayOfWeekData dow;
		for (int d=1;d<8;d++) {
			dow = metrics.getDOW(d);
			expectedHours[d-1] = dow.expectedNumberOfHours;
		}
		println(pw, "expectedhours", toString(expectedHours), EOL);
		
		// Write counts for each day of the month, per location, in order of date.
		for (int locindex=0;locindex<metrics.numberOfLanes();locindex++) {
			for (int d=0;d<metrics.getNumberOfDays();d++) {
				println(pw, "day_"+(d+1)+"."+locindex
						+".volume_hour"
							, toString(metrics.days[d].getCounts_NullForNoData(locindex))
							, EOL);
			}
		}
	}
	private void println(PrintWriter pw, String key, long value, String EOL) {
		println(pw, key, Long.toString(value), EOL);
	}
	private void println(PrintWriter pw, String name, int[] values, String EOL) {
		println(pw, name, toString(values), EOL);
	}
	/**
	 * Flushes after every line, so output written before a failure has already reached the
	 * writer's target.
	 */
	private void println(PrintWriter pw, String name, String value, String EOL) {
		pw.print(name+"="+value);
		pw.print(EOL);
		pw.flush();
	}
	private void println(Properties result, String key, long value, String EOL) {
		println(result, key, Long.toString(value), EOL);
	}
	private void println(Properties result, String name, int[] values, String EOL) {
		println(result, name, toString(values), EOL);
	}
	/**
	 * EOL has no effect here; the pair is only stored in the Properties.
	 */
	private void println(Properties result, String key, String value, String EOL) {
		result.setProperty(key, value);
	}

	/**
	 * Each value is followed by a comma, the last one included: {1,2} becomes "1,2,".
	 */
	private static String toString(int[] data) {
		StringBuilder result = new StringBuilder();
		for (int i : data) {
			result.append(i);
			result.append(',');
		}
		return result.toString();
	}
	private void writeProperties_AsPropsFile(File f, StandardMonthlyQualityMetrics metrics) throws IOException{
		
	}
	/**
	 * Always writes CRLF line endings, and the writer is closed in finally even when writing
	 * fails.
	 */
	public void writeProperties(File file, StandardMonthlyQualityMetrics metrics) throws IOException {
		PrintWriter pw = new PrintWriter(file);
		try {
			toProperties(pw, metrics, "\r\n");
			
		} finally {
			pw.close();
		}
	}
	
}
