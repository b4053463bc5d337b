package com.ixnovia.io;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * One column of a {@link DelimitedRecordSet}. The object stays the same from row to row, so a
 * date format set on it applies to every row; its data is the text of the current row, or null
 * when the row has no such column.
 */
public class Field {

	/** Used by parseDate until setDateFormat is called. */
	public static final String DEFAULT_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

	private String data;
	/**
	 * SimpleDateFormat keeps parsing state, so one Field must not parse on two threads at once.
	 */
	private SimpleDateFormat dateFormat;

	Field() {
	}

	void setData(String data) {
		this.data = data;
	}

	/** The text of this column in the current row, or null when the row is too short. */
	public String getData() {
		return data;
	}

	/** Sets the SimpleDateFormat pattern that parseDate uses, e.g. "yyyy/MM/dd". */
	public void setDateFormat(String pattern) {
		// An invalid pattern throws IllegalArgumentException here, not in parseDate.
		this.dateFormat = new SimpleDateFormat(pattern);
	}

	/**
	 * Parses the current (trimmed) text as a date with the pattern set by setDateFormat.
	 * @throws ParseException when the text does not match or is missing
	 */
	public Date parseDate() throws ParseException {
		if (data == null) {
			throw new ParseException("No data to parse as a date", 0);
		}
		if (dateFormat == null) {
			// The default is set on first use and stays set for later rows.
			setDateFormat(DEFAULT_DATE_FORMAT);
		}
		// SimpleDateFormat is lenient by default, so a month of 13 rolls into the next year.
		// parse(String) can stop before the end of the text.
		return dateFormat.parse(data.trim());
	}

	@Override
	public String toString() {
		// Null when the current row lacks this column.
		return data;
	}
}
