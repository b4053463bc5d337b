/*
 * With headings on, the first line names the columns. next() returns 1 for each record read and -1
 * at the end, and fields are read by heading or by zero-based index.
 */
package com.ixnovia.io;

import static org.junit.jupiter.api.Assertions.*;

import java.io.StringReader;

import org.junit.jupiter.api.Test;

class DelimitedRecordSetTest {

	@Test
	void readsRecordsByHeadingWithQuotedDelimitersAndShortRows() throws Exception {
		DelimitedRecordSet drs = new DelimitedRecordSet();
		drs.setColumnheadings(true);
		drs.load(new StringReader("id,desc,speed\n7,\"Main St, north\",60.5\n\n8,Side\n"));
		assertArrayEquals(new String[] { "id", "desc", "speed" }, drs.getColHeadingNames());

		assertEquals(1, drs.next());
		assertEquals(7, drs.getInt("id"));
		assertEquals("Main St, north", drs.getString(1));
		assertEquals(60.5, drs.getDouble("speed"));

		// the blank line is skipped; a row without the last column reads it as null
		assertEquals(1, drs.next());
		assertEquals("Side", drs.getField(1).getData());
		assertNull(drs.getString("speed"));
		assertThrows(NumberFormatException.class, () -> drs.getDouble("speed"));
		// An unknown heading throws, unlike a known column that is missing from the row.
		assertThrows(IllegalArgumentException.class, () -> drs.getString("road"));

		assertEquals(-1, drs.next());
		drs.close();
	}
}
