/*
 * Spreads vehicle counts from tallies over a grid whose rows are days counted from the window
 * start and whose columns are hours of the tally. Each tally is added to the list histogram, and
 * doFilter returns true.
 */
package com.wellalin.traffic.report.util;

import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.WimnetTally;

public class HourlyTallySplitResult extends HistogramListReportResult {

	public HourlyTallySplitResult() {
	}

	public HourlyTallySplitResult(int rows, int columns, double rowStart, double binwidth) {
		super(rows, columns, rowStart, binwidth);
	}

	@Override
	protected boolean doFilter(WimnetTally tally) throws Exception {
		super.add(getRow(tally), tally.getHour(), tally.getVehCount());
		return true;
	}

	/**
	 * The row is the number of days between getFromTime() and the tally's day, so a tally two days
	 * after the start goes to row 2.
	 */
	private int getRow(WimnetTally tally) {
		int result = TimeUtils.daysDifference(getFromTime(), tally.getDay());
		return result;
	}


}
