/*
 * Writes numeric reports to the text report format and decodes them, checking that ids, axis
 * labels, series descriptions and values survive, including commas in text, unset cells and null
 * descriptions, and that a month-based time axis rebuilds its interval labels.
 */
package solvedex.formats.reports;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import solvedex.traffic.formats.RawFmtUtils;
import solvedex.traffic.formats.RawTrafficDataFilename;
import solvedex.traffic.formats.RawTrafficDataHeader;
import solvedex.traffic.formats.TallyDurationEnum;

class NumericReportDataTXTTest {

	@TempDir
	Path dir;

	@Test
	void reportsAreReadBackAsWritten() throws Exception {
		AxisNumericData x = new AxisNumericData("Weight, kg", 0.0, 3, 1.5, DimensionScale.Ratio);
		NumericReportData nrd = new NumericReportData("agroup_month", "ST 1", x, DimensionScale.Nominal,
				new String[] { "sc_1", "sc_2" }, new String[] { "North, lane 1", null });
		nrd.setValue(0, 0, 3);
		// Only cells 0 and 2 of the first series are set; cell 1 stays null and the sum skips it,
		// giving 3 + 0.125 = 3.125.
		nrd.setValue(0, 2, 0.125);
		File f = dir.resolve("r.txt").toFile();
		new NumericReportDataTXTEncoder().encode(new NumericReportDataAndHeader(nrd, new RawTrafficDataFilename(), new RawTrafficDataHeader()), null, f);

		NumericReportData back = new NumericReportDataTXTDecoder().decode(f);
		assertEquals("agroup_month", back.reportID);
		assertEquals("ST 1", back.stationID);
		assertEquals("Weight, kg", back.x.label);
		// The interval label is the interval's start, so interval 1 on this axis reads 1.5.
		assertEquals("1.5", back.x.getIntervalLabel(1));
		NumericDataSeries s1 = back.getSeriesByKey("sc_1");
		assertEquals("North, lane 1", s1.description);
		assertEquals(3.0, s1.getValue(0).doubleValue());
		assertNull(s1.getValue(1));
		assertEquals(3.125, s1.sum(), 1e-12);
		assertNull(back.getSeriesByKey("sc_2").description);
		// A series with no set cells sums to null rather than zero.
		assertNull(back.getSeriesByKey("sc_2").sum());

		// A monthly axis starting January 2019 with 24 intervals; interval 13 lies thirteen months
		// on, in February 2020.
		AxisTimeData months = new AxisTimeData(TallyDurationEnum.month, RawFmtUtils.newGregorianCalendar(2019, 0, 1).getTimeInMillis(), 24, null,
				DimensionScale.Interval);
		new NumericReportDataTXTEncoder().encode(new NumericReportDataAndHeader(new NumericReportData("m", "s", months, "a", "A"),
				new RawTrafficDataFilename(), new RawTrafficDataHeader()), null, f);
		XAxisData backMonths = new NumericReportDataTXTDecoder().decode(f).x;
		assertEquals("2020-02", backMonths.getIntervalLabel(13));
	}
}
