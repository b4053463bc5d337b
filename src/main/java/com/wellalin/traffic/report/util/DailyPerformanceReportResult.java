/*
 * Holds a report's daily tallies both in insertion order and keyed by their start time, plus an
 * optional steer-axle report. setSteers copies each steer day's average into the matching day's
 * "avgsteermass" property, which DailyPerformanceQualityAnalyzer later reads. writeStream and
 * readStream share a text layout: one tally per line, a blank line, then the steer section.
 */
package com.wellalin.traffic.report.util;

import com.wellalin.traffic.WimnetKeys;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.WimnetTally;
import com.wellalin.traffic.filters.WimnetTallyWriter;
import com.wellalin.traffic.report.ReportResult;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Result of DailyPerformanceReport
 */
public class DailyPerformanceReportResult extends ReportResult {

	private ArrayList<WimnetTally> data = new ArrayList<WimnetTally>();
	/**
	 * Keys are Long.toString of each tally's time, so getFromDate needs the exact time; a second
	 * tally with the same time replaces the first here but both stay in data.
	 */
	private HashMap<String, WimnetTally> dataByTime = new HashMap<String, WimnetTally>();
	private SteerAxlesReportResult steers;
	/**
	 * Starts at Long.MAX_VALUE so the first add always lowers it; an empty result reports
	 * Long.MAX_VALUE from getTime.
	 */
	private long startTime = Long.MAX_VALUE;

	/**
	 * Get the monitoring station this report is for
	 * @return
	 */
	public TrafficMonitoringStation getStation() throws Exception {
		return getRequest().getSite();
	}
	
	public int size() {
		return data.size();
	}

	public long getTime() {
		return startTime;
	}
	
	public SteerAxlesReportResult getSteerReport() {
		return steers;
	}

	public WimnetTally getDay(int index) {
		return data.get(index);
	}
	
	public WimnetTally getFromDate(long date) {
		return dataByTime.get(Long.toString(date));
	}
	
	public void add(WimnetTally value) {
		if (value.getTime() < startTime) startTime = value.getTime(); 
		data.add(value);
		dataByTime.put(Long.toString(value.getTime()), value);
	}
	
	public void setSteers(SteerAxlesReportResult steerRep) {
		steers = steerRep;
		
		// Steer days with no tally at exactly that time are skipped, and an exception on one entry
		// is swallowed so later entries still apply.
		for (int i = 0; i < steers.size(); i++) {
			try {
				long date = steers.getDate(i);
				WimnetTally rec = getFromDate(date);
				if (rec != null) {
					rec.setProperty("avgsteermass", steers.getAverage(i));
				}
			} catch (Exception e) { }
		}
	}
	
	/**
	 * Get WimnetTally summarising all data in the report
	 * @return
	 */
	public WimnetTally getTallySummary() {
		WimnetTally result = new WimnetTally();
		result.setLocId(getStreamId());
		for (int i = 0; i < size(); i++) {
			// Uses the first day in list order, not the earliest time that getTime tracks.
			if (i == 0) result.setTime(getDay(i).getTime());
			result.add(getDay(i));
		}
		return result;
	}
	
	/**
	 * Read stream into this object
	 */
	public void readStream(InputStream in) throws Exception {
		WimnetTallyWriter writer = new WimnetTallyWriter();  
		LineNumberReader lnis = new LineNumberReader(new InputStreamReader(in));
		String nextLine = null; 
		
		nextLine = lnis.readLine();		
		// An empty line ends the tally section; the same reader then continues into the steer
		// section.
		if (nextLine != null && nextLine.length() == 0) nextLine = null;

		while (nextLine != null) {
			WimnetTally tally = writer.fromString(nextLine);
			WimnetTally crt = new WimnetTally();
			crt.assign(tally);	
			add(crt);
			
			nextLine = lnis.readLine();		
			if (nextLine != null && nextLine.length() == 0) nextLine = null;
		}
		
		
		try {
			//steer axle report is optional
			SteerAxlesReportResult steerRep = new SteerAxlesReportResult();
			steerRep.readStream(lnis);
			setSteers(steerRep);
		} catch (Exception ex) {
			// If the steer section cannot be read, the days are kept and the report simply has no
			// steer data.
			steers = null;
		}
		
		lnis = null;
	}
	
	/**
	 * Save object onto stream
	 * @param os
	 * @throws Exception
	 */
	public void writeStream(OutputStream os, String EOL) throws Exception {
		// A null EOL falls back to the platform line ending.
		if (EOL == null) EOL = WimnetKeys.EOL_PLATFORM;
		
		WimnetTallyWriter writer = new WimnetTallyWriter();
		for (int i = 0; i < size(); i++) {
			WimnetTally day = getDay(i);
			os.write(writer.toString(day).getBytes());
			os.write(EOL.getBytes());
			os.flush();
		}
		
		//now steer axle, if any
		os.write(EOL.getBytes());
		// The blank line written just above is what stops readStream's tally loop; it is written
		// even when there are no steers.
		if (steers != null) steers.writeStream(os, EOL);
	}
	
	
}
