/*
 * Wraps a PublishedAnnualRecordSet of annual publication records. Records are added one at a time
 * or converted from a station record list. The set is read and written as CSV through
 * PublicationCSV and printed as XML through PublicationIO.
 */
package com.wellalin.traffic.report.util;

import com.wellalin.traffic.common.AnnualPublicationStationRecord;
import com.wellalin.traffic.common.PublicationStationRecordList;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.publish.PublicationCSV;
import com.wellalin.traffic.publish.PublicationIO;
import com.wellalin.traffic.publish.PublishedAnnualRecord;
import com.wellalin.traffic.publish.PublishedAnnualRecordSet;
import com.wellalin.traffic.report.ReportResult;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Calendar;

public class AnnualPublicationsReportResult extends ReportResult implements XMLReportResult {
	
	private PublishedAnnualRecordSet result;
	
	public AnnualPublicationsReportResult() {
		// Uses mode 0 for the record set.
		this(0);
	}
	
	public AnnualPublicationsReportResult(int mode) {
		result = new PublishedAnnualRecordSet(mode);
	}
	
	public PublishedAnnualRecordSet getResult() {
		return result;
	}
	
	public PublishedAnnualRecord getFirstResult() {
		return result.get(0);
	}
	
	public int getYear() {
		// Year of the report's start time.
		return TimeUtils.newCalendar(getFromTime()).get(Calendar.YEAR);
	}
	
	public boolean getNormalStatus() throws Exception {
		// Passes true as the default to getParameter.
		return getRequest().getParameter("normalstatus", true);
	}
	
	public String getBandGroupSet() throws Exception {
		return getRequest().getParameter("_bands", null);
	}
	
	public void addResult(PublicationStationRecordList recs) { 
		// Each station record becomes its own published record; when the list has a coordinate,
		// every record gets it, with index 0 passed as the first argument and index 1 as the
		// second.
		for (AnnualPublicationStationRecord rec : recs) {
			PublishedAnnualRecord par = new PublishedAnnualRecord(rec);
			if (recs.hasCoordinate())
				par.setLatLng(recs.getLatLng()[0], recs.getLatLng()[1]);
			addResult(par);
		}
	}
	
	public void addResult(PublishedAnnualRecord value) { 
		result.add(value);
	}
	
	@Override
	public void readStream(InputStream in) throws Exception {
		PublicationCSV pio = new PublicationCSV(in);
		// Reading replaces the whole set instead of appending to it.
		this.result = pio.read(false);
	}
	
	@Override
	public void writeStream(OutputStream os, String EOL) throws Exception {
		PublicationCSV pio = new PublicationCSV(os);
		pio.print(result);
	}

	@Override
	public void writeXML(PrintWriter out) throws Exception {
		PublicationIO pio = new PublicationIO();
		pio.printXML(result, out, false, false, false);
	}

}
