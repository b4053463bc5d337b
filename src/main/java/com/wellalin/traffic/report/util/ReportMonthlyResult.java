/*
 * Combines one annual result with twelve monthly results and streams them in sequence, annual
 * first and then months 0 to 11. Reading must therefore use the same order and compatible result
 * objects as writing. The no-argument constructor leaves the annual result null and the twelve
 * month slots empty, so setAnnual and setMonth must fill them before streaming.
 */
package com.wellalin.traffic.report.util;

import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.report.ReportResult;

import java.io.InputStream;
import java.io.OutputStream;

public abstract class ReportMonthlyResult extends ReportResult {

	private ReportResult annualResult;
	private ReportResult[] months;
	public ReportMonthlyResult() {
		months = new ReportResult[12];
	}
	public ReportMonthlyResult(final ReportResult annualResult, final ReportResult[] twelveResults) throws Exception {
		this.annualResult  = annualResult;
		// The array is stored as given; streaming uses indices 0 to 11, so it needs twelve
		// non-null entries.
		months = twelveResults;
	}
	public int getYear(){
		return TimeUtils.getYear(getFromTime());
	}
	public void setAnnual(final ReportResult value){
		this.annualResult = value;
	}
	public ReportResult getAnnual(){
		return annualResult;
	}
	public ReportResult getMonth(final int month){
		return months[month];
	}
	protected void setMonth(final int month, final ReportResult value){
		months[month] = value;
	}

	@Override
	public void readStream(final InputStream in) throws Exception {
		annualResult.readStream(in);
		for (int i = 0; i < 12; i++){
			months[i].readStream(in);
		}
	}
	@Override
	public void writeStream(final OutputStream os, final String EOL) throws Exception {
		annualResult.writeStream(os, EOL);
		for (int i = 0; i < 12; i++){
			months[i].writeStream(os, EOL);
		}
	}
}
