package com.wellalin.traffic.tagext.laf;

import com.wellalin.htmlutils.HTMLTableRow;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficDataFile;
import com.wellalin.traffic.qa.StandardDailyQualityMetrics;

/**
 * Lets file rows and daily quality-metric rows be merged into one list and sorted by time.
 */
class HTMLTableRowSortWrapper extends HTMLTableRow implements Comparable<HTMLTableRowSortWrapper> {
	private long time;
	private int fileOrMetrics;
	
	/**
	 * For constructing metrics.
	 * 
	 * @param cols
	 */
	public HTMLTableRowSortWrapper(final int cols,final StandardDailyQualityMetrics metrics) {
		super(cols);
		time = metrics.fromDate;
		// A value of 1 sorts metrics after a file that has the same time.
		fileOrMetrics = 1;
	}
	
	/**
	 * For constructing files
	 * @param cols
	 */
	public HTMLTableRowSortWrapper(final int cols,final TrafficDataFile file) {
		super(cols);
		// Files are keyed by the midnight of their first time, so they sort against metrics taken
		// on the same day.
		time = TimeUtils.resetMidnight(TimeUtils.newCalendar(file.getFirstTime()));
		fileOrMetrics = 0;
	}
	@Override
	public int compareTo(HTMLTableRowSortWrapper other) {
		
		// Compares the difference by sign instead of narrowing it to int, which could overflow.
		final long diff = time - other.time;
		if(diff>0l) {
			return 1;
		}
		else if(diff<0l) {
			return -1;
		}
		// If same time, the file goes first and the metrics summary after.
		return fileOrMetrics - other.fileOrMetrics;
	}

}
