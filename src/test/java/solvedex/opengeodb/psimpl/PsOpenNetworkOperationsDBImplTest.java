/*
 * Reads a networks CSV in which one line is complete and one is short, and checks that the
 * complete line becomes a network whose bounds can be queried, while the file stays on disk for
 * the line that could not be read.
 */
package solvedex.opengeodb.psimpl;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import solvedex.opengeodb.PsOpenNetworkOperations;

class PsOpenNetworkOperationsDBImplTest {

	@TempDir
	Path dir;

	@Test
	void aNetworksCsvWithALineThatCannotBeReadIsKeptAfterTheOtherLinesMigrate() throws Exception {
		File csv = Files.writeString(dir.resolve("networks.csv"), "42,42_vic_au,-38.0,144.0,-37.0,145.0\n43,43\n").toFile();
		PsOpenNetworkOperations ops = new PsOpenGeoDBFactory("none", "com.postgre.PostGISSpatial", () -> 1L, dir.toFile()).getNetworkOperations();

		assertEquals(-37.0, ops.getRoadNetworkFromOrgID(42, null).bounds.topRight().latitude);
		// the line of network 43 is not lost
		assertTrue(csv.exists());
	}
}
