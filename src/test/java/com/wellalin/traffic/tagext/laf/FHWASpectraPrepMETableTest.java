package com.wellalin.traffic.tagext.laf;

import static org.junit.jupiter.api.Assertions.*;

import bias.security.User;

import com.wellalin.htmlutils.HTMLTable;
import com.wellalin.traffic.common.TrafficMonitoringStation;

import org.junit.jupiter.api.Test;

/**
 * The table of data available for the FHWA Spectra Prep ME widget: a row per lane, a column per
 * year.
 */
class FHWASpectraPrepMETableTest {

	@Test
	void aLaterLaneWithoutDataIsMarkedInItsOwnRow() {
		TrafficMonitoringStation stn = new TrafficMonitoringStation(2);
		stn.getPosition(0).setId(11);
		stn.getPosition(1).setId(12);
		// Lanes get ids 11 and 12; only lane 11 gets hours, so lane 12 has no data for the year.
		FHWASpectraPrepMETable.StationResult sr = new FHWASpectraPrepMETable.StationResult(stn, 2020, 1);
		sr.getLaneResult(11, 2020).numberOfHours = 24;
		FHWASpectraPrepMETable widget = new FHWASpectraPrepMETable(new User("admin"), 2020, 1);

		widget.addStationData(sr, true);

		HTMLTable table = widget.getTable();
		// Lane 11 with 24 hours gets the check mark entity, and lane 12 with none gets X in its
		// own row.
		assertEquals("&#10004;", table.getBodyRow(0).getCell(7).getValueAsString());
		assertEquals("X", table.getBodyRow(1).getCell(7).getValueAsString());
	}
}
