/*
 * Checks that SiteCSVParser turns a sites CSV row into a station whose lane count columns, 2 and
 * 1, give 3 positions, with positions 1 and 2 facing the row's directions 1 and 5.
 */
package com.wellalin.traffic.common;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SiteCSVParserTest {

	@Test
	void laneCountColumnsBuildThePositionsOfEachDirection(@TempDir File dir) throws Exception {
		File f = new File(dir, "sites.csv");
		Files.writeString(f.toPath(), "id,road,dir1,dir2,dir1lanes,dir2lanes\nS1,Main St,1,5,2,1\n");

		StationList sites = new SiteCSVParser().read(f, null);

		TrafficMonitoringStation s = sites.asList().get(0);
		assertEquals(3, s.size());
		assertEquals(1, s.getPosition(1).getDirection(true));
		assertEquals(5, s.getPosition(2).getDirection(true));
	}
}
