/*
 * Runs "gpsconvert" through the console and compares its printed lines. The same latitude and
 * longitude are printed as KML or as plain text, and a postcode input gives an error.
 */
package com.wellalin.traffic.actions.pau;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * "gpsconvert": the console converts a coordinate given in its parameters.
 */
class GPSConvertTest {

	@TempDir
	File dir;

	@Test
	void convertsALatitudeAndLongitude() throws Exception {
		ConsoleFixture fx = new ConsoleFixture(dir);
		// In KML, the coordinates are printed as longitude, latitude and a zero altitude, each to
		// six decimals.
		assertEquals("Coordinate : <Placemark><Point><coordinates>-89.342500,38.342500,0.0</coordinates></Point></Placemark>\r\n",
			fx.run("gpsconvert", "latlng,38.3425,-89.3425,kml"));
		assertEquals("Coordinate : 38.3425,-89.3425\r\n", fx.run("gpsconvert", "latlng,38.3425,-89.3425"));
		// A postcode conversion prints a line starting with "ERROR: ".
		assertTrue(fx.run("gpsconvert", "postcode,3000").startsWith("ERROR: "));
	}
}
