/*
 * Checks that the class by hour table built from a dataset ends with a "Daily Total" row when its
 * hours fall within one day. It also checks that the total column of that row adds the volumes
 * stored in the dataset.
 */
package com.wellalin.traffic.tagext.laf.report;

import static org.junit.jupiter.api.Assertions.*;

import bias.security.User;

import com.caldelin.wim.fhwa.FHWAClassifier;
import com.wellalin.htmlutils.HTMLTable;
import com.wellalin.htmlutils.HTMLTableRow;
import com.wellalin.traffic.tagext.laf.StandardReportTableFactory;

import org.junit.jupiter.api.Test;

/**
 * The class by hour table of a short count download.
 */
class ClassByHourTest {

	@Test
	void theLastDayEndsWithItsDailyTotal() throws Exception {
		ClassByHour.ClassByHourDataset data = new ClassByHour.ClassByHourDataset(0L, 1, 1, new FHWAClassifier());
		// Volumes go into column 2 of the first two rows of the dataset's volume table. These are
		// the only non-zero values.
		data.tableOfClassVolumes[0][2] = 5;
		data.tableOfClassVolumes[1][2] = 3;
		ClassByHour display = new ClassByHour();
		// init must run with the user's table options before toTableResult.
		display.init(StandardReportTableFactory.createOptions(new User("tester")));

		// two hours from noon, within one day
		HTMLTable table = display.toTableResult(data, 12 * 3600000L, 0, 60, null, new FHWAClassifier());

		HTMLTableRow last = table.getBodyRow(table.numberOfBodyRows() - 1);
		assertEquals("Daily Total", last.getCell(0).getValueAsString());
		// The expected 8 is 5 + 3, the two volumes set above. It is read from the fifth column
		// counting from the right.
		assertEquals("8", last.getCell(table.numberOfColumns() - 5).getValueAsString());
	}
}
