/*
 * Checks that the ADT_Vs_ADTW monthly rule passes a one-lane March in which one Wednesday carries
 * twice the traffic of the other. Its benchmarks come from a station that sets no QA properties.
 */
package com.wellalin.traffic.qa.atr.monthly;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.wellalin.traffic.common.TrafficMonitoringStation;

import org.junit.jupiter.api.Test;

class MonthlyQCRuleBenchmarksTest {

	@Test
	void aBusyDayIsNotTooHighWhereNoUpperRatioIsSet() {
		TrafficMonitoringStation station = new TrafficMonitoringStation(0);
		station.addPosition(11, 1, 1, 0, 1);
		// March 2023: the 1st and the 8th are Wednesdays, the 8th twice as busy
		StandardMonthlyQualityMetrics month = new StandardMonthlyQualityMetrics("1", new int[] { 11 }, new int[] { 1 },
				2023, 3, 31, new int[7]);
		for (int h = 0; h < 24; h++) {
			// Wednesday the 1st gets 10 vehicles an hour, 240 in all, and the 8th gets 480.
			month.setDOMonthTally(11, 1, h, 10);
			month.setDOMonthTally(11, 8, h, 20);
		}
		MonthlyQCRuleError result = new MonthlyQCRuleError(null);
		new ADT_Vs_ADTW().execute(new MonthlyQCRuleBenchmarks(station), null, month, null, result);
		assertTrue(result.result(), result.errors.toString());
	}
}
