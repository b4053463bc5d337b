/*
 * Decodes a one-line intersection CSV whose EAST road column holds a single blank. The station
 * must get three logging positions, one per named road, and a description that joins those three
 * names.
 */
package com.wellalin.traffic.thirdparty.ms2;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.wellalin.traffic.common.TrafficMonitoringStation;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TMCExportCSVDecoderTest {

	@Test
	void anEmptyRoadColumnGivesNoPosition(@TempDir File dir) throws Exception {
		// a T intersection: the east road column holds only a blank
		File csv = new File(dir, "tmc.csv");
		Files.writeString(csv.toPath(), "INTID,COUNTY,CITY1,NORTH,EAST,SOUTH,WEST,DATE,TMC,LAT,LNG\n"
				+ "12,Hinds,Jackson,Main St, ,Main St,Elm St,2019-05-01,1200,32.3,-90.2\n");
		TrafficMonitoringStation s = new TMCExportCSVDecoder().read(csv, null).get(0);
		assertEquals(3, s.getLoggingPositions().size());
		// Main St appears twice because the NORTH and SOUTH columns both name it. The blank EAST
		// column adds nothing.
		assertEquals("Intersection of Main St and Main St and Elm St", s.getDescription());
	}
}
