package com.wellalin.traffic.report.util;

import com.wellalin.traffic.report.ReportResult;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * List of DailyPerformanceReport results
 * 
 * <p>This class implements the java.lang.Iterable interface
 * to provide support for the enhanced "for" statement.
 * </p>
 */
public class DailyPerformanceReportResultList extends ReportResult 
implements Iterable<DailyPerformanceReportResult> {

	/**
	 * Results keep insertion order, which get and iteration both follow.
	 */
	private ArrayList<DailyPerformanceReportResult> list = new ArrayList<DailyPerformanceReportResult>();

	public int size() {
		return list.size();
	}
	
	public void add(DailyPerformanceReportResult value) {
		list.add(value);
	}

	public DailyPerformanceReportResult get(int index) {
		return list.get(index);
	}
	

	//implement Iterable
	public Iterator<DailyPerformanceReportResult> iterator() {
		return list.iterator();
	}

	/**
	 * Read stream into this object (not supported)
	 */
	public void readStream(InputStream in) throws Exception {
	}
	
	/**
	 * Save object onto stream (not supported)
	 * @param os
	 * @throws Exception
	 */
	public void writeStream(OutputStream os, String EOL) throws Exception {
	}
	
	

}
