/*
 * Checks that the CSV export keeps events with a user apart from events without one. It logs one
 * application event and one user event, exports each log into a byte buffer and splits it on CRLF.
 * Each log should hold the header row and exactly one event row.
 */
package bias.app.log;

import static org.junit.jupiter.api.Assertions.*;

import bias.app.Application;
import bias.app.TestFramework;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LogIOTest {

	@Test
	void userAndApplicationLogsExportSeparately(@TempDir File dir) throws Exception {
		Application app = TestFramework.start(dir);
		app.getLogger().info("loader", "Start", "loaded 3 files");
		app.getLogger().logUser("jane", "UpdateTally", "tally 7, \"checked\"");

		ByteArrayOutputStream user = new ByteArrayOutputStream();
		// A null user exports the user log of every user.
		new LogIO().exportUserLog(user, app, null);
		String[] lines = user.toString("UTF-8").split("\r\n");
		// The header plus jane's event only: the application event must not appear here.
		assertEquals(2, lines.length);
		assertEquals("time,user,category,info", lines[0]);
		// categories are stored in lower case; a field with a comma or quote is quoted
		assertTrue(lines[1].endsWith(",jane,updatetally,\"tally 7, \"\"checked\"\"\""), lines[1]);

		ByteArrayOutputStream application = new ByteArrayOutputStream();
		new LogIO().exportAppLog(application, app);
		lines = application.toString("UTF-8").split("\r\n");
		assertEquals(2, lines.length);
		// The empty second field is the missing user of an application event.
		assertTrue(lines[1].endsWith(",,start,loader: loaded 3 files"), lines[1]);
	}
}
