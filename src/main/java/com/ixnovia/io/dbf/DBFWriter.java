package com.ixnovia.io.dbf;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Writes a dBase III table (.dbf, version byte 0x03, no memo file). Records are collected with
 * addRecord and the whole table is written by write:
 * <ul>
 * <li>a 32-byte header: version, date of last update (YY since 1900, MM, DD), number of records
 * (4 bytes), header length and record length (2 bytes each, little endian);</li>
 * <li>one 32-byte descriptor per field: name (11 bytes, zero padded), type letter, length and
 * decimal count at bytes 16 and 17;</li>
 * <li>the header terminator 0x0D, then each record: a space (not deleted) followed by every
 * field as text of exactly the field's length, then the end-of-file marker 0x1A.</li>
 * </ul>
 * Character fields are ISO-8859-1, left aligned and cut to length; numbers are right aligned
 * with the field's decimals (a number too wide is filled with '*', as dBase does); dates are
 * YYYYMMDD; logicals T, F, or ? when unknown. A null value, or a value that does not suit a
 * non-character field, is left blank.
 */
public class DBFWriter {

	static final byte VERSION = 0x03;
	static final byte HEADER_END = 0x0D;
	static final byte END_OF_FILE = 0x1A;

	private DBFField[] fields;
	private final List<Object[]> records = new ArrayList<>();
	private OutputStream out;

	public void setFields(DBFField[] fields) {
		if (fields == null || fields.length == 0) {
			throw new IllegalArgumentException("A dBase table needs at least one field");
		}
		for (DBFField f : fields) {
			if (f == null) {
				throw new IllegalArgumentException("Null dBase field in " + Arrays.toString(fields));
			}
		}
		// The array is cloned, so changing the caller's array afterwards leaves the table layout
		// as it was.
		this.fields = fields.clone();
	}

	/** Adds a record; values are in field order, and missing trailing values are blank. */
	public void addRecord(Object[] values) {
		if (fields == null) {
			throw new IllegalStateException("setFields must be called before addRecord");
		}
		// The values are cloned against later changes to the caller's array. A null record is
		// written all blank.
		records.add(values == null ? new Object[0] : values.clone());
	}

	/** Writes the table to the stream, which close will close. */
	public void write(OutputStream os) throws IOException {
		if (fields == null) {
			throw new IllegalStateException("setFields must be called before write");
		}
		this.out = os;
		// Starts at 1 for the deletion flag byte that precedes the fields.
		int recordLength = 1;
		for (DBFField f : fields) {
			recordLength += f.getLength();
		}
		// 32 bytes of file header, 32 per descriptor and 1 for the terminator. Three fields give
		// 32 + 96 + 1 = 129.
		int headerLength = 32 + 32 * fields.length + 1;

		ByteBuffer header = ByteBuffer.allocate(headerLength).order(ByteOrder.LITTLE_ENDIAN);
		Calendar today = Calendar.getInstance();
		header.put(VERSION);
		// The year is stored as an offset from 1900 in one byte. The month is stored 1-based,
		// while Calendar counts months from 0.
		header.put((byte) (today.get(Calendar.YEAR) - 1900));
		header.put((byte) (today.get(Calendar.MONTH) + 1));
		header.put((byte) today.get(Calendar.DAY_OF_MONTH));
		header.putInt(records.size());
		// Both lengths are 16-bit values that the reader masks back to unsigned.
		header.putShort((short) headerLength);
		header.putShort((short) recordLength);
		header.position(32);
		for (DBFField f : fields) {
			byte[] name = f.getName().getBytes(StandardCharsets.ISO_8859_1);
			int start = header.position();
			// The name is cut to 10 bytes. The rest of the 11-byte slot stays zero from allocate,
			// which gives the reader its terminating zero.
			header.put(name, 0, Math.min(name.length, DBFField.MAX_NAME_LENGTH));
			header.position(start + 11);
			header.put((byte) f.getDataType().getCode());
			header.position(start + 16);
			header.put((byte) f.getLength());
			header.put((byte) f.getDecimalCount());
			// Descriptor bytes that are not written stay zero from allocate.
			header.position(start + 32);
		}
		header.put(HEADER_END);
		os.write(header.array());

		// One buffer is reused for every record. format returns exactly the field length, so each
		// record overwrites the whole buffer.
		byte[] record = new byte[recordLength];
		for (Object[] values : records) {
			// A space marks the record as not deleted. The reader skips records flagged '*'.
			record[0] = ' ';
			int pos = 1;
			for (int i = 0; i < fields.length; i++) {
				// A shorter value array leaves the remaining fields blank; values beyond the field
				// count are ignored.
				Object value = i < values.length ? values[i] : null;
				byte[] text = format(fields[i], value);
				System.arraycopy(text, 0, record, pos, text.length);
				pos += text.length;
			}
			os.write(record);
		}
		os.write(END_OF_FILE);
		// The stream is flushed but stays open until close.
		os.flush();
	}

