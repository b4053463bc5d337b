/*
 * Drives "regextend" through a ConsoleFixture to add, list and remove a raw file decoder class.
 * Each step is checked against the decoders file that the service's configuration loads back.
 */
package com.wellalin.traffic.actions.pau;

import static org.junit.jupiter.api.Assertions.*;

import com.caldelin.wim.wellalin.WellalinPRNDecoder;
import com.wellalin.traffic.ExtensionClassConfigurationFile;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * "regextend": the console registers the extension classes that the server loads at its start.
 */
class RegisterExtensionTest {

	@TempDir
	File dir;

	@Test
	void registersListsAndRemovesADecoder() throws Exception {
		ConsoleFixture fx = new ConsoleFixture(dir);
		new File(dir, "WEB-INF").mkdirs();
		String decoder = WellalinPRNDecoder.class.getName();

		// The parameters are action, kind, class name and comment, and a successful add answers
		// "ok".
		assertEquals("ok\r\n", fx.run("regextend", "add,decoder," + decoder + ",added by test"));
		List<ExtensionClassConfigurationFile.ExtensionClass> registered = fx.service.getConfiguration().getExternalDecodersFile().load();
		assertEquals(1, registered.size());
		assertEquals(decoder, registered.get(0).className);
		assertEquals("added by test", registered.get(0).comment);

		String list = fx.run("regextend", "list");
		// A list line joins the kind's label, the class name, the decoder's own description and
		// the stored comment with ", ".
		assertTrue(list.contains("Raw file decoder, " + decoder + ", " + new WellalinPRNDecoder().getInfo().description + ", added by test"), list);

		fx.run("regextend", "remove,decoder," + decoder);
		assertEquals(0, fx.service.getConfiguration().getExternalDecodersFile().load().size());
		// An unknown kind such as "plugin" gives an error line.
		assertTrue(fx.run("regextend", "add,plugin,x").startsWith("ERROR: "));
	}
}
