package com.wellalin.traffic.actions.pau;

import static org.junit.jupiter.api.Assertions.*;

import com.wellalin.traffic.common.TimeUtils;

import org.junit.jupiter.api.Test;

/**
 * "showvehiclestats": the periods its operations report on.
 */
class ShowVehicleStatsTest {

	@Test
	void weeksStartOnTheMondaysFromTheFirstMondayOfTheYear() {
		// 1 January 2020 is a Wednesday, so week 1 starts on Monday 6 January
		assertEquals(TimeUtils.newCalendar(2020, 0, 6).getTimeInMillis(),
			ShowVehicleStats.ShowVehicleStatsOp_weekno.getWeek1(2020, 1).getTimeInMillis());
		assertEquals(TimeUtils.newCalendar(2020, 0, 13).getTimeInMillis(),
			ShowVehicleStats.ShowVehicleStatsOp_weekno.getWeek1(2020, 2).getTimeInMillis());
	}
}
