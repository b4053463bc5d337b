/*
 * Writes two five-field records with DBFWriter, checks the dBase III bytes at fixed offsets, then
 * reads the records back with DBFReader.
 */
package com.ixnovia.io.dbf;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DBFWriterTest {

	@Test
	void writesDBaseIIIByteForByteAndReadsItBack(@TempDir File dir) throws Exception {
		DBFField[] fields = { DBFField.createStringField("NAME", 5), DBFField.createIntField("COUNT"),
				DBFField.createDoubleField("AADT"), DBFField.createDateField("DAY"), DBFField.createBooleanField("OK") };
		File f = new File(dir, "t.dbf");
		DBFWriter w = new DBFWriter();
		w.setFields(fields);
		w.addRecord(new Object[] { "Abcdefg", 42, 1234.5, new SimpleDateFormat("yyyyMMdd").parse("20200304"), true });
		w.addRecord(new Object[] { null, " ", Double.NaN, " " });
		try {
			w.write(new FileOutputStream(f));
		} finally {
			w.close();
		}

		byte[] b = Files.readAllBytes(f.toPath());
		ByteBuffer h = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
		// The header is a 32-byte file header, one 32-byte descriptor per field and one 0x0D
		// terminator: 32 + 160 + 1 = 193.
		int headerLength = 32 + 32 * 5 + 1;
		// A record is the deletion flag plus the field widths: 1 + 5 + 11 + 19 + 8 + 1 = 45.
		int recordLength = 1 + 5 + 11 + 19 + 8 + 1;
		// The file length is 193 + 2 × 45 + one end-of-file byte 0x1A = 284.
		assertEquals(headerLength + 2 * recordLength + 1, b.length);
		assertEquals(0x03, b[0]);
		assertEquals(2, h.getInt(4));
		assertEquals(headerLength, h.getShort(8));
		assertEquals(recordLength, h.getShort(10));
		// first descriptor: zero-padded name, type letter, length, decimals
		assertArrayEquals("NAME\0\0\0\0\0\0\0C".getBytes(StandardCharsets.ISO_8859_1), Arrays.copyOfRange(b, 32, 44));
		assertEquals(5, b[32 + 16]);
		// Offset 96 is the third descriptor, AADT, with type N and 6 decimals.
		assertEquals('N', b[96 + 11]);
		assertEquals(6, b[96 + 17]);
		assertEquals(0x0D, b[headerLength - 1]);
		// The first record has a blank deletion flag, the name cut to 5, 42 right-aligned in 11,
		// 1234.5 in 19 with 6 decimals, the date as yyyyMMdd and T for true.
		assertEquals(" Abcde         42        1234.50000020200304T",
				new String(b, headerLength, recordLength, StandardCharsets.ISO_8859_1));
		// The second record has only four values, so null, blank strings and NaN come out as
		// spaces and the missing boolean as ?.
		assertEquals(" " + " ".repeat(5 + 11 + 19 + 8) + "?",
				new String(b, headerLength + recordLength, recordLength, StandardCharsets.ISO_8859_1));
		assertEquals(0x1A, b[b.length - 1]);

		DBFReader r = new DBFReader(f);
		try {
			assertEquals(5, r.getFieldCount());
			assertEquals(EnumDBFFieldTypes.DOUBLE, r.getField(2).getDataType());
			assertEquals(EnumDBFFieldTypes.INTEGER, r.getField(1).getDataType());
			Object[] rec = r.nextRecord();
			assertEquals("Abcde", rec[0]);
			assertEquals(42, rec[1]);
			assertEquals(1234.5, rec[2]);
			assertEquals(new SimpleDateFormat("yyyyMMdd").parse("20200304"), rec[3]);
			assertEquals(Boolean.TRUE, rec[4]);
			// When read back, the blank name is an empty string and the other blanks are null.
			assertArrayEquals(new Object[] { "", null, null, null, null }, r.nextRecord());
			assertNull(r.nextRecord());
		} finally {
			r.close();
		}
	}
}
