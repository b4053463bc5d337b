/*
 * Writes axle load spectra for a site whose name contains a comma, then reads the first written
 * file back to check that one value survives.
 */
package org.selvovan.trafload;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AxleGroupSpectraIOTest {

	@Test
	void siteNameWithACommaIsReadBack(@TempDir File dir) throws Exception {
		TrafficFactorsFile file = new TrafficFactorsFile("17", "Main St, North");
		file.getAxleLoadDistributionFactors().getGroup(0).set(2, 5, 3, 7.0);
		AxleGroupSpectraIO io = new AxleGroupSpectraIO();
		// Only the first written file is read back, and it must hold the group 0 value set above.
		File[] written = io.writeFiles(dir, "P7", file);

		TrafficFactorsFile result = new TrafficFactorsFile();
		io.readFile(written[0], result);
		assertEquals(7.0, result.getAxleLoadDistributionFactors().getGroup(0).get(2, 5, 3), 1e-9);
	}
}
