package com.ixnovia.io.dbf;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a dBase (III and later) table record by record, as {@link DBFWriter} describes the
 * layout. Values come back by type: STRING as String (trailing spaces dropped), INTEGER as
 * Integer (Long when too big), DOUBLE as Double, BOOLEAN as Boolean, DATE as Date, M (memo) as
 * the block number text; a blank value as null. Deleted records are skipped.
 */
public class DBFReader {

	private final DataInputStream in;
	private final DBFField[] fields;
	private final int recordCount;
	private final int recordLength;
	private int recordsRead;

	public DBFReader(File f) throws IOException {
		in = new DataInputStream(new BufferedInputStream(new FileInputStream(f)));
		try {
			byte[] head = new byte[32];
			in.readFully(head);
			ByteBuffer header = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN);
			recordCount = header.getInt(4);
			// Header and record lengths are unsigned 16-bit values. The mask keeps lengths above
			// 32767 positive.
			int headerLength = header.getShort(8) & 0xFFFF;
			recordLength = header.getShort(10) & 0xFFFF;

			List<DBFField> list = new ArrayList<>();
			int read = 32;
			byte[] descriptor = new byte[32];
			// Stops at the 0x0D terminator, or when no whole descriptor fits before headerLength.
			while (read + 32 < headerLength) {
				in.readFully(descriptor, 0, 1);
				read++;
				if (descriptor[0] == DBFWriter.HEADER_END) {
					break;
				}
				in.readFully(descriptor, 1, 31);
				read += 31;
				int nameLength = 0;
				// The name is zero-terminated within its 11 bytes, but a name that fills all 11
				// bytes has no zero.
				while (nameLength < 11 && descriptor[nameLength] != 0) {
					nameLength++;
				}
				String name = new String(descriptor, 0, nameLength, StandardCharsets.ISO_8859_1).trim();
				// Length and decimal count are single unsigned bytes at offsets 16 and 17, where
				// DBFWriter puts them.
				int length = descriptor[16] & 0xFF;
				int decimals = descriptor[17] & 0xFF;
				list.add(new DBFField(name, EnumDBFFieldTypes.fromCode((char) descriptor[11], decimals), length, decimals));
			}
			// For a DBFWriter file with n fields, headerLength is 32 + 32n + 1. The loop ends
			// after n descriptors without reading the 0x0D, and this skips that byte. A header
			// shorter than stated throws EOFException.
			in.skipNBytes(headerLength - read);
			fields = list.toArray(new DBFField[0]);
		} catch (IOException | RuntimeException ex) {
			in.close();
			throw ex;
		}
	}

	public int getFieldCount() {
		return fields.length;
	}

	public DBFField getField(int index) {
		return fields[index];
	}

	/**
	 * The next record that is not deleted, or null at the end of the table.
	 * @throws IOException when the file ends inside a record
	 * @throws ParseException for a malformed number or date
	 */
	public Object[] nextRecord() throws IOException, ParseException {
		byte[] record = new byte[recordLength];
		// recordCount from the header bounds the loop, so bytes after the last record are never
		// read as records.
		while (recordsRead < recordCount) {
			int flag = in.read();
			// End of stream or the 0x1A marker ends the table, even before recordCount records
			// have been read.
			if (flag < 0 || flag == DBFWriter.END_OF_FILE) {
				return null;
			}
			record[0] = (byte) flag;
			try {
				in.readFully(record, 1, recordLength - 1);
			} catch (EOFException ex) {
				throw new IOException("dBase file ends inside record " + (recordsRead + 1), ex);
			}
			recordsRead++;
			// A record flagged '*' is deleted. It is still read in full and counted, then skipped.
			if (flag == '*') {
				continue;
			}
			Object[] result = new Object[fields.length];
			int pos = 1;
			for (int i = 0; i < fields.length; i++) {
				int length = fields[i].getLength();
				// Fields follow the flag byte back to back, in descriptor order, each exactly its
				// length wide.
				result[i] = parse(fields[i], new String(record, pos, length, StandardCharsets.ISO_8859_1));
				pos += length;
			}
			return result;
		}
		return null;
	}

	public void close() throws IOException {
		in.close();
	}

	private static Object parse(DBFField field, String text) throws ParseException {
		String trimmed = text.trim();
		switch (field.getDataType()) {
			case STRING:
				// Leading spaces are kept and only the trailing padding is dropped, so a blank
				// character field gives "" rather than null.
				return text.stripTrailing();
			case M:
				return trimmed.isEmpty() ? null : trimmed;
			case INTEGER:
				// A number too wide for its field is written as all '*', and reads back as null.
				if (trimmed.isEmpty() || trimmed.startsWith("*")) {
					return null;
				}
				try {
					long value = Long.parseLong(trimmed);
					// Values that fit an int come back as Integer; 3000000000, for example, comes
					// back as Long.
					if (value == (int) value) {
						return Integer.valueOf((int) value);
					}
					return Long.valueOf(value);
				} catch (NumberFormatException ex) {
					throw (ParseException) new ParseException("Bad number in " + field.getName() + ": " + trimmed, 0).initCause(ex);
				}
			case DOUBLE:
				if (trimmed.isEmpty() || trimmed.startsWith("*")) {
					return null;
				}
				try {
					return Double.valueOf(trimmed);
				} catch (NumberFormatException ex) {
					throw (ParseException) new ParseException("Bad number in " + field.getName() + ": " + trimmed, 0).initCause(ex);
				}
			case BOOLEAN:
				if (trimmed.equalsIgnoreCase("T") || trimmed.equalsIgnoreCase("Y")) {
					return Boolean.TRUE;
				}
				if (trimmed.equalsIgnoreCase("F") || trimmed.equalsIgnoreCase("N")) {
					return Boolean.FALSE;
				}
				return null;
			case DATE:
				// An all-zero date reads as null, like a blank one.
				if (trimmed.isEmpty() || trimmed.equals("00000000")) {
					return null;
				}
				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
				// Strict parsing rejects month 13 or day 32 with ParseException instead of rolling
				// over into the next month or year.
				sdf.setLenient(false);
				return sdf.parse(trimmed);
			default:
				throw new IllegalStateException("Unhandled type " + field.getDataType());
		}
	}
}
