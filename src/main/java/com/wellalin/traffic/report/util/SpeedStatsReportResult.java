package com.wellalin.traffic.report.util;

import com.wellalin.traffic.report.ReportResult;
import com.ixnovia.io.StringTool;
import com.ixnovia.math.Histogram;
import com.ixnovia.math.HistogramList;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;

/**
 * A report for hourly traffic stats.
 */
public class SpeedStatsReportResult extends ReportResult {
	
	/**
	 * One histogram per hour of day, appended in stream order by readStream, so index 0 is the
	 * first hour read.
	 */
	private HistogramList hourlyStats;
	/**
	 * Indexed [hour 0..23][day of week 0..6]; readStream and writeStream assume exactly these
	 * bounds.
	 */
	private int[][] hourlyVolumes;
	private int[] modeSpeed;
	
	public SpeedStatsReportResult(
			HistogramList hourlyStats, 
			int[][] hourlyVolumes, 
			int[] modeSpeed) {
		this.hourlyStats = hourlyStats;
		this.hourlyVolumes = hourlyVolumes;
		this.modeSpeed = modeSpeed;
	}

	/**
	 * Empty 24x7 volume table and 24 mode speeds, ready for readStream to fill in place.
	 */
	public SpeedStatsReportResult() {
		this(new HistogramList(), new int[24][7], new int[24]);
	}

	/**
	 * Expects 24 lines of eight comma separated integers (seven daily volumes then the mode
	 * speed), then the histogram list text. A short line or fewer than 24 lines throws.
	 */
	public void readStream(InputStream in) throws Exception {
		BufferedReader br = new BufferedReader(new InputStreamReader(in));
		
		// read hour/day volumes and the mode speed of each hour.
		for (int h=0; h<24; h++) {
            String hourOfDay = br.readLine();
            int[] dailyData = StringTool.splitInt(hourOfDay, ",");
            for (int d=0; d<7; d++) {
                hourlyVolumes[h][d] = dailyData[d];
            }
            modeSpeed[h] = dailyData[7];
        }

		// read hourly stats.
		StringBuilder xml = new StringBuilder();
		String line = br.readLine();
		while (line != null) {
		    // Blank lines are dropped and the remaining lines are joined with no separator, so the
		    // histogram text must not depend on line breaks.
		    if (line.length() > 0) xml.append(line);
			line = br.readLine();
		}
		// Encoded with the platform default charset, the same one InputStreamReader used when
		// decoding.
		ByteArrayInputStream bis = new ByteArrayInputStream(xml.toString().getBytes());
		HistogramListReportResult rs = new HistogramListReportResult();
		rs.readStream(bis);
		// Appends to the existing list, so calling readStream twice on one instance leaves
		// duplicate hours.
		for (int i=0; i<rs.numberOfColumns(); i++) hourlyStats.add(rs.getCol(i));
	}

	public void writeStream(
			OutputStream os, 
			String EOL) throws Exception {
		PrintWriter pw = new PrintWriter(os);
		
		for (int i=0; i<24; i++) {
			for (int j=0; j<7; j++) {
				pw.print(hourlyVolumes[i][j]);
				// Each row ends with the mode speed after the seventh comma, giving the eight
				// values that readStream parses.
				pw.print(',');
			}
			pw.print(modeSpeed[i]);
			pw.print(EOL);
		}
		
		// Blank line separating the table from the histograms; readStream skips it as an empty
		// line.
		pw.print(EOL);
		// Flushes before the nested writer uses the same stream, so the table precedes the
		// histogram text.
		pw.flush();
		HistogramListReportResult rs = new HistogramListReportResult(this.hourlyStats);
		rs.writeStream(os, EOL);
	}
	
	/** Returns a cell in the hour/day table of the volumes.
	 *  
	 * @param row Range 0 to 23 inclusive (hour of day).
	 * @param col Range 0 to 6 inclusive (day of week).
	 * @return The volume for the hour on that day.
	 */
	public double getCell(int row, int col) {
		return this.hourlyVolumes[row][col];
	}
	
	/** Returns the distribution of observed vehicle speeds
	 * 
	 * @param row Range 0 to 23 inclusive (hour of day). 
	 * @return A histogram.
	 */
	public Histogram getHourlyStats(int row) {
		return this.hourlyStats.get(row);
	}
	
	/** Standard deviation of observed speeds for 
	 * a given hour of the day.
	 * 
	 * @param row 0 to 23 inclusive.
	 * @return The standard deviation of the observations 
	 *  for the given hour of day.
	 */
	public double getStandardDeviation(int row) {
		Histogram h = getHourlyStats(row);
		double average = h.getAverage();
		h.getCategory(0).getWidth();
		
		double sumOfSquares = 0.0;
		int samples = 0;
		
		for (int i=0; i<h.size(); i++) {
			for (int j=0; j<h.getCategory(i).getNumber(); j++) {
				// Adds the squared offset of the category's midpoint from the mean, once per
				// observation. For a category 50..60 with mean 55 that adds 0.
				double dev = (h.getCategory(i).getLow() + h.getCategory(i).getHigh()) / 2.0 - average;
				sumOfSquares += dev * dev;
				samples++;
			}
		}
		
		// Sample variance with n-1; one observation divides by zero.
		double variance = sumOfSquares / (samples-1);
		return Math.sqrt(variance);
	}
	
	/**
	 * 
	 * @param row 0 to 23 inclusive (hour of day)
	 * @return An integer rounded result, being the observed mode speed for the given hour.
	 */
	public int getModeSpeed(int row) {
		return this.modeSpeed[row];
	}
}
