/*
 * Registers the West Virginia console commands on a test fixture and runs "fixwvprn" on two PRN
 * files. The malformed fourth header line is rewritten and the well-formed file is left unchanged.
 */
package gov.miteza.traffic;

import static org.junit.jupiter.api.Assertions.*;

import com.wellalin.traffic.actions.pau.ConsoleFixture;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * "fixwvprn", a West Virginia command: the console mends the fourth header line of a PRN file.
 */
class CorrectWVPrnHeaderTest {

	@TempDir
	File dir;

	@Test
	void mendsTheHeaderOfAPrnFile() throws Exception {
		ConsoleFixture fx = new ConsoleFixture(dir);
		WVScreensAndActions wv = new WVScreensAndActions();
		wv.init(fx.service.getConfiguration());
		List<Exception> errors = new ArrayList<Exception>();
		fx.pau.initFeatureCommands(wv.getPAUCommands(), fx.service.getConfiguration(), null, errors);
		// An empty error list shows that every feature command initialised without failure.
		assertEquals(List.of(), errors);

		File prn = new File(dir, "S0001.PRN");
		// The fourth line is padded in front and has trailing text, and a data line follows it.
		Files.writeString(prn.toPath(), "header 1\nheader 2\nheader 3\n        000001 01   extra\n1,2,3\n");
		File good = new File(dir, "S0002.PRN");
		String goodText = "header 1\nheader 2\nheader 3\n01 01 0000\n";
		Files.writeString(good.toPath(), goodText);

		// The console answers "ok" for both files, so only the file contents show which one
		// changed.
		assertEquals("ok\r\n", fx.run("fixwvprn", prn.getAbsolutePath()));
		assertEquals("ok\r\n", fx.run("fixwvprn", good.getAbsolutePath()));

		List<String> lines = Files.readAllLines(prn.toPath());
		assertEquals(5, lines.size());
		assertEquals("01 01        0000", lines.get(3).trim());
		assertEquals("1,2,3", lines.get(4));
		assertEquals(goodText, Files.readString(good.toPath()));
	}
}
