/*
 * Holds average speeds and vehicle counts for each month and hour, split into weekday and weekend.
 * doAdd merges two results into a new one, weighting the averages by the counts. readStream and
 * writeStream carry the same figures as comma-separated text lines under a version header.
 */
package com.wellalin.traffic.report.util;

import com.wellalin.traffic.ThrowWimnetException;
import com.wellalin.traffic.report.CannotMergeResultException;
import com.wellalin.traffic.report.ReportResult;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.StringTokenizer;

public class AASpeedReportResult extends ReportResult
{
	public double[][] averageHourlyWeekdaySpeeds = new double[12][24];
	public double[][] averageHourlyWeekendSpeeds = new double[12][24];

	public int[][] totalHourlyWeekdayVehicles = new int[12][24];
	public int[][] totalHourlyWeekendVehicles = new int[12][24];

	@Override
	protected ReportResult doAdd(final ReportResult rr) throws CannotMergeResultException
	{
		// Merging with another result type fails with a CannotMergeResultException.
		if (!(rr instanceof AASpeedReportResult)) throw new CannotMergeResultException(this, 100);
		return doAdd((AASpeedReportResult) rr);
	}

	/**
	 * Returns a new object and leaves both operands unchanged.
	 */
	public AASpeedReportResult doAdd(AASpeedReportResult r) throws CannotMergeResultException
	{
		AASpeedReportResult result = new AASpeedReportResult();
		for (int m = 0; m < 12; m++) 
			for (int h = 0; h < 24; h++) {
				result.totalHourlyWeekdayVehicles[m][h] = this.totalHourlyWeekdayVehicles[m][h] + r.totalHourlyWeekdayVehicles[m][h];
				result.totalHourlyWeekendVehicles[m][h] = this.totalHourlyWeekendVehicles[m][h] + r.totalHourlyWeekendVehicles[m][h];
				// Averages are weighted by vehicle count; 60 over 100 vehicles with 80 over 300
				// gives (6000 + 24000) / 400 = 75. Cells with a zero combined count keep 0, which
				// avoids dividing by zero.
				if (result.totalHourlyWeekdayVehicles[m][h] > 0) 
					result.averageHourlyWeekdaySpeeds[m][h] = (this.averageHourlyWeekdaySpeeds[m][h] * this.totalHourlyWeekdayVehicles[m][h] +
						r.averageHourlyWeekdaySpeeds[m][h] * r.totalHourlyWeekdayVehicles[m][h]) / result.totalHourlyWeekdayVehicles[m][h];
				if (result.totalHourlyWeekendVehicles[m][h] > 0)
					result.averageHourlyWeekendSpeeds[m][h] = (this.averageHourlyWeekendSpeeds[m][h] * this.totalHourlyWeekendVehicles[m][h] +
						r.averageHourlyWeekendSpeeds[m][h] * r.totalHourlyWeekendVehicles[m][h]) / result.totalHourlyWeekendVehicles[m][h];
			}
		return result;
	}

	private String FORMAT_VERSION = "1";

	@Override
	public void readStream(InputStream in) throws Exception
	{
		// Format: a version line, then for each month a weekday line and a weekend line,
		// each holding the month number, 24 average speeds and 24 vehicle counts.
		// No error handling.
		InputStreamReader reader = new InputStreamReader(in);
		BufferedReader lineReader = new BufferedReader(reader);
		// The first token of the first line is the format version, compared without regard to
		// case.
		StringTokenizer line1 = new StringTokenizer(lineReader.readLine(), ",");
		String version = line1.nextToken();
		if (version.equalsIgnoreCase(FORMAT_VERSION)) {
			for (int m = 0; m < 12; m++) {
				StringTokenizer weekday = new StringTokenizer(lineReader.readLine(), ",");
				// The leading month number is skipped, not checked, so the lines must arrive in
				// month order with weekday before weekend.
				weekday.nextToken(); // month number
				StringTokenizer weekend = new StringTokenizer(lineReader.readLine(), ",");
				weekend.nextToken(); // month number
				// Each line holds 24 speeds followed by 24 counts, the same order that writeStream
				// uses.
				for (int h = 0; h < 24; h++) {
					averageHourlyWeekdaySpeeds[m][h] = Double.parseDouble(weekday.nextToken());
					averageHourlyWeekendSpeeds[m][h] = Double.parseDouble(weekend.nextToken());
				}
				for (int h = 0; h < 24; h++) {
					totalHourlyWeekdayVehicles[m][h] = Integer.parseInt(weekday.nextToken());
					totalHourlyWeekendVehicles[m][h] = Integer.parseInt(weekend.nextToken());
				}
			}
		}
		else ThrowWimnetException.versionNotSupported(this.getReportName(), version, FORMAT_VERSION);
	}

	/**
	 * Every value, including the last on a line, is followed by a comma; StringTokenizer yields no
	 * empty trailing token, so readStream still parses the lines.
	 */
	@Override
	public void writeStream(OutputStream out, String EOL) throws Exception
	{
		PrintWriter pw = new PrintWriter(out);
		StringBuffer line1 = new StringBuffer();

		line1.append(FORMAT_VERSION);
		line1.append(',');
		pw.print(line1.toString());
		pw.print(EOL);

		for (int m = 0; m < 12; m++) {
			StringBuffer weekday = new StringBuffer();
			// Month numbers are written 1-based, from 1 to 12.
			weekday.append(m+1);
			weekday.append(',');

			StringBuffer weekend = new StringBuffer();
			weekend.append(m+1);
			weekend.append(',');

			for (int h = 0; h < 24; h++) {
				// NaN speeds are written as 0 so the line parses back with Double.parseDouble.
				weekday.append(fix(averageHourlyWeekdaySpeeds[m][h]));
				weekday.append(',');
				weekend.append(fix(averageHourlyWeekendSpeeds[m][h]));
				weekend.append(',');
			}

			for (int h = 0; h < 24; h++) {
				weekday.append(totalHourlyWeekdayVehicles[m][h]);
				weekday.append(',');
				weekend.append(totalHourlyWeekendVehicles[m][h]);
				weekend.append(',');
			}

			pw.print(weekday.toString());
			pw.print(EOL);
			pw.print(weekend.toString());
			pw.print(EOL);
		}
		// The writer is flushed but not closed, so the caller's stream stays open.
		pw.flush();
	}

	private double fix(double value)
	{
		if (Double.isNaN(value)) return 0;
		return value;
	}

}
