/*
 * Carries a single double as a report result and round-trips it as one text line.
 */
package com.wellalin.traffic.report.util;

import com.wellalin.traffic.report.ReportResult;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;

public class DoubleReportResult extends ReportResult {
	private double theResult;

	/**
	 * Creates a new instance of DoubleReportResult
	 */
	public DoubleReportResult() {
	}

	/**
	 * Creates a new instance of DoubleReportResult
	 */

	public DoubleReportResult(double value) {
		this.theResult = value;
	}

	public void setDouble(double value) {
		this.theResult = value;
	}

	public double getDouble() {
		return theResult;
	}

	/**
	 * Reads only the first line; an empty stream yields a null line, which Double.parseDouble
	 * rejects with an exception.
	 */
	public void readStream(InputStream in) throws Exception {
		BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		String value = reader.readLine();
		this.theResult = Double.parseDouble(value);
	}

	/**
	 * Writes the value with println, so the line ends with the platform separator. The writer is
	 * flushed but not closed, which leaves the stream open for the caller.
	 */
	public void writeStream(OutputStream os, String EOL) throws Exception {
		PrintWriter writer = new PrintWriter(os);
		writer.println(this.theResult);
		writer.flush();
	}

}
