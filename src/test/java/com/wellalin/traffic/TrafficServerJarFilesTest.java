/*
 * Checks that TrafficServerJarFiles lists only the jars in WEB-INF/lib it does not know: the text
 * file, mail.jar and traffic12.jar are left out.
 */
package com.wellalin.traffic;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TrafficServerJarFilesTest {

	@TempDir
	File webInf;

	@Test
	void onlyUnknownJarsAreUnrecognized() throws Exception {
		File lib = new File(webInf, "lib");
		lib.mkdirs();
		// Each file holds a single byte; only the names matter here.
		for (String name : new String[] { "readme.txt", "mail.jar", "traffic12.jar", "other-1.0.jar" })
			Files.write(new File(lib, name).toPath(), new byte[] { 1 });

		TrafficServerJarFiles jars = new TrafficServerJarFiles(webInf);

		assertEquals(List.of(new File(lib, "other-1.0.jar")), jars.unrecognizedJars);
	}
}
