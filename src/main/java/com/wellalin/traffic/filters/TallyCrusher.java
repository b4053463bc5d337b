package com.wellalin.traffic.filters;

import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.WimnetTally;

import java.util.ArrayList;
import java.util.GregorianCalendar;

/**
 * Reads a set of WimnetTallys and quashes them into a single tally per hour.
 */
public class TallyCrusher {

	public ArrayList<WimnetTally> results = new ArrayList<WimnetTally>();
	private WimnetTally current;

	public boolean doFilter(WimnetTally next) throws Exception{

		// The first tally is held and placed in results at once; later tallies in the same hour
		// are merged into it in place.
		if (current == null){
			setCurrent(next);
			results.add(current);
			return false;
		}

		if (shouldCrush(next)){
			crush(next);
		} else {
			setCurrent(next);
			results.add(current);
		}
		// Always false, so no tally goes further down the chain; output is only in results.
		return false;
	}

	/**
	 * The held tally's time is truncated to the hour, so following tallies are measured from the
	 * hour start.
	 */
	private void setCurrent(WimnetTally next) {
		current = next;		
		GregorianCalendar  cal = TimeUtils.newCalendar(next.getTime());
		TimeUtils.resetHour(cal);
		current.setTime(cal.getTimeInMillis());
	}

	private boolean shouldCrush(WimnetTally next) {
		long timeDiff = next.getTime() - current.getTime();
		if (timeDiff >=  TimeUtils.MSEC_IN_HOUR) return false;
		// An earlier timestamp starts a new hour rather than merging backwards.
		if (timeDiff < 0) return false;
		return true;
	}
	
	private void crush(WimnetTally next) {
		current.add(next);
	}
}
