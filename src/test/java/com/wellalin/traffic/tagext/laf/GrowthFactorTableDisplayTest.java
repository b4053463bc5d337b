/*
 * Builds the growth frequency table from bin counts by road class and checks that the first
 * decline bin and the first rise bin sit side by side.
 */
package com.wellalin.traffic.tagext.laf;

import static org.junit.jupiter.api.Assertions.*;

import bias.security.User;

import com.wellalin.htmlutils.HTMLTable;
import com.wellalin.traffic.report.util.BlanketCountReportResult;

import org.junit.jupiter.api.Test;

/**
 * The growth factor screen's frequency table: growths per road class, declines left of the rises.
 */
class GrowthFactorTableDisplayTest {

	@Test
	void theFirstBinsOfDeclineAndRiseAreBothShown() {
		BlanketCountReportResult result = new BlanketCountReportResult();
		result.summary.rfc_by_growth = new int[20][2][20];
		// Index 1 holds declines, index 0 rises, both in bin 0.
		result.summary.rfc_by_growth[1][1][0] = 4;
		result.summary.rfc_by_growth[1][0][0] = 6;

		HTMLTable table = new GrowthFactorTableDisplay(new User("admin")).toGrowthFrequency(result);

		// Row 1 is road class 1; its first decline bin is column 20, the last of the decline
		// columns.
		assertEquals("4", table.getBodyRow(1).getCell(20).getValueAsString());
		// The first rise bin follows in column 21, so the smallest changes meet in the middle of
		// the row.
		assertEquals("6", table.getBodyRow(1).getCell(21).getValueAsString());
	}
}
