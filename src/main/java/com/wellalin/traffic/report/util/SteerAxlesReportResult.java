/*
 * Holds a time series of per-period totals and averages plus chart header settings, and moves it
 * to and from four comma-separated lines. The first line carries title, Y-axis label, Y maximum,
 * major and minor scale, a category count, site id and stream. The second holds each period's
 * start date, the third the totals and the fourth the averages. readStream rebuilds the TimeSeries
 * from these lines, and print writes them in the same order with a delimiter after every field.
 */
package com.wellalin.traffic.report.util;

import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.report.ReportResult;
import com.ixnovia.math.TimeSeries;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.StringTokenizer;

/**
 * A report stored as a TimeSeries object
 * @see TimeSeries
 */
 
public class SteerAxlesReportResult extends ReportResult {
	
	private TimeSeries ts;
	private String DELIM = ",";
	/**
	 * The same yyyy/MM/dd pattern parses the dates line and formats it back in print.
	 */
	private SimpleDateFormat sdf = TimeUtils.simpleDateFormat("yyyy/MM/dd");

  private _ReportGraphInfo reportInfo = new _ReportGraphInfo();


	public SteerAxlesReportResult() {}


	public SteerAxlesReportResult(TimeSeries t) {
		ts = t;
	}
	

	/**
	 * The argument order differs from the stream order, where the maximum comes before the two
	 * scales.
	 */
	public void setHeader(String title, String YAxis, double YMajorScale, double YMinorScale, 
      		  double YMaxValue, String siteId,int streamId) {
	    reportInfo.title = title;
	    reportInfo.YAxis = YAxis;
	    reportInfo.YMajorScale = YMajorScale;
	    reportInfo.YMinorScale = YMinorScale;
	    reportInfo.YMaxValue = YMaxValue;
	    reportInfo.siteid = siteId;
	    reportInfo.stream = streamId;
    }

    
 	public void readStream(InputStream in) throws Exception {
 		InputStreamReader reader = new InputStreamReader(in);
 		LineNumberReader br = new LineNumberReader(reader);
 		
 		readStream(br);
 	}
 	
 	public void readStream(LineNumberReader br) throws Exception {

 		String heading = br.readLine();		
		String dates = br.readLine();
		String totals = br.readLine();
		String averages = br.readLine();

		// StringTokenizer skips empty tokens, so the trailing delimiter print writes is harmless,
		// but an empty field shifts every later field left.
		StringTokenizer st_headings = new StringTokenizer(heading, DELIM);
		reportInfo.title = st_headings.nextToken();
		reportInfo.YAxis = st_headings.nextToken();
		reportInfo.YMaxValue = Double.parseDouble(st_headings.nextToken());
	    reportInfo.YMajorScale = Double.parseDouble(st_headings.nextToken());	   
		reportInfo.YMinorScale = Double.parseDouble(st_headings.nextToken());
		int categories = Integer.parseInt(st_headings.nextToken());	
		reportInfo.siteid = st_headings.nextToken();			
		reportInfo.stream = Integer.parseInt(st_headings.nextToken());		 
		
		StringTokenizer st_dates = new StringTokenizer(dates, DELIM);
		
		int numberOfDates = st_dates.countTokens();
		// Needs at least two dates; the gap between the first two sets the bin width for every
		// period.
		long dateFrom = sdf.parse(st_dates.nextToken()).getTime();
		long date2 = sdf.parse(st_dates.nextToken()).getTime();
		// Whole days between the first two dates, e.g. dates seven days apart give 7.
		int daybinwidth = (int) ((date2-dateFrom) / TimeUtils.MSEC_IN_DAY);//in days
		// The end is numberOfDates gaps after the start, e.g. 10 dates seven days apart end 70
		// days after the first date.
		long dateTo = (numberOfDates*(date2-dateFrom))+dateFrom;		
		
		ts = new TimeSeries(dateFrom, dateTo, daybinwidth, 0.0, categories , 1.0);
		
		StringTokenizer st_totals = new StringTokenizer(totals, DELIM);
		StringTokenizer st_averages = new StringTokenizer(averages, DELIM);
				
		// Takes one total and one average per category, so either line having too few tokens
		// throws.
		for (int i = 0; i < ts.numberOfCategories(); i++) {			
			int total = Integer.parseInt(st_totals.nextToken());
			double average = Double.parseDouble(st_averages.nextToken());						
			ts.getCategory(i).add(average, total);				
			// The sum is total times average, e.g. total 12 and average 2.5 give 30.
			ts.getCategory(i).setSum(total * average);
		}		
 	}
 	

	public void writeStream(OutputStream os, String EOL) throws Exception {
		print(new PrintWriter(os), EOL);		
	}

	public TimeSeries getTimeSeries() {
		return this.ts;
	}
	
	public String getHeaderSiteId() {
		return reportInfo.siteid;
	}
	
	public int size() {
		return this.ts.numberOfCategories();
	}
	
	public long getDate(int category) {
		return ts.getCategory(category).getPeriodFrom();
	}
	
	public long getTotal(int category) {
		return ts.getCategory(category).getTotal();		
	}
	
	/**
	 * Returns the series-wide average truncated to a long, e.g. 4.9 gives 4.
	 */
	public long getSum() {
		return (long) ts.getAverage();		
	}
	
	public double getAverage(int category) {
		return ts.getCategory(category).getAverage();		
	}
		
	public void print(PrintWriter out, String EOL) {
		DecimalFormat df = new DecimalFormat("0.00");

    out.print(reportInfo.title);
		out.print(DELIM);
		out.print(reportInfo.YAxis);
		out.print(DELIM);
		out.print(reportInfo.YMaxValue);
    out.print(DELIM);
    out.print(reportInfo.YMajorScale);
    out.print(DELIM);
		out.print(reportInfo.YMinorScale);
		out.print(DELIM);
		// The category count written here is the size of category 0.
		out.print(ts.getCategory(0).size());
		out.print(DELIM);
    out.print(reportInfo.siteid);
    out.print(DELIM);
    out.print(reportInfo.stream);
    out.print(DELIM);
    
		println(out, EOL);
 		
		// A category whose value throws is left out and the row continues, so a row can have fewer
		// cells than there are categories.
		for (int i=0; i < ts.numberOfCategories(); i++) { 
			try {
					out.print(sdf.format(TimeUtils.newCalendar(ts.getCategory(i).getPeriodFrom()).getTime()));
					out.print(DELIM);						
			}
			catch (Exception e) {
				// nothing to write.
			}
		}

		println(out, EOL);

		for (int i=0; i < ts.numberOfCategories(); i++) {
			try {
				out.print(ts.getCategory(i).getTotal());
				out.print(DELIM);						
			}
			catch (Exception e) {
				// nothing to write.
			}
		}

		println(out, EOL);
		
		for (int i=0; i < ts.numberOfCategories(); i++) {
			try {
				// nice turns NaN or infinite averages into 0.00; other values get two decimals,
				// e.g. 2.456 prints 2.46.
				out.print(df.format(nice(ts.getCategory(i).getAverage())));
				out.print(DELIM);						
			}
			catch (Exception e) {
				// nothing to write.
			}
		}

		println(out, EOL);		
    	}

	private static double nice(double value) {
		if (Double.isNaN(value)) return 0;
		if (Double.isInfinite(value)) return 0;
		return value;
	}	
	
	/**
	 * Ends a line with the caller's EOL and flushes, so each of the four lines reaches the stream
	 * as soon as it is complete.
	 */
	private void println(PrintWriter pw, String EOL) {
		pw.print(EOL);
		pw.flush();
	}

}
