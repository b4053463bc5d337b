/*
 * Runs hand-built tallies through a fresh filter and checks two things in its result: the averaged
 * speed, and which day-of-week slot the flow count lands in.
 */
package org.bralevan.wimnet.report;

import static org.junit.jupiter.api.Assertions.*;

import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.WimnetTally;

import java.util.Calendar;

import org.junit.jupiter.api.Test;

class _BRALEVANFilterTest {

	@Test
	void averageSpeedIsWeightedByVehicleCount() throws Exception {
		_BRALEVANFilter filter = new _BRALEVANFilter();
		filter.doFilter(tally(3, 10, 60));
		filter.doFilter(tally(3, 30, 100));
		// Counts weight the speeds: (10 × 60 + 30 × 100) / 40 = 3600 / 40 = 90, where a plain mean
		// would give 80.
		assertEquals(90, filter.getResult().avgSpeed[0], 1e-9);
	}

	/**
	 * 6 March 2021 is a Saturday, the seventh day of the week.
	 */
	@Test
	void aSaturdayTallyIsFiledUnderTheLastDay() throws Exception {
		_BRALEVANFilter filter = new _BRALEVANFilter();
		filter.doFilter(tally(6, 10, 60));
		assertEquals(10, filter.getResult().flowsPerHour[6][0][0]);
	}

	/**
	 * Only time, vehicle count and average speed are set on the tally.
	 */
	private static WimnetTally tally(int date, int count, double speed) {
		WimnetTally t = new WimnetTally();
		t.setTime(TimeUtils.newCalendar(2021, Calendar.MARCH, date).getTimeInMillis());
		t.setVehCount(count);
		t.setAvgSpeed(speed);
		return t;
	}
}
