/*
 * Checks that TrafficTextFileReader separates header lines, chosen by a leading marker character
 * or by a fixed count, from data lines that are then read one at a time.
 */
package com.caldelin.wim.trafficvision;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TrafficTextFileReaderTest {

	@TempDir
	Path dir;

	@Test
	void readsHeaderLinesThenRecords() throws Exception {
		File f = dir.resolve("counts.txt").toFile();
		Files.writeString(f.toPath(), "#site 12\n#lane 1\n2024-01-01 00:00,5\n2024-01-01 00:15,7\n");
		try (TrafficTextFileReader r = new TrafficTextFileReader(f, '#')) {
			assertArrayEquals(new String[] {"#site 12", "#lane 1"}, r.getHeaderLines());
			assertTrue(r.ready());
			assertEquals("2024-01-01 00:00,5", r.readLine());
			assertEquals("2024-01-01 00:15,7", r.readLine());
			// ready is false after the last record even though the file ends with a newline.
			assertFalse(r.ready());
			// The line number counts only the two data lines and not the header lines.
			assertEquals(2, r.getLineNumber());
		}
	}

	@Test
	void readsFixedNumberOfHeaderLines() throws Exception {
		File f = dir.resolve("fixed.txt").toFile();
		Files.writeString(f.toPath(), "h1\nh2\nrecord\n");
		try (TrafficTextFileReader r = new TrafficTextFileReader(f, 2)) {
			assertArrayEquals(new String[] {"h1", "h2"}, r.getHeaderLines());
			assertEquals("record", r.readLine());
			assertFalse(r.ready());
		}
	}
}
