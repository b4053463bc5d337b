/*
 * loadStrings and parseStrings read files whose lines end in CRLF or LF. loadStrings drops
 * whitespace-only lines unless it is given false, and parseStrings passes line numbers counted
 * from one.
 */
package com.ixnovia.apputils;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CopyUtilsTest {

	@TempDir
	Path dir;

	@Test
	void linesAreNumberedFromOneAndBlankLinesDroppedOnRequest() throws Exception {
		File f = dir.resolve("data.csv").toFile();
		Files.writeString(f.toPath(), "header\r\n1,2\n  \n3,4\n5,6\n");
		assertEquals(Arrays.asList("header", "1,2", "3,4", "5,6"), CopyUtils.loadStrings(f));
		assertEquals(Arrays.asList("header", "1,2", "  ", "3,4", "5,6"), CopyUtils.loadStrings(f, false));

		List<String> seen = new ArrayList<String>();
		CopyUtils.parseStrings(f, (int lineNumber, String line) -> {
			seen.add(lineNumber + ":" + line);
			return lineNumber < 4;
		});
		assertEquals(Arrays.asList("1:header", "2:1,2", "3:  ", "4:3,4"), seen);
	}
}
