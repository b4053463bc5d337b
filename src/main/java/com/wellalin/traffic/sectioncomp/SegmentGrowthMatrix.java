/*
 * Holds a grid of growth fractions whose rows and columns can each be keyed by a segment property.
 * load and store share one line-based text layout: year, row count, column count, title, row
 * property name, column property name, then one comma-separated line of values per row. getFactor
 * finds a segment's value by turning its row and column property values into integer indices.
 */
package com.wellalin.traffic.sectioncomp;

import com.ixnovia.io.StringTool;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.PrintWriter;

/**
 * A simple n X m dimensioned matrix with special methods for reading the matrix from a disk file, plus maximum and minimum values stored with
 * the matrix.
 *
 */
public class SegmentGrowthMatrix {
	private final double values[][];
	/**
	 * Sized per column. store takes the column count from the length of minValues.
	 */
	private final double[] minValues, maxValues;
	
	public int year;
	
	public String title;
	
	public SegmentPropertyEnum rowDim;
	public SegmentPropertyEnum colDim;
	
	/**
	 * Dimension the matrix but do not define any of the values or properties.
	 * @param rows
	 * @param cols
	 */
	private SegmentGrowthMatrix(final int rows, final int cols) {
		this.values = new double[rows][cols];
		this.minValues = new double[cols];
		this.maxValues = new double[cols];		
	}
	
	public int numberOfRows() {
		return this.values.length;
	}
	
	public int numberOfColumns() {
		// Reads the first row, so a matrix with zero rows throws here.
		return this.values[0].length;
	}
	
	public double get(final int row, final int col) {
		return this.values[row][col];
	}
	
	public void set(final int row, final int col, double value) {
		this.values[row][col] = value;
	}
	
	public double minValue(final int col) {
		return this.minValues[col];
	}
	
	public double maxValue(final int col) {
		return this.maxValues[col];
	}
	
	/**
	 * A null dimension maps to index 0. Otherwise the segment's property value must parse as an
	 * in-range integer, or a NumberFormatException or ArrayIndexOutOfBoundsException propagates.
	 * Example: a row value of "3" with a null colDim gives get(3, 0).
	 */
	public double getFactor(final SectionAnnualStats sa) throws Exception {
		final int rowIndex, colIndex;
		if (rowDim == null) {
			rowIndex = 0;
		} else {
			rowIndex = Integer.parseInt(rowDim.get(sa, null));
		}
		if (colDim == null) {
			colIndex = 0;
		} else {
			colIndex = Integer.parseInt(colDim.get(sa, null));
		}
		return get(rowIndex, colIndex);
	}
	
	/**
	 * Sums each column over all rows and then divides by the row count. Example: rows {1,2} and
	 * {3,4} give {2,3}.
	 */
	public double[] getAverageOfCols() {
		final double[] result = new double[this.numberOfColumns()];
		for(int r=0;r<this.numberOfRows();r++) {
			for(int c=0;c<this.numberOfColumns();c++) {
				result[c] += this.values[r][c];
			}
		}
		for(int c=0;c<this.numberOfColumns();c++) {
			result[c] /= this.numberOfRows();
		}
		return result;
	}
	
	/**
	 * Sums each row over all columns and then divides by the column count. Example: rows {1,2} and
	 * {3,4} give {1.5,3.5}.
	 */
	public double[] getAverageOfRows() {
		final double[] result = new double[this.numberOfRows()];
		for(int c=0;c<this.numberOfColumns();c++) {
			for(int r=0;r<this.numberOfRows();r++) {
				result[r] += this.values[r][c];
			}
		}
		for(int r=0;r<this.numberOfRows();r++) {
			result[r] /= this.numberOfColumns();
		}
		return result;
	}
	
	/**
	 * A blank or unknown property name leaves that dimension null, because valueOf throws and the
	 * exception is ignored. This matches the empty line that store writes for a null dimension.
	 * Each value line needs at least numCols numbers; any extra numbers are ignored.
	 */
	public static SegmentGrowthMatrix load(final File f) throws Exception {
		final BufferedReader br = new BufferedReader(new FileReader(f));
		try {
			final int year = Integer.parseInt(br.readLine());
			final int numRows = Integer.parseInt(br.readLine());
			final int numCols = Integer.parseInt(br.readLine());
			final SegmentGrowthMatrix result = new SegmentGrowthMatrix(numRows, numCols);
			result.title = br.readLine();
			result.year = year;
			try {
				result.rowDim = SegmentPropertyEnum.valueOf(br.readLine());
			} catch (Exception ex){}
			try {
				result.colDim = SegmentPropertyEnum.valueOf(br.readLine());
			} catch (Exception ex){}
			for (int r = 0;r<numRows;r++){
				final double[] colValues = StringTool.splitDouble(br.readLine(), ",");
				for (int c=0;c<numCols;c++) {
					result.values[r][c] = colValues[c];
				}
			}
			return result;
		} finally {
			br.close();
		}
	}

	/**
	 * Builds a 1x1 matrix holding 0.0 with no dimensions, so getFactor returns 0 for every
	 * segment.
	 */
	public static SegmentGrowthMatrix createDummy(final int year) {
		final SegmentGrowthMatrix result = new SegmentGrowthMatrix(1,1);
		result.year = year;
		result.title = "No results found";
		result.rowDim = null;
		result.colDim = null;
		return result;
	}
	
	public void store(final File f) throws Exception {
		final PrintWriter out = new PrintWriter(f);
		try {
			final int numRows = this.values.length;
			final int numCols = this.minValues.length;
			out.println(year);
			out.println(numRows);
			out.println(numCols);
			out.println(title != null ? title : "");
			if (rowDim != null) {
				out.println(rowDim.name());
			} else {
				out.println();
			}
			if (colDim != null) {
				out.println(colDim.name());
			} else {
				out.println();
			}
			out.flush();
			// Values are written in default double form, which Double parsing reads back without
			// loss, so the file can round-trip through load.
			for (int r = 0;r<numRows;r++){
				for (int c=0;c<numCols;c++) {
					if (c>0) {
						out.print(',');
					}
					out.print(values[r][c]);
				}
				out.println();
				out.flush();
			}
		} finally {
			out.close();
		}
	}
}
