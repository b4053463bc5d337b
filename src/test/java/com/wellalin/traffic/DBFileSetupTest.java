/*
 * Checks that DBFileSetup.resetVBV, for an InterBase registry, copies the template database into
 * the registry's file and gives it owner and group read-write with no access for others. The
 * stubbed service returns the same registry for any id. The mode is polled because it may not be
 * applied when resetVBV returns.
 */
package com.wellalin.traffic;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ixnovia.apputils.jdbc.JdbcManager;
import com.wellalin.traffic.ps.PsDBRegistry;
import com.wellalin.traffic.ps.PsFactory;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DBFileSetupTest {

	@TempDir
	File dir;

	@Test
	void resetDatabaseFileIsKeptFromOtherUsers() throws Exception {
		Files.write(new File(dir, "template.GDB").toPath(), new byte[] { 1, 2, 3 });
		DBRegistry reg = new DBRegistry(JdbcManager.DBTYPE.interbase);
		// The registry file lives under "vbv" in the temp directory with id "7", which is the id
		// passed to resetVBV.
		reg.setDirectory(new File(dir, "vbv").getAbsolutePath(), "7");
		WimnetServiceImpl service = new WimnetServiceImpl() {
			@Override
			public PsFactory getPs() {
				return new PsFactory() {
					@Override
					public PsDBRegistry getPsDBRegistry() {
						return new PsDBRegistry() {
							@Override
							public DBRegistry getDB(int id) {
								return reg;
							}
						};
					}
				};
			}
		};
		DBFileSetup setup = new DBFileSetup();
		setup.setup(service, null, dir.getAbsolutePath() + File.separator, "template.GDB");

		setup.resetVBV(7, true, false);

		// the copy is the template's, and its mode is set by a chmod the program does not wait for
		assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(reg.getIBFile().toPath()));
		String mode = null;
		// At most 50 reads spaced 100 ms apart, about five seconds in all; the loop ends early
		// once the mode matches.
		for (int i = 0; i < 50 && !"rw-rw----".equals(mode); i++) {
			Thread.sleep(100);
			mode = PosixFilePermissions.toString(Files.getPosixFilePermissions(reg.getIBFile().toPath()));
		}
		assertEquals("rw-rw----", mode);
	}
}
