/*
 * Round-trips a traffic factors file through print and read in memory, checking that a class's
 * vehicle count and a growth factor survive, the latter with a comma in the site name.
 */
package org.selvovan.trafload;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.LineNumberReader;
import java.io.StringReader;

import org.junit.jupiter.api.Test;

class TrafficFactorsFileIOTest {

	/**
	 * Prints to bytes and parses them back as UTF-8 into a fresh file, so each test sees only what
	 * the text format carries.
	 */
	private static TrafficFactorsFile writeAndRead(TrafficFactorsFile file) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		TrafficFactorsFileIO io = new TrafficFactorsFileIO();
		io.print(out, file);
		TrafficFactorsFile result = new TrafficFactorsFile();
		io.read(new LineNumberReader(new StringReader(out.toString("UTF-8"))), result);
		return result;
	}

	/** 120 class 5 vehicles with two single axle groups each are read back as 120 vehicles. */
	@Test
	void aadtBlockKeepsTheVehicleCount() throws Exception {
		TrafficFactorsFile file = new TrafficFactorsFile("17", "Main St");
		file.getVehicleClassDistribution().getClassInfo(5).countVeh_Vehicles = 120;
		// 240 single groups for 120 vehicles is two per vehicle; the count read back must still be
		// 120.
		file.getVehicleClassDistribution().getClassInfo(5).addGroup(0, 240);
		assertEquals(120, writeAndRead(file).getVehicleClassDistribution().getClassInfo(5).countVeh_Vehicles, 1e-9);
	}

	@Test
	void siteNameWithACommaIsReadBack() throws Exception {
		TrafficFactorsFile file = new TrafficFactorsFile("17", "Main St, North");
		file.getTrafficGrowthFactors().setFactor(5, 3.0);
		assertEquals(3.0, writeAndRead(file).getTrafficGrowthFactors().getFactor(5), 1e-9);
	}
}
