/*
 * Feeds every tally passed to doFilter into the hourly counts, keyed by the property name given at
 * construction, and returns false from doFilter each time.
 */
package com.wellalin.traffic.report.util;

import com.wellalin.traffic.common.WimnetTally;

/**
 * This HourlyTallyResult tallies the named property of each tally.
 */
public class HourlyTallyPropertyResult extends HourlyTallyResult {

	private String listenProperty;

	public HourlyTallyPropertyResult() {
	}

	/**
	 * The window is set through HourlyTallyResult.set, which fixes 24 hour columns per day.
	 */
	public HourlyTallyPropertyResult(long from, long to, String listenProperty) throws Exception {
		this();
		super.set(from, to);
		this.listenProperty = listenProperty;
	}

	@Override
	public boolean doFilter(WimnetTally tally) throws Exception {
		super.add(tally, listenProperty);
		return false;
	}
}
