/*
 * Collects tallies for a time range into an hourly result and, when requested, a sub-hourly
 * result; getTallies hands out both together.
 */
package com.wellalin.traffic.filters;

import com.wellalin.traffic.ThrowWimnetException;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.WimnetTally;
import com.wellalin.traffic.report.util.HourlyTallyResult;
import com.wellalin.traffic.report.util.SubHourlyTallyResult;
import com.wellalin.traffic.report.util.TallyResultCombined;

public class _TallyHolder extends VehicleFilter {
	private HourlyTallyResult hres;
	private SubHourlyTallyResult sres;
	private String[] tallyProperty = null;

	public _TallyHolder(long from, long to, String[] tallyProperty,
			boolean tallySubPeriods) throws Exception {
		try {
			hres = new HourlyTallyResult();
			hres.set(from, to);
			if (tallySubPeriods)
				sres = new SubHourlyTallyResult();
		} catch (Exception ex) {
			// A failure while building the hourly result becomes a too-large error only when the
			// span exceeds a year, passing the span in days, for example 400 for a 400-day range.
			if (to - from > TimeUtils.MSEC_IN_YEAR)
				ThrowWimnetException
						.timeSeriesTooLarge((int) ((to - from) / TimeUtils.MSEC_IN_DAY));
		}
		this.tallyProperty = tallyProperty;
	}

	public _TallyHolder(long from, long to, boolean tallySubPeriods)
			throws Exception {
		this(from, to, null, tallySubPeriods);
	}

	@Override
	protected boolean doFilter(WimnetTally tally) throws Exception {
		// Sub-period tallies are ignored when no sub-hourly result was requested. A zero
		// sub-period duration would make the division below throw.
		if (sres != null && tally.isSubPeriod()) {
			// The sub-period count per day is taken from the first sub-period tally: for example
			// 15-minute periods give 1440 / 15 = 96.
			if (!sres.isSet())
				sres
						.set(hres.getFromTime(), hres.getToTime(), 24 * 60
								/ tally.getSubPeriodDurationMins());
			sres.add(tally, tallyProperty);
		}
		// only incorporate the non-sub-period tallies
		if (!tally.isSubPeriod())
			hres.add(tally, tallyProperty);
		// Every tally is reported as not passing, whether or not it was recorded.
		return false;
	}

	public TallyResultCombined getTallies() {
		return new TallyResultCombined(this.hres, this.sres);
	}
}
