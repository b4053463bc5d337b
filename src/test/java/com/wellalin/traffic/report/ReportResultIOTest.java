/*
 * Round-trips a HistogramReportResult through text twice. ReportResultIO write and read must keep
 * the report's arguments. writeStream and readStream must keep the counts that fall outside the
 * histogram's range.
 */
package com.wellalin.traffic.report;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ixnovia.math.Histogram;
import com.wellalin.traffic.report.util.HistogramReportResult;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.jupiter.api.Test;

class ReportResultIOTest {

	@Test
	void theArgumentsOfAResultAreReadBack() throws Exception {
		HistogramReportResult res = new HistogramReportResult(new Histogram(0, 5, 1));
		res.setReportName("speedhist");
		res.getArgs().setProperty("vehclass", "9");
		ReportResult back = ReportResultIO.read(ReportResultIO.write(res, "\n").getBytes());
		assertEquals("9", back.getArgs().getProperty("vehclass"));
	}

	@Test
	void countsAboveAndBelowTheRangeAreReadBack() throws Exception {
		Histogram hist = new Histogram(0, 5, 1);
		// Both values fall outside the histogram's range, so their counts, 3 and 2, are expected
		// in the above and below tallies rather than in any bin.
		hist.add(7, 3);
		hist.add(-2, 2);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new HistogramReportResult(hist).writeStream(out, "\n");
		HistogramReportResult back = new HistogramReportResult();
		back.readStream(new ByteArrayInputStream(out.toByteArray()));
		assertEquals(3, back.getHistogram().getAbove().getNumber());
		assertEquals(2, back.getHistogram().getBelow().getNumber());
	}
}
