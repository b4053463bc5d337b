package com.wellalin.traffic.report.util;

import com.wellalin.traffic.ThrowWimnetException;
import com.wellalin.traffic.report.CannotReadResultException;
import com.wellalin.traffic.report.ReportResult;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * A result holding values in sheets of rows and columns, e.g. counts per vehicle class (sheet),
 * mass bin (row) and month (column). Subclasses give the dimensions through getSheets, getRows and
 * getCols (with the start and width of each axis) and call init() to size the array. A result may
 * also keep the ids of the first vehicles counted in each row (see setVehicleCapture).
 * <p>
 * Stream format, comma separated: a first line with sheets, rows, cols, sheet start, row start,
 * col start, sheet width, row width, col width and the vehicle capture; then for each sheet a line
 * "sheet,index", an optional line "header,text" and one line of values per row; last, a line
 * "ids,row,id,id..." for each row holding vehicle ids.
 */
public abstract class ThreeDimArrayReportResult extends ReportResult {

	protected static final String DELIM = ",";

	private static final String SHEET = "sheet";
	private static final String HEADER = "header";
	private static final String IDS = "ids";

	/**
	 * Empty until init, so add and getValue throw ArrayIndexOutOfBoundsException before it.
	 */
	private double[][][] values = new double[0][0][0];

	private int vehicleCapture = 0;

	private List<List<Long>> vehicleIds = new ArrayList<List<Long>>();

	public int getSheets() {
		return 1;
	}

	public abstract int getRows();

	public int getCols() {
		return 1;
	}

	public double getSheetStart() {
		return 0d;
	}

	public double getRowStart() {
		return 0d;
	}

	public double getColStart() {
		return 0d;
	}

	public double getSheetWidth() {
		return 1d;
	}

	public double getRowWidth() {
		return 1d;
	}

	public double getColWidth() {
		return 1d;
	}

	/**
	 * Sizes the array from the dimensions the subclass reports, after passing them to
	 * checkDimensionsFromResult; all values start at zero.
	 */
	public void init() throws Exception {
		// Dimensions are checked before the array is sized. This lets a subclass reject them, or
		// take them up so that getSheets, getRows and getCols report them.
		checkDimensionsFromResult(getSheets(), getRows(), getCols(), getSheetStart(), getRowStart(), getColStart(),
				getSheetWidth(), getRowWidth(), getColWidth());
		values = new double[getSheets()][getRows()][getCols()];
		// Id lists are recreated, dropping any ids held. There is one list per row, shared by all
		// sheets and columns.
		vehicleIds = new ArrayList<List<Long>>();
		for (int row = 0; row < getRows(); row++)
			vehicleIds.add(new ArrayList<Long>());
	}

	/**
	 * Takes the dimensions of a stored result (or of this one, from init) before the array is
	 * sized; subclasses keep the ones they derive their own dimensions from, or reject them.
	 */
	protected abstract void checkDimensionsFromResult(int sheets, int rows, int cols, double sheetstart,
			double rowstart, double colstart, double sheetwidth, double rowwidth, double colwidth) throws Exception;

	/**
	 * @throws CannotReadResultException naming the dimension and its value
	 */
	protected void throwInvalidDimensions(String dimension, int value) throws Exception {
		ThrowWimnetException.cannotReadResult(this, CannotReadResultException.CODE_INCORRECT_FORMAT,
				new Exception("invalid number of " + dimension + ": " + value));
	}

	/**
	 * Adds to one cell; an index outside the array throws ArrayIndexOutOfBoundsException.
	 */
	public void add(int sheet, int row, int col, double value) {
		values[sheet][row][col] += value;
	}

	public double getValue(int sheet, int row, int col) {
		return values[sheet][row][col];
	}

	/**
	 * The sum of one row of a sheet over all columns.
	 */
	public double sumRow(int sheet, int row) {
		double result = 0d;
		for (int col = 0; col < values[sheet][row].length; col++)
			result += values[sheet][row][col];
		return result;
	}

	/**
	 * The sum of one column of a sheet over all rows.
	 */
	public double sumColumn(int sheet, int col) {
		double result = 0d;
		for (int row = 0; row < values[sheet].length; row++)
			result += values[sheet][row][col];
		return result;
	}

	/**
	 * Keeps the ids of up to max vehicles per row.
	 */
	public void setVehicleCapture(int max) {
		vehicleCapture = max;
	}

	public int getVehicleCapture() {
		return vehicleCapture;
	}

	public boolean hasVehicles() {
		return vehicleCapture > 0;
	}

