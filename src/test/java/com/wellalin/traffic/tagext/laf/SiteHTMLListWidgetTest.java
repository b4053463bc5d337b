/*
 * Checks that the station ID display format field adds two columns to the station list table.
 */
package com.wellalin.traffic.tagext.laf;

import static org.junit.jupiter.api.Assertions.*;

import gov.selvator.traffic.NHStationID;

import org.junit.jupiter.api.Test;

class SiteHTMLListWidgetTest {

	@Test
	void stationFormattingAddsOneColumnPerDisplayFormat() throws Exception {
		// The widget is made with null, and the options with an NHStationID and null.
		SiteHTMLListWidget.StationListTableOptions options = new SiteHTMLListWidget(null).new StationListTableOptions(new NHStationID(), null);
		int before = options.getColspan();
		// The field "showsidsysfmt" with an empty value adds two columns.
		options.addField("showsidsysfmt", "", null);
		assertEquals(before + 2, options.getColspan());
	}
}
