/*
 * Counts vehicles in a three-dimensional grid of pattern sheet, gross-mass bin and year, stored
 * through ThreeDimArrayReportResult. Each pattern is given a sheet the first time it is seen.
 * Sheet 0 is kept for "other", and once all sheets are used every new pattern lands there.
 * writeStream prints one CSV line per named pattern and mass bin, with a count per year;
 * readStream reads back only the header to size the result.
 */
package com.wellalin.traffic.report.util;

import com.wellalin.traffic.common.TimeUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.StringTokenizer;

/**
 *   Counts vehicles per gross mass bin, pattern and year.
 */
public class GVMByPatternByYearResult extends ThreeDimArrayReportResult {

	private String DELIM = ",";

	private int _startYear;
	private int _numberOfYears;
	private double _massBinWidth = 1.0;
	private int _massBins;

	private String[] patterns;
	private int numberOfPatterns;
	private HashMap patternHash;

	private String _streamId;


	public GVMByPatternByYearResult() {}

	public GVMByPatternByYearResult(String streamId, int startYear, int endYear, double massBinWidth, int massBins) throws Exception {
		_streamId = streamId;
		_massBinWidth = massBinWidth;

		// Only rows, cols and colstart are used by the override below. cols is endYear -
		// startYear, so an end year three above the start gives three year columns.
		checkDimensionsFromResult(99, massBins, endYear - startYear, 0, 0, startYear, 1, 1, 1);

		init();
	}


	public int getSheets() {
		return patterns.length;
	}

	public int getCols() {
		return _numberOfYears;
	}

	public int getRows() {
		return _massBins;
	}

	public double getRowStart() {
		return 0;
	}

	public double getColStart() {
		return _startYear;
	}

	public String getSheetName(int index) {
		return patterns[index];
	}

	public void setSheetName(int index, String name) {
		patterns[index] = name;
	}

	public String getPatternForSheet(int id) throws Exception {
		return patterns[id];
	}

	/**
	 * A known pattern gets back the sheet already given to it. An unknown pattern takes the next
	 * free sheet, or sheet 0 once numberOfPatterns reaches getSheets. With 99 requested sheets the
	 * array has 100 slots: "other" takes slot 0 and 99 further patterns fit before the fallback
	 * starts.
	 */
	public int getSheetForPattern(String pattern)
	throws Exception {

		Integer _result = (Integer) patternHash.get(pattern);

		if (_result == null) {
			if (numberOfPatterns == getSheets()) {
				return 0; 		// reserved sheet for "other"
			}
			else {
				patternHash.put(pattern, numberOfPatterns);
				patterns [numberOfPatterns] = pattern;
				numberOfPatterns++;

				return numberOfPatterns-1;	// where we have put the sheetname
			}
		}
		else {
			return _result.intValue();
		}

	}


	public int getNumberOfPatterns()
	{
		return numberOfPatterns;
	}



	public boolean addVehicle(String pattern, long time, double gvm)
	throws Exception {

		int col = TimeUtils.getYear(time) - _startYear;
		// The bin index is floor(gvm / width). With width 1.0, a gvm of 12.7 gives row 12; with 12
		// bins that exceeds the last index 11, so the vehicle is dropped and false is returned.
		int row = (int) Math.round( Math.floor(gvm/_massBinWidth));

		if (row > _massBins -1) {
			return false;
		}

		int index = getSheetForPattern( pattern );	//falls back to the "other" sheet when all sheets are taken
		super.add(index, row, col, 1.0);
		return true;
	}



	protected void checkDimensionsFromResult(int sheets, int rows, int cols, double sheetstart, double rowstart, double colstart, double sheetwidth, double rowwidth, double colwidth) throws Exception {
		// Resets the pattern table, so any earlier pattern-to-sheet mapping is lost.
		patternHash = 	new HashMap();
		patterns 	=   new String[sheets +1]; //one extra sheet for "other"
		numberOfPatterns = 0;

		getSheetForPattern("other");		// sheet 0 is "other", the default

		_startYear = (int) colstart;
		_numberOfYears = cols;

		_massBins = rows;


	}


	public void writeStream(PrintWriter out, String EOL) throws Exception {

		out.print("locid"); 		out.print( DELIM);
		out.print("pattern"); 	out.print( DELIM);
		out.print("gvm"); 		out.print( DELIM);
		for(int col=0;col<getCols();col++) {
			out.print(_startYear + col); 	out.print( DELIM);
		}
		out.print(EOL);
		out.flush();
		// Sheet 0 ("other") is not written, and unused slots have null names and are skipped. The
		// gvm column holds the bin index, not a mass.
		for(int sheet=1;sheet<getSheets();sheet++) { /* start with 1 */
		String pattern = getSheetName(sheet);
		if (pattern!=null) {
		for(int row=0;row<getRows();row++) {
			out.print( _streamId);									out.print( DELIM);
			out.print( pattern);									out.print( DELIM);
			out.print( row);										out.print( DELIM);
			for(int col=0;col<getCols();col++) {
				out.print( Math.round( getValue(sheet, row, col) ));	out.print( DELIM);
			}
			out.print(EOL);
			out.flush();
		}
		}
		}
	}

	public void readStream(InputStream in) throws Exception {
		BufferedReader br = new BufferedReader(new InputStreamReader(in));
		StringTokenizer st = new StringTokenizer(br.readLine(), DELIM);

		//get number of columns	= years
		_numberOfYears 	= st.countTokens() -3;	//locid, pattern, gvm

		//skip locid, pattern and gvm
		st.nextToken();
		st.nextToken();
		st.nextToken();

		//get the first year
		if (!st.hasMoreTokens()) {
			return;
		}
		// Only the header line is read. The first year and the year count size the result, with a
		// single mass bin, and data lines are not parsed.
		int startYear = Integer.parseInt(st.nextToken());
		checkDimensionsFromResult(99, 1, _numberOfYears, 0, 0, startYear, 1, 1, 1);
		init();
	}

}
