package com.ixnovia.maps;

import java.util.Locale;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A street directory: numbered map pages, each divided into a grid of lettered columns (west to
 * east) and numbered rows (north to south), so that a place is given as page and cell, e.g.
 * "58 B7". The definition holds:
 * <ul>
 * <li>columns: the column letters in order, e.g. ABCDEFGHJK;</li>
 * <li>rows: the number of rows;</li>
 * <li>page.P: the bounds of page P as northLatitude,westLongitude,southLatitude,eastLongitude.</li>
 * </ul>
 */
public class SDMapImage {

	/** A page and cell of the directory. */
	public static class SD_GridReference {
		public final String page;
		public final char column;
		public final int row;

		public SD_GridReference(String page, char column, int row) {
			this.page = page;
			this.column = column;
			this.row = row;
		}

		@Override
		public String toString() {
			return page + " " + column + row;
		}
	}

	/**
	 * Takes an optional "map" word, a page of non-space characters, a separator (space, slash,
	 * colon or hyphen), one letter and a row. The page is matched lazily so that it does not
	 * swallow the separator. Without a separator, "58B7" does not match.
	 */
	private static final Pattern REFERENCE = Pattern.compile("^\\s*(?:map\\s+)?(\\S+?)\\s*[\\s/:-]\\s*([a-z])\\s*(\\d+)\\s*$", Pattern.CASE_INSENSITIVE);

	private final String name;
	private final String columns;
	private final int rows;
	private final Properties definition;

	SDMapImage(String name, Properties definition) {
		this.name = name;
		this.definition = definition;
		// Upper-cased so that references given in lower case still match. The position of a letter
		// in this string is its column index.
		this.columns = definition.getProperty("columns", "").trim().toUpperCase(Locale.ROOT);
		// A missing rows key gives 0, which the check below rejects; a value that is not a number
		// throws NumberFormatException.
		this.rows = Integer.parseInt(definition.getProperty("rows", "0").trim());
		if (columns.isEmpty() || rows <= 0) {
			throw new IllegalArgumentException("Map " + name + " needs columns and rows");
		}
	}

	/**
	 * Reads a reference such as "58 B7", "Map 2F C5" or "58/B7".
	 * @throws IllegalArgumentException when the text is not a reference to a cell of this map
	 */
	public SD_GridReference decodeGridReference(String text) {
		Matcher m = text == null ? null : REFERENCE.matcher(text);
		if (m == null || !m.matches()) {
			throw new IllegalArgumentException("Not a " + name + " grid reference: " + text);
		}
		// A row with more digits than an int holds throws NumberFormatException, which is itself
		// an IllegalArgumentException.
		SD_GridReference result = new SD_GridReference(m.group(1).toUpperCase(Locale.ROOT),
				Character.toUpperCase(m.group(2).charAt(0)), Integer.parseInt(m.group(3)));
		if (columns.indexOf(result.column) < 0 || result.row < 1 || result.row > rows) {
			throw new IllegalArgumentException("No cell " + result.column + result.row + " on " + name + " pages");
		}
		return result;
	}

	/**
	 * The centre of the cell as {latitude, longitude}, interpolated within the page bounds.
	 * @throws IllegalArgumentException when the page is not in the definition
	 */
	public double[] gridToLatLon(SD_GridReference ref) {
		String bounds = definition.getProperty("page." + ref.page);
		if (bounds == null) {
			throw new IllegalArgumentException("No page " + ref.page + " in map " + name);
		}
		// The four parts must come in the order north, west, south, east.
		String[] nwse = bounds.split(",");
		double north = Double.parseDouble(nwse[0].trim());
		double west = Double.parseDouble(nwse[1].trim());
		double south = Double.parseDouble(nwse[2].trim());
		double east = Double.parseDouble(nwse[3].trim());
		int column = columns.indexOf(ref.column);
		// Rows count from 1, north to south, so row r's centre is r - 0.5 rows below the north
		// edge. With north -37.80, south -37.82 and 10 rows, row 1 is at -37.801.
		double lat = north - (ref.row - 0.5) * (north - south) / rows;
		// Column indexes count from 0, so the first column's centre is half a column east of the
		// west edge.
		double lng = west + (column + 0.5) * (east - west) / columns.length();
		return new double[] { lat, lng };
	}
}
