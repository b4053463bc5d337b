/*
 * Fills a 2023 grid with 10 vehicles an hour on its first seven days and 20 afterwards, then
 * checks the Australian calculator's ADT for the first week.
 */
package com.wellalin.traffic.adt.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.wellalin.traffic.adt.AnnualTallyGrid;
import com.wellalin.traffic.adt.StatisticsCalculator;

import org.junit.jupiter.api.Test;

/**
 * Statistics of a year of hourly volumes by the Australian calculator.
 */
class AustralianStatisticsCalculatorTest {

	@Test
	void adtOfADayRangeIsItsMeanDailyVolume() throws Exception {
		AnnualTallyGrid volumes = new AnnualTallyGrid(2023, 0);
		for (int d = 0; d < volumes.getDaysInYear(); d++) {
			for (int h = 0; h < 24; h++) {
				// Days 0 to 6 total 240 and the rest 480, so a result of 240 shows that day 7 is
				// outside the range (0, 7).
				volumes.place(d, h, d < 7 ? 10 : 20, true, AnnualTallyGrid.ACTUAL, null);
			}
		}
		AustralianStatisticsCalculator calc = new AustralianStatisticsCalculator();
		// The same grid serves both data arguments, and each month's array is empty.
		calc.setData(true, volumes, volumes, new int[12][0], StatisticsCalculator.IncompleteDataResolution.explode);
		// the first week: 10 vehicles an hour
		assertEquals(240, calc.ADT(0, 7), 1e-9);
	}
}
