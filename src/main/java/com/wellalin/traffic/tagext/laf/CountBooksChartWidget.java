/*
 * Turns one station's 24 hourly counts into a single-series chart dataset on an hour-of-day axis,
 * paired with an empty raw-data record.
 */
package com.wellalin.traffic.tagext.laf;

import solvedex.formats.reports.NumericReportData;
import solvedex.formats.reports.NumericReportDataAndHeader;
import solvedex.formats.reports.XAxisData;
import solvedex.formats.reports.numeric.AxisFactory;
import solvedex.traffic.formats.RawTrafficDataPlusFilename;

public class CountBooksChartWidget
{
	public static NumericReportDataAndHeader hourOfDayChart(String stationID, int[] counts24)
	{
		XAxisData x = AxisFactory.createHODAxis();
		NumericReportData nrd = new NumericReportData("motorized_hod", stationID, x, "motorized", "Motorized");
    // counts24 needs at least 24 entries, indexed by hour 0 to 23, all written into series 0.
    for (int hod=0; hod<24; hod++) nrd.setValue(0, hod, counts24[hod]);
    return new NumericReportDataAndHeader(nrd, new RawTrafficDataPlusFilename());
	}
	
}
