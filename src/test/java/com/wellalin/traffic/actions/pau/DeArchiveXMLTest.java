/*
 * Runs "archiveimportxml" through the console on a publications folder. It checks that a text file
 * the import does not load is still there afterwards.
 */
package com.wellalin.traffic.actions.pau;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * "archiveimportxml": loads the files of a folder and deletes what it loaded.
 */
class DeArchiveXMLTest {

	@TempDir
	File dir;

	@Test
	void aPublicationsFolderKeepsTheFilesItDoesNotLoad() throws Exception {
		ConsoleFixture fx = new ConsoleFixture(new File(dir, "var"));
		File pubs = new File(dir, "pubs");
		pubs.mkdirs();
		File notes = new File(pubs, "notes.txt");
		Files.writeString(notes.toPath(), "kept");

		// The parameters are the type of archive, then a comma, then the folder's absolute path.
		fx.run("archiveimportxml", "publications," + pubs.getAbsolutePath());

		assertTrue(notes.exists());
	}
}
