package com.wellalin.traffic.actions.pau;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/**
 * The days-of-week-per-month report: which cells count as having data.
 */
class DaysOfWeekPerMonthExcelReportTest {

	@Test
	void aDayCountsAsFilteredDataWhenALaterTallyPassesTheTimeFilter() {
		DaysOfWeekPerMonthExcelReport.DayOfWeekPerMonthCell cell = new DaysOfWeekPerMonthExcelReport.DayOfWeekPerMonthCell();
		// the early hours are filtered, the later ones pass
		cell.addToDayWithData(6, true, 10);
		cell.addToDayWithData(6, false, 20);
		cell.addToDayWithData(6, false, 30);

		assertEquals(1, cell.daysWithDataUnfiltered);
		assertEquals(1, cell.daysWithDataFiltered);
		assertEquals(50, cell.totalVolumeFiltered);
		assertTrue(cell.hasData());
	}
}
