/*
 * Builds a BIASConfiguration from an ini file written into a temporary directory, reads the values
 * back through the static getProperty, then rewrites the file with a bad line and expects
 * construction to fail.
 */
package bias.app;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BIASConfigurationTest {

	@Test
	void readsSettingsAndSkipsCommentsAndSections(@TempDir File dir) throws Exception {
		File ini = new File(dir, "bias.ini");
		Files.writeString(ini.toPath(), "# comment\n[databases]\n; other comment\n\n"
			+ "database.name.messages = jdbc:postgresql://127.0.0.1:5432/test?ssl=false\n  wimnet.edition=wn3  \n");
		BIASConfiguration conf = new BIASConfiguration(ini);
		// everything after the first '=' is the value, trimmed
		assertEquals("jdbc:postgresql://127.0.0.1:5432/test?ssl=false", BIASConfiguration.getProperty("database.name.messages"));
		assertEquals("wn3", BIASConfiguration.getProperty("wimnet.edition"));
		// Only the two key lines count; the comment, section and blank lines add no property.
		assertEquals(2, conf.propertyNames().size());
		assertEquals("x", BIASConfiguration.getProperty("missing", "x"));
		assertEquals("/", conf.getBiasResourceUrl());

		Files.writeString(ini.toPath(), "a = 1\nno value here\n");
		// The second line has no '=', so reading the file must throw.
		assertThrows(Exception.class, () -> new BIASConfiguration(ini));
	}
}
