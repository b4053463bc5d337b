/*
 * Holds an annual WIM result plus one for each of the twelve months. readStream fills them from
 * one stream in the order annual, then month 0 to 11. toPublication and addToPublication copy the
 * annual lane records into a published record and, if asked, the months that have vehicles.
 */
package com.wellalin.traffic.report.util;

import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.publish.PublishedAnnualRecord;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;

public class AustralianStandardWIMReportMonthlyResult extends ReportMonthlyResult {

	public AustralianStandardWIMReportMonthlyResult(AustralianStandardWIMReportResult annualResult, AustralianStandardWIMReportResult[] monthlyResult) throws Exception {
		super(annualResult, monthlyResult);
	}
	
	/**
	 * Creates empty results so that readStream has targets for the annual block and all twelve
	 * months.
	 */
	public AustralianStandardWIMReportMonthlyResult() {
		setAnnual(new AustralianStandardWIMReportResult());
		for (int i = 0; i < 12; i++)
			super.setMonth(i, new AustralianStandardWIMReportResult());
	}

	public int getNumberOfVehicles() {
		AustralianStandardWIMReportResult rr = (AustralianStandardWIMReportResult) getAnnual();
		return rr.vehiclesTotal;
	}
	
	public int getNumberOfVehicles(int month) {
		AustralianStandardWIMReportResult rr = (AustralianStandardWIMReportResult) getMonth(month);
		return rr.vehiclesTotal;
	}
	
	@Override
	public void readStream(InputStream in) throws Exception {
		// A single reader is shared, so each readFormatForWeb call resumes where the previous one
		// stopped; the stream must hold the blocks in this order.
		LineNumberReader br = new LineNumberReader(new InputStreamReader(in));
		AustralianStandardWIMReportResult rr = (AustralianStandardWIMReportResult) getAnnual();
		rr.readFormatForWeb(br);
		for (int i = 0; i < 12; i++) {
			rr = (AustralianStandardWIMReportResult) getMonth(i);
			rr.readFormatForWeb(br);
		}
	}

	@Override
	public PublishedAnnualRecord toPublication() throws Exception {
		// The record is keyed by the site's client ID and the year of the report's start time.
		PublishedAnnualRecord result = new PublishedAnnualRecord(getRequest().getSite().getClientID(), TimeUtils.getYear(getFromTime()));
		addToPublication(result, getStreamId(), true, true, true);
		return result;
	}

	/**
	 * The flags choose whether months, volume and WIM figures are added for the given location.
	 */
	public void addToPublication(PublishedAnnualRecord result, int locid, boolean addMonths, boolean addVol, boolean addWIM) throws Exception {
		AustralianStandardWIMReportResult ar = (AustralianStandardWIMReportResult) getAnnual();
		ar.addAnnualLaneRecords(result, locid, addVol, addWIM);
		if (addMonths) {
			for (int month = 0; month < 12; month++) {
				AustralianStandardWIMReportResult mr = (AustralianStandardWIMReportResult) getMonth(month);
				// Months with no vehicles are left out of the publication.
				if (mr.vehiclesTotal > 0) 
					mr.toMonthlyPublishedRecordSet(result, locid, month);
			}
		}
	}

}
