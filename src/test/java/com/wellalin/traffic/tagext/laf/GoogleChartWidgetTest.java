/*
 * Writes the growth and class mix chart data for report results to a StringWriter and checks the
 * rows and header produced. A ReportTestService is built over the temp folder before each chart is
 * written.
 */
package com.wellalin.traffic.tagext.laf;

import static org.junit.jupiter.api.Assertions.*;

import bias.security.User;

import com.wellalin.traffic.report.ReportTestService;
import com.wellalin.traffic.report.util.BlanketCountReportResult;
import com.wellalin.traffic.report.util.ClassMixMonthResult;

import java.io.File;
import java.io.StringWriter;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The report charts, as the data table handed to the chart library.
 */
class GoogleChartWidgetTest {

	@TempDir
	File dir;

	@Test
	void theGrowthChartPlotsPositiveGrowths() throws Exception {
		new ReportTestService(dir);
		BlanketCountReportResult result = new BlanketCountReportResult();
		result.summary.rfc_by_growth = new int[20][2][20];
		// Seven stations of road class 1 in bin 5 of index 0.
		result.summary.rfc_by_growth[1][0][5] = 7;
		StringWriter out = new StringWriter();

		GoogleChartWidget.growthFactors(new User("admin"), result, null, out);

		// The seven appear in the second value column of that bin's row, the other columns being
		// 0.
		assertTrue(out.toString().contains("['25 %', 0.0, 7.0, 0.0"), out.toString());
	}

	@Test
	void theClassMixChartShowsTheHighestClass() throws Exception {
		new ReportTestService(dir);
		ClassMixMonthResult result = new ClassMixMonthResult();
		// Month 0 gets a fraction of 0.5 for class 2, the only class given a value.
		result.data.setMonthFromFraction(0, 2, 0.5);
		StringWriter out = new StringWriter();

		GoogleChartWidget.classMixFractionsByMonth(new User("admin"), result, null, out);

		// The header ends with class 2, the highest class holding data.
		assertTrue(out.toString().contains("'Class 2']"), out.toString());
	}
}
