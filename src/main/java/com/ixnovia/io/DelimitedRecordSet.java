package com.ixnovia.io;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Reads delimited text (CSV by default) one record at a time, with optional column headings.
 * Fields in double quotes may hold the delimiter (see {@link DelimitedQuotedFieldParser}).
 * Blank lines are skipped.
 *
 * <pre>
 * DelimitedRecordSet drs = new DelimitedRecordSet();
 * drs.setColumnheadings(true);
 * drs.load(file);
 * while (drs.next() != -1) { ... drs.getInt("id") ... }
 * drs.close();
 * </pre>
 *
 * Columns are {@link Field} objects that stay the same from row to row. A column that the
 * current row lacks reads as null: getString gives null and the number getters throw.
 */
public class DelimitedRecordSet {

	/**
	 * These values are returned by next().
	 */
	private static final int END = -1;
	private static final int ERROR = 0;
	private static final int RECORD = 1;

	private String token = ",";
	private boolean columnHeadings;
	private int whitespaceLinesAtStart;

	private BufferedReader reader;
	/**
	 * Stays empty without headings, so every lookup by name throws.
	 */
	private String[] headings = new String[0];
	/**
	 * Fields are only added, never removed, so each column keeps the same Field object.
	 */
	private final List<Field> fields = new ArrayList<>();
	private Exception lastError;
	private boolean ended;

	/** Sets the delimiter, "," by default. */
	public void setToken(String token) {
		this.token = token;
	}

	/** Whether the first line read holds the column names. */
	public void setColumnheadings(boolean columnHeadings) {
		this.columnHeadings = columnHeadings;
	}

	/** Number of lines skipped at the start of the data, before any heading or record. */
	public void setWhitespaceLinesAtStart(int lines) {
		this.whitespaceLinesAtStart = lines;
	}

	public void load(String fileName) throws IOException {
		load(new File(fileName));
	}

	public void load(File file) throws IOException {
		// The stream is closed only through close().
		load(new FileInputStream(file));
	}

	/** Text from a stream is read as UTF-8. */
	public void load(InputStream in) throws IOException {
		load(new InputStreamReader(in, StandardCharsets.UTF_8));
	}

	/**
	 * Starts reading: skips the leading lines and, with column headings on, reads the heading
	 * line.
	 */
	public void load(Reader in) throws IOException {
		// An existing BufferedReader is reused, so its position and buffered text are kept.
		reader = in instanceof BufferedReader ? (BufferedReader) in : new BufferedReader(in);
		// Headings and fields from an earlier load are not cleared here.
		ended = false;
		lastError = null;
		// These lines are skipped whether they are blank or not.
		for (int i = 0; i < whitespaceLinesAtStart; i++) {
			if (reader.readLine() == null) {
				ended = true;
				return;
			}
		}
		if (columnHeadings) {
			// Blank lines before the heading line are skipped.
			String line = nextNonBlankLine();
			if (line == null) {
				ended = true;
			} else {
				// Headings are kept untrimmed; lookup by name trims them when matching.
				headings = parser().apply(line).toArray(new String[0]);
			}
		}
	}

	/** The column names from the heading line; empty without headings. */
	public String[] getColHeadingNames() {
		// A copy, so the caller cannot change the headings.
		return headings.clone();
	}

	/**
	 * Moves to the next record.
	 * @return 1 when a record was read, -1 at the end of the data, 0 when reading failed (the
	 *         exception is kept for getLastError, and the next call returns -1)
	 */
	public int next() {
		// reader is null before load and after close.
		if (ended || reader == null) {
			return END;
		}
		String line;
		try {
			line = nextNonBlankLine();
		} catch (IOException ex) {
			lastError = ex;
			// Ended, so the next call gives -1 rather than retrying the read.
			ended = true;
			return ERROR;
		}
		if (line == null) {
			ended = true;
			return END;
		}
		List<String> values = parser().apply(line);
		// The loop runs to the longer of the two, so a short row clears columns left from a longer
		// one. A row of 3 after a row of 5 leaves fields 3 and 4 null.
		for (int i = 0; i < Math.max(values.size(), fields.size()); i++) {
			getField(i).setData(i < values.size() ? values.get(i) : null);
		}
		return RECORD;
	}

	/** The exception behind the last 0 returned by next, or null. */
	public Exception getLastError() {
		return lastError;
	}

	/** The column at the index (from 0); its data is that of the current record. */
	public Field getField(int index) {
		if (index < 0) {
			throw new IndexOutOfBoundsException("Field index " + index);
		}
		// The list grows to the index, so a Field fetched before the first row is the one that
		// later gets its data.
		while (fields.size() <= index) {
			fields.add(new Field());
		}
		return fields.get(index);
	}

	/**
	 * The column with the heading name, matched exactly, else ignoring case and surrounding
	 * spaces.
	 * @throws IllegalArgumentException when there is no such column
	 */
	public Field getField(String name) {
		return getField(indexOf(name));
	}

	public String getString(int index) {
		return getField(index).getData();
	}

	public String getString(String name) {
		return getField(name).getData();
	}

	/** @throws NumberFormatException when the field is missing or not a whole number */
	public int getInt(int index) {
		// Trimmed first, so " 42 " parses as 42.
		return Integer.parseInt(number(getString(index)));
	}

	public int getInt(String name) {
		return Integer.parseInt(number(getString(name)));
	}

	/** @throws NumberFormatException when the field is missing or not a number */
	public double getDouble(int index) {
		return Double.parseDouble(number(getString(index)));
	}

	public double getDouble(String name) {
		return Double.parseDouble(number(getString(name)));
	}

	/** True for "true", "yes", "y" or "1" in any case; false otherwise. */
	public boolean getBoolean(int index) {
		String value = getString(index);
		// A missing field reads as false.
		if (value == null) {
			return false;
		}
		value = value.trim();
		// Only "1" counts among digits; "01" and "2" give false.
		return value.equalsIgnoreCase("true") || value.equalsIgnoreCase("yes") || value.equalsIgnoreCase("y") || value.equals("1");
	}

	/** The field parsed with its column's date format (see {@link Field#setDateFormat}). */
	public Date getDate(int index) throws ParseException {
		return getField(index).parseDate();
	}

	public void close() throws IOException {
		if (reader != null) {
			// This also closes the stream given to load.
			reader.close();
			reader = null;
		}
		ended = true;
	}

	private DelimitedQuotedFieldParser parser() {
		// A new parser each time, so a setToken between rows applies from the next line. A null or
		// empty token throws here.
		return new DelimitedQuotedFieldParser(token);
	}

	private String nextNonBlankLine() throws IOException {
		String line;
		do {
			line = reader.readLine();
		} while (line != null && line.trim().length() == 0);
		return line;
	}

	private int indexOf(String name) {
		for (int i = 0; i < headings.length; i++) {
			// An exact match is tried first so it wins over an earlier heading that matches only
			// ignoring case.
			if (headings[i].equals(name)) {
				return i;
			}
		}
		for (int i = 0; i < headings.length; i++) {
			if (headings[i].trim().equalsIgnoreCase(name.trim())) {
				return i;
			}
		}
		throw new IllegalArgumentException("No column named " + name);
	}

	private static String number(String value) {
		// A missing column throws like bad text, never giving 0.
		if (value == null) {
			throw new NumberFormatException("Missing field");
		}
		return value.trim();
	}
}
