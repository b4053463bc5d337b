/*
 * Checks that the hourly tally table's summary column adds only some tallies. Of three tallies,
 * two in sub-period 0 with 10 and 20 vehicles and one in sub-period 1 with 4, the expected summary
 * is 10 + 20 = 30, which leaves the 4 out.
 */
package com.wellalin.traffic.tagext.laf;

import static org.junit.jupiter.api.Assertions.*;

import bias.security.User;

import com.wellalin.traffic.UnitFormatter;
import com.wellalin.traffic.common.WimnetTally;

import org.junit.jupiter.api.Test;

/**
 * The table of the tallies of one hour.
 */
class TallyHTMLRendererTest {

	/**
	 * Each tally sits at time zero, so the three tallies differ only in sub-period index and
	 * count. The second argument of setSubperiod is 15 for all of them.
	 */
	private static WimnetTally tally(int subPeriod, int vehicles) {
		WimnetTally result = new WimnetTally();
		result.setTime(0L);
		result.setSubperiod(subPeriod, 15);
		result.setVehCount(vehicles);
		return result;
	}

	@Test
	void summaryCountsTheFullTalliesOnly() {
		User user = new User("tester");
		TallyHTMLRenderer.HourlyTallyTable table = new TallyHTMLRenderer().new HourlyTallyTable(null, null);
		table.setup(user, UnitFormatter.create(user), new WimnetTally[] { tally(0, 10), tally(0, 20), tally(1, 4) });

		// The summary column is taken to be the last column, and the next line asserts that it is
		// one.
		int summary = table.columns.size() - 1;
		assertTrue(table.columns.get(summary).isSummaryColumn());
		// row 0 holds the sub-periods, row 1 the vehicle counts
		assertEquals(30.0, table.getDataCell(1, summary).getValue());
	}
}
