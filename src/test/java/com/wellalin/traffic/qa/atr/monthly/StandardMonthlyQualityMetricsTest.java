package com.wellalin.traffic.qa.atr.monthly;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Calendar;

import org.junit.jupiter.api.Test;

class StandardMonthlyQualityMetricsTest {

	@Test
	void theWeekdayMeanOfAPartialMonthCountsThePartDay() {
		// March 2023: the 1st and the 8th are Wednesdays
		StandardMonthlyQualityMetrics month = new StandardMonthlyQualityMetrics("1", new int[] { 11 }, new int[] { 1 },
				2023, 3, 31, new int[7]);
		for (int h = 0; h < 24; h++)
			month.setDOMonthTally(11, 1, h, 10);
		// Only the first 12 hours of the 8th are recorded.
		for (int h = 0; h < 12; h++)
			month.setDOMonthTally(11, 8, h, 10);
		// 360 vehicles in 36 recorded hours, a day and a half
		assertEquals(240, month.getDOW(Calendar.WEDNESDAY).getMADW(0, false), 1e-9);
	}
}
