/*
 * Holds a list of Histogram columns that share one row layout, read by row index or by row value.
 * doAdd merges two lists column by column into a new result. add instead takes a speed statistics
 * result and folds its 24 hourly histograms into this object's own columns. XML is read through
 * ReportResultIO.parseHistogramList and written through ReportResultIO.
 */
package com.wellalin.traffic.report.util;

import com.wellalin.traffic.report.CannotMergeResultException;
import com.wellalin.traffic.report.ReportResult;
import com.wellalin.traffic.report.ReportResultIO;
import com.ixnovia.io.XMLWriter;
import com.ixnovia.math.Histogram;
import com.ixnovia.math.HistogramList;
import com.ixnovia.math.TimeSeries;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

public class HistogramListReportResult extends ReportResult implements XMLReportResult {

	private HistogramList cols;

	/**
	 * Leaves cols null; add fills it from the first speed result, and readStream fills it from the
	 * stream, before other methods can use it.
	 */
	public HistogramListReportResult() {
	}

	public HistogramListReportResult(int rows, int columns, double rowStart, double binwidth) {
		cols = new HistogramList();
		for(int column=0; column<columns; column++) {
			// Every column gets the same start, bin count and width, so row i means the same range
			// in each column.
			Histogram col = new Histogram(rowStart, rows, binwidth);
			cols.add(col);
		}
	}

	public HistogramListReportResult(HistogramList list) {
		cols = list;
	}

	public HistogramListReportResult(TimeSeries timeseries) {
		cols = new HistogramList();
		cols.addAll(timeseries);
	}

	protected ReportResult doAdd(ReportResult result) throws CannotMergeResultException {
		if (result instanceof HistogramListReportResult) {
			HistogramList newList = new HistogramList();

			HistogramListReportResult r = (HistogramListReportResult) result;
			HistogramList otherList = r.cols;
			// Column counts must match. Each merged column then takes its start, bin count and
			// width from this list's column, and any failure in building or merging it is reported
			// as a merge error. Example: two lists of 24 columns give 24 merged columns, while 24
			// against 23 is refused.
			if (otherList.size() != cols.size()) {
				throw new CannotMergeResultException(this, 101);
			}
			for (int i=0; i<cols.size(); i++) {
				Histogram hist = null;
				try {
					Histogram otherHistogram = otherList.get(i);
					Histogram thisHistogram = cols.get(i);

					double start 	=		thisHistogram.getCategory(0).getLow();
					int bins 		=		thisHistogram.size();
					double binwidth =		thisHistogram.getCategory(0).getWidth();

					hist = new Histogram(start, bins, binwidth);
					hist.merge(otherHistogram);
					hist.merge(thisHistogram);
				} catch (Exception ex) {
					throw new CannotMergeResultException(this, 101);
				}
				newList.add(hist);
			}
			// Neither input changes; the new result carries this result's args and time range.
			HistogramListReportResult res = new HistogramListReportResult(newList);
			res.setArgs(getArgs());
			res.setFromTime(getFromTime());
			res.setToTime(getToTime());
			return res;

		} else {
			throw new CannotMergeResultException(this, 100);
		}
	}

	/**
	 * Takes the result of one location of a combined speed statistics report: its hourly speed
	 * histograms are added, hour by hour, to the columns of this list, the first result giving
	 * the columns. Any other result is merged as doAdd merges it, into a new result.
	 */
	@Override
	public ReportResult add(ReportResult result) throws CannotMergeResultException {
		if (!(result instanceof SpeedStatsReportResult)) {
			return super.add(result);
		}
		HistogramList hours = new HistogramList();
		for (int hour=0; hour<24; hour++) {
			hours.add(((SpeedStatsReportResult) result).getHourlyStats(hour));
		}
		// doAdd returns a new result, so only its columns are kept and this object's args and
		// times stay as they are. An existing list of other than 24 columns makes doAdd throw.
		cols = (cols == null) ? hours : ((HistogramListReportResult) doAdd(new HistogramListReportResult(hours))).cols;
		return this;
	}

	public void writeXML(PrintWriter out) throws Exception {
		ReportResultIO.writeHistogramListReport(this, new XMLWriter(out));
	}

	/**
	 * Returns the row count of the first column, or 0 when there are no columns or cols is unset.
	 */
	public int getRows() {
		try {
			return cols.get(0).size();
		} catch (Exception ex) {
			return 0;
		}
	}

	public int numberOfColumns() {
		return cols.size();
	}

	public Histogram getCol(int index) {
		return cols.get(index);
	}

	public void add(double row, int col, int inc) {
		cols.get(col).add(row, inc);
	}

	/**
	 * getCellAt locates the bin that holds a row value, while getCell takes a bin index.
	 */
	public long getCellAt(double rowValue, int colId) {
		return cols.get(colId).getCategoryAt(rowValue).getNumber();
	}

	public long getCell(int rowId, int colId) {
		return cols.get(colId).getCategory(rowId).getNumber();
	}

	public boolean cellHasValue(int rowId, int colId) {
		return cols.get(colId).getCategory(rowId).hasValue();
	}

	/**
	 * Row height and row starts are read from column 0, as all columns share its layout;
	 * getRowStart falls back to 0 when the index or column is missing.
	 */
	public double getRowHeight() {
		return cols.get(0).getCategory(0).getWidth();
	}

	public double getRowStart() {
		return getRowStart(0);
	}

	public double getRowStart(int index) {
		try {
			return cols.get(0).getCategory(index).getLow();
		} catch (Exception ex) {
			return 0;
		}
	}

	public double[] getColumnSums() {
		double[] result = new double[cols.size()];
		for(int i=0; i<result.length; i++) {
			result[i] = cols.get(i).getSum();
		}
		return result;
	}

	public void readStream(InputStream in) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// no external entities or DTDs
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		DocumentBuilder db = dbf.newDocumentBuilder();
		Document doc = db.parse(in);
		cols = ReportResultIO.parseHistogramList(doc);
	}

	public void writeStream(OutputStream os, String EOL) throws Exception {
		ReportResultIO.write(this, os, false, EOL);
	}

}