	/**
	 * Kept only while the row holds fewer ids than the capture, so a row holding as many as the
	 * capture may have had more vehicles.
	 */
	public void addVehicleId(int row, long vehid) {
		List<Long> ids = vehicleIds.get(row);
		// With the default capture of 0, no ids are kept.
		if (ids.size() < vehicleCapture)
			ids.add(vehid);
	}

	public List<Long> getVehicleIds(int row) {
		return vehicleIds.get(row);
	}

	/**
	 * A line of metadata written before the values of a sheet, or null for none.
	 */
	protected String getSheetHeaderLine(int sheetId) {
		return null;
	}

	protected void setSheetHeaderLine(int sheetId, String value) {
	}

	@Override
	public void writeStream(OutputStream os, String EOL) throws Exception {
		PrintWriter out = new PrintWriter(os);
		writeStream(out, EOL);
		out.flush();
	}

	public void writeStream(PrintWriter out, String EOL) throws Exception {
		// The order of this line must match the dims indexes 0 to 9 that readStream parses.
		out.print(getSheets() + DELIM + getRows() + DELIM + getCols() + DELIM + getSheetStart() + DELIM
				+ getRowStart() + DELIM + getColStart() + DELIM + getSheetWidth() + DELIM + getRowWidth() + DELIM
				+ getColWidth() + DELIM + vehicleCapture);
		out.print(EOL);
		// The loops run over the array as sized by init, not over getSheets, getRows and getCols.
		for (int sheet = 0; sheet < values.length; sheet++) {
			out.print(SHEET + DELIM + sheet);
			out.print(EOL);
			String header = getSheetHeaderLine(sheet);
			if (header != null) {
				out.print(HEADER + DELIM + header);
				out.print(EOL);
			}
			for (int row = 0; row < values[sheet].length; row++) {
				for (int col = 0; col < values[sheet][row].length; col++) {
					if (col > 0)
						out.print(DELIM);
					out.print(values[sheet][row][col]);
				}
				out.print(EOL);
			}
		}
		// Rows without ids are skipped. Id lines come only after all sheets.
		for (int row = 0; row < vehicleIds.size(); row++) {
			List<Long> ids = vehicleIds.get(row);
			if (ids.isEmpty())
				continue;
			out.print(IDS + DELIM + row);
			for (Long id : ids)
				out.print(DELIM + id);
			out.print(EOL);
		}
		out.flush();
	}

	@Override
	public void readStream(InputStream in) throws Exception {
		BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		String[] dims = reader.readLine().split(DELIM);
		// The stored dimensions go to the subclass first. init then passes the dimensions the
		// subclass now reports back through checkDimensionsFromResult, so both calls must agree.
		checkDimensionsFromResult(Integer.parseInt(dims[0]), Integer.parseInt(dims[1]), Integer.parseInt(dims[2]),
				Double.parseDouble(dims[3]), Double.parseDouble(dims[4]), Double.parseDouble(dims[5]),
				Double.parseDouble(dims[6]), Double.parseDouble(dims[7]), Double.parseDouble(dims[8]));
		init();
		// Set after init, which does not touch the capture. Ids read below are added directly, not
		// limited by it.
		vehicleCapture = Integer.parseInt(dims[9]);
		// Until a sheet line is read, sheet is -1, and a value line throws
		// ArrayIndexOutOfBoundsException.
		int sheet = -1;
		int row = 0;
		String line;
		while ((line = reader.readLine()) != null) {
			if (line.length() == 0)
				continue;
			// Each line's kind is known by its prefix. Any other line is the next row of the
			// current sheet, with rows counted again from 0 after each sheet line.
			if (line.startsWith(SHEET + DELIM)) {
				sheet = Integer.parseInt(line.substring(SHEET.length() + 1));
				row = 0;
			} else if (line.startsWith(HEADER + DELIM)) {
				// Everything after the first comma is the header text, commas included.
				setSheetHeaderLine(sheet, line.substring(HEADER.length() + 1));
			} else if (line.startsWith(IDS + DELIM)) {
				StringTokenizer st = new StringTokenizer(line.substring(IDS.length() + 1), DELIM);
				List<Long> ids = vehicleIds.get(Integer.parseInt(st.nextToken()));
				while (st.hasMoreTokens())
					ids.add(Long.parseLong(st.nextToken()));
			} else {
				// A short row leaves its remaining columns at their init value of 0; a row with
				// more values than columns throws ArrayIndexOutOfBoundsException.
				StringTokenizer st = new StringTokenizer(line, DELIM);
				for (int col = 0; st.hasMoreTokens(); col++)
					values[sheet][row][col] = Double.parseDouble(st.nextToken());
				row++;
			}
		}
	}
}