	/** Closes the stream given to write, if any. */
	public void close() throws IOException {
		if (out != null) {
			out.close();
			out = null;
		}
	}

	/** The value as exactly field.getLength() bytes. */
	static byte[] format(DBFField field, Object value) {
		int length = field.getLength();
		String text;
		boolean rightAlign = false;
		switch (field.getDataType()) {
			case STRING:
			case M:
				text = value == null ? "" : value.toString();
				break;
			case INTEGER:
			case DOUBLE:
				text = formatNumber(value, field.getDecimalCount());
				rightAlign = true;
				if (text.length() > length) {
					// A number wider than its field becomes all '*'; 123456789012, for example,
					// has 12 digits and does not fit an 11-wide int field.
					text = "*".repeat(length);
				}
				break;
			case DATE:
				// Dates are formatted in the default time zone.
				text = value instanceof Date ? new SimpleDateFormat("yyyyMMdd").format((Date) value) : "";
				break;
			case BOOLEAN:
				text = formatBoolean(value);
				break;
			default:
				throw new IllegalStateException("Unhandled type " + field.getDataType());
		}
		// ISO-8859-1 gives one byte per char. A character outside that set becomes '?'.
		byte[] bytes = text.getBytes(StandardCharsets.ISO_8859_1);
		byte[] result = new byte[length];
		// Padding is spaces, so a blank value is all spaces.
		Arrays.fill(result, (byte) ' ');
		int n = Math.min(bytes.length, length);
		// Text longer than the field keeps its first length bytes. Numbers never reach this
		// because too-wide ones were replaced by '*' above.
		System.arraycopy(bytes, 0, result, rightAlign ? length - n : 0, n);
		return result;
	}

	private static String formatNumber(Object value, int decimals) {
		BigDecimal number;
		if (value instanceof Number) {
			double d = ((Number) value).doubleValue();
			if (Double.isNaN(d) || Double.isInfinite(d)) {
				return "";
			}
			// For a Double, valueOf goes through Double.toString, so 0.1 stays 0.1 rather than its
			// long binary expansion. Other Numbers are parsed from their toString.
			number = value instanceof Double || value instanceof Float ? BigDecimal.valueOf(d) : new BigDecimal(value.toString());
		} else if (value != null && !value.toString().isBlank()) {
			try {
				number = new BigDecimal(value.toString().trim());
			} catch (NumberFormatException ex) {
				return "";
			}
		} else {
			return "";
		}
		// Rounding is HALF_UP to the field's decimals: 2.5 with 0 decimals gives "3", and
		// 1.23456789 with 6 gives "1.234568". toPlainString never writes an exponent.
		return number.setScale(decimals, RoundingMode.HALF_UP).toPlainString();
	}

	private static String formatBoolean(Object value) {
		if (value instanceof Boolean) {
			return (Boolean) value ? "T" : "F";
		}
		if (value != null) {
			String s = value.toString().trim();
			if (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("t") || s.equalsIgnoreCase("y")) {
				return "T";
			}
			if (s.equalsIgnoreCase("false") || s.equalsIgnoreCase("f") || s.equalsIgnoreCase("n")) {
				return "F";
			}
		}
		// Anything not recognised, null included, is written as '?' for unknown.
		return "?";
	}
}
