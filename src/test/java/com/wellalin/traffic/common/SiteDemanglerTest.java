/*
 * Checks that a single latitude and longitude string with compass letters, and two separate signed
 * strings, give the same pair, with the western longitude negative.
 */
package com.wellalin.traffic.common;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class SiteDemanglerTest {

	@Test
	void westernLongitudesAreNegative() throws Exception {
		SiteDemangler_DeMangleLatLon d = new SiteDemangler_DeMangleLatLon();
		assertArrayEquals(new double[] { 32.5, -97.5 }, d.demangleLatLon("n 32.5 w 97.5"), 1e-9);
		assertArrayEquals(new double[] { 32.5, -97.5 }, d.demangleLatLon("32.5", "-97.5"), 1e-9);
	}
}
