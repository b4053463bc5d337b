/*
 * Builds the map page address with the default locale set to Germany, whose number format uses a
 * decimal comma, and checks the coordinates keep a decimal point.
 */
package com.wellalin.traffic.tagext.laf;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Locale;

import org.junit.jupiter.api.Test;

/**
 * The ArcGIS map page's address.
 */
class GISArcMapWidgetImplTest {

	@Test
	void coordinatesKeepADecimalPointInAnyLocale() throws Exception {
		Locale before = Locale.getDefault();
		// Germany's number format writes 37,5 rather than 37.5.
		Locale.setDefault(Locale.GERMANY);
		try {
			String url = new GISArcMapWidgetImpl().getArcUrl("map", "showstation", -37.5, 145.25, null, null, "t", null,
					null, null, null, 600, 400, 7, false, null, null);
			// Coordinates are written with ten decimal places.
			assertTrue(url.contains("&lat=-37.5000000000&lng=145.2500000000&"), url);
		} finally {
			// Restored in finally so a failed assertion does not leave the JVM in the German
			// locale.
			Locale.setDefault(before);
		}
	}
}
