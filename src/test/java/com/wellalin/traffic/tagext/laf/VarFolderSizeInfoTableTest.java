/*
 * Builds a small variable data directory in a JUnit temporary folder through ConsoleFixture, then
 * reads the folder size table for the fixture's user. It checks one body row per top-level folder,
 * sorted by name with "." for loose top-level files, plus the file counts, the sizes, a folder's
 * title text and a footer holding the total file count.
 */
package com.wellalin.traffic.tagext.laf;

import static org.junit.jupiter.api.Assertions.*;

import com.wellalin.htmlutils.HTMLTable;
import com.wellalin.traffic.actions.pau.ConsoleFixture;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The health check of the variable data directory: files and sizes per folder.
 */
class VarFolderSizeInfoTableTest {

	@TempDir
	File dir;

	@Test
	void countsTheFilesOfEachFolder() throws Exception {
		ConsoleFixture fx = new ConsoleFixture(dir);
		// There is no mkdirs for pau here, so the pau folder must already exist once the
		// ConsoleFixture is built, or Files.write throws.
		Files.write(new File(dir, "pau/a.pau").toPath(), new byte[1500000]);
		new File(dir, "pau/old").mkdirs();
		// This file lies in a subfolder of pau, yet the pau row counts 2 files, so files in nested
		// folders count toward their top-level folder.
		Files.write(new File(dir, "pau/old/b.txt").toPath(), new byte[500000]);
		// mystuff stays empty, and its row must still appear with a count of 0.
		new File(dir, "mystuff").mkdirs();
		// A file directly in the directory is what gives the "." row.
		Files.writeString(new File(dir, "readme.txt").toPath(), "x");

		HTMLTable table = new VarFolderSizeInfoTable().toTable(fx.user);

		// There are three rows: ".", mystuff and pau. The old subfolder gets no row of its own.
		assertEquals(3, table.numberOfBodyRows());
		assertEquals(".", table.getBodyRow(0).getCell(0).getValueAsString());
		assertEquals("mystuff", table.getBodyRow(1).getCell(0).getValueAsString());
		assertEquals("0", table.getBodyRow(1).getCell(1).getValueAsString());
		assertEquals("pau", table.getBodyRow(2).getCell(0).getValueAsString());
		assertEquals("2", table.getBodyRow(2).getCell(1).getValueAsString());
		// The two pau files hold 1,500,000 + 500,000 = 2,000,000 bytes, shown as 2.0, so sizes are
		// in millions of bytes with one decimal.
		assertEquals("2.0", table.getBodyRow(2).getCell(2).getValueAsString());
		// 1.5 matches the single 1,500,000-byte a.pau file.
		assertEquals("1.5", table.getBodyRow(2).getCell(3).getValueAsString());
		assertEquals("Administration scripts and their logs", table.getBodyRow(2).getCell(0).getTitle());
		// The footer total of 3 files is a.pau, b.txt and readme.txt.
		assertEquals("3", table.getFooterRow(0).getCell(1).getValueAsString());
	}
}
