/*
 * Checks that QualityOverviewMonthlyReportResult keeps the previous-year metrics matched by
 * position to the stations added. Station A comes with a null previous year, so index 0 stays
 * null, and B's previous year sits at index 1 rather than moving up into A's place.
 */
package com.wellalin.traffic.report.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.wellalin.traffic.qa.atr.monthly.StandardMonthlyQualityMetrics;

import org.junit.jupiter.api.Test;

class QualityOverviewMonthlyReportResultTest {

	static StandardMonthlyQualityMetrics month(String stationId, int year) {
		return new StandardMonthlyQualityMetrics(stationId, new int[] { 11 }, new int[] { 1 }, year, 3, 31, new int[7]);
	}

	@Test
	void aStationWithoutAPreviousYearLeavesTheNextStationItsOwn() {
		QualityOverviewMonthlyReportResult result = new QualityOverviewMonthlyReportResult();
		result.addResult(month("A", 2023), null);
		result.addResult(month("B", 2023), month("B", 2022));
		assertNull(result.getPreviousYearStationMonthQualityChecks(0));
		assertEquals("B", result.getPreviousYearStationMonthQualityChecks(1).getStationId());
	}
}
