/*
 * Builds the documents table from the top-level entries of a temporary folder and checks that a
 * file found inside a subfolder links with a file name that includes the folder.
 */
package com.wellalin.traffic.tagext.laf;

import static org.junit.jupiter.api.Assertions.*;

import bias.security.User;

import com.wellalin.htmlutils.HTMLAnchor;
import com.wellalin.htmlutils.HTMLTable;
import com.wellalin.traffic.actions.download.RawDataDownload.RawDataFileType;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The data source's documents table.
 */
class DatasourceImagesTableWidgetTest {

	@TempDir
	File dir;

	@Test
	void aFileInASubfolderLinksWithItsFolder() throws Exception {
		new File(dir, "manuals").mkdir();
		Files.writeString(new File(dir, "manuals/setup.pdf").toPath(), "x");

		// Only the folder "manuals" is passed in, so the file is found by looking inside it.
		HTMLTable table = new DatasourceImagesTableWidget(new User("admin")).toDocsTable(dir.listFiles(), "ds1", RawDataFileType.doc);

		String href = ((HTMLAnchor) table.getBodyRow(0).getCell(0).getValue()).getHref();
		// The link names the file as "manuals/setup.pdf", its path relative to the folder passed
		// in.
		assertTrue(href.endsWith("&_filename=manuals/setup.pdf"), href);
	}
}
