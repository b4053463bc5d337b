package com.wellalin.traffic.actions.pau;

import static org.junit.jupiter.api.Assertions.*;

import com.wellalin.traffic.common.TimeFilter;
import com.wellalin.traffic.common.TimeFilterGroupLevel;
import com.wellalin.traffic.common.TimeUtils;

import org.junit.jupiter.api.Test;

/**
 * "timefilteraddition": the result station's rules that the addition replaces.
 */
class TimeFilterAdditionTest {

	@Test
	void theWholeHorizonReplacesAllTheResultStationsRules() {
		TimeFilter existing = new TimeFilter("volume", TimeFilterGroupLevel.STATION);
		existing.add(TimeUtils.newCalendar(2015, 2, 1).getTimeInMillis(), "old");

		// a year of 0 is the whole horizon
		new TimeFilterAddition().new TimeBoundary(0, -1).clearRules(existing);

		assertEquals(0, existing.size());
	}
}
