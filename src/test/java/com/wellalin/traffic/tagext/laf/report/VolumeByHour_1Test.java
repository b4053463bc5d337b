/*
 * Checks that the hourly volume table, given a histogram of half-hour bins, labels each row with
 * its bin's start time. It also checks that the bin's count is printed right-aligned in the next
 * cell.
 */
package com.wellalin.traffic.tagext.laf.report;

import static org.junit.jupiter.api.Assertions.assertTrue;

import bias.security.User;

import com.ixnovia.math.Histogram;
import com.wellalin.htmlutils.HTMLRenderer;
import com.wellalin.traffic.report.ReportTestService;
import com.wellalin.traffic.report.util.HistogramReportResult;
import com.wellalin.traffic.tagext.laf.StandardReportTableFactory;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VolumeByHour_1Test {

	@Test
	void halfHourRowsAreLabelledWithTheirStartTime(@TempDir File dir) throws Exception {
		// The service is built only for what its constructor sets up in the temporary directory.
		// The instance itself is never used.
		new ReportTestService(dir);
		// 48 half-hour bins, 30 vehicles in the second one
		Histogram h = new Histogram(0.0, 48, 0.5);
		// 0.75 falls in the bin from 0.5 to 1.0, the second of the 48, whose start time is 12:30
		// am.
		h.add(0.75, 30);
		VolumeByHour_1 table = new VolumeByHour_1();
		table.init(StandardReportTableFactory.createOptions(new User("tester")));
		String html = HTMLRenderer.toString(table.toTableResult(new HistogramReportResult(h)));
		// The assertion matches the rendered HTML exactly, including the style attribute and the
		// newline between cells. Any change to cell markup breaks it.
		assertTrue(html.contains("12:30 am</td>\n<td style=\"white-space:nowrap; text-align:right; \">30</td>"), html);
	}
}
