/*
 * Checks that the vehicle list link built for location 42 carries that location in its href as
 * _locid.
 */
package com.wellalin.traffic.tagext.laf;

import static org.junit.jupiter.api.Assertions.*;

import java.util.GregorianCalendar;

import org.junit.jupiter.api.Test;

/**
 * The links of the station pages.
 */
class ViewStationHTMLAnchorTest {

	@Test
	void vehicleListLinkNamesItsLocation() {
		// GregorianCalendar counts months from zero, so 4 is May, here at 07:00.
		String href = ViewStationHTMLAnchor.vehicleList(42, new GregorianCalendar(2021, 4, 3, 7, 0), "list").getHref();

		assertTrue(href.contains("_locid=42"), href);
	}
}
