/*
 * Checks that exporting one user's log keeps only that user's entries. An application is started
 * in a temporary directory, and a service is joined to it and handed to the log files object. Two
 * users each log an UpdateTally entry. The export for jane, as XML and as CSV, must show tally 7
 * and not tally 8.
 */
package com.wellalin.traffic.ps;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.wellalin.traffic.WimnetServiceImpl;

import bias.app.Application;
import bias.app.TestFramework;

class StandardPsLogFilesImplTest {

	@Test
	void theLogOfOneUserHoldsOnlyThatUsersEntries(@TempDir File dir) throws Exception {
		Application app = TestFramework.start(dir);
		WimnetServiceImpl svc = new WimnetServiceImpl();
		TestFramework.join(svc, app);
		StandardPsLogFilesImpl logs = new StandardPsLogFilesImpl();
		logs.init(svc);
		app.getLogger().logUser("jane", "UpdateTally", "tally 7");
		app.getLogger().logUser("joe", "UpdateTally", "tally 8");

		// as XML (the user log download) and as CSV
		File xml = new File(dir, "jane.xml");
		logs.exportUserLog(60, "jane", true, xml);
		File csv = new File(dir, "jane.csv");
		logs.exportUserLog(60, "jane", false, csv);
		for (File f : new File[] { xml, csv }) {
			String text = Files.readString(f.toPath());
			assertTrue(text.contains("tally 7"), text);
			assertFalse(text.contains("tally 8"), text);
		}
	}
}
