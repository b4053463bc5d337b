package com.wellalin.traffic.common;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExecUtilsTest {

	/** A command given a directory to start in finds a file named relative to it. */
	@Test
	void aCommandRunsInTheGivenDirectory(@TempDir File dir) throws Exception {
		Files.writeString(new File(dir, "marker.txt").toPath(), "found it\n");

		assertTrue(new ExecUtils().exec("cat marker.txt", "found it", 10000, false, dir.getAbsolutePath(), null));
	}

	/** Without a search text, a command that finishes tells success from failure by its exit code. */
	@Test
	void aCommandWithoutSearchTextReturnsWhetherItSucceeded(@TempDir File dir) throws Exception {
		assertTrue(new ExecUtils().exec("true", null, 10000, false, dir.getAbsolutePath(), null));
		assertFalse(new ExecUtils().exec("false", null, 10000, false, dir.getAbsolutePath(), null));
	}
}
