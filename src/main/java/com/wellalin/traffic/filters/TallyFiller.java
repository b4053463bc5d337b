package com.wellalin.traffic.filters;

import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.WimnetTally;

/**
 * Emulates time by filling in the difference between sends of tally records.
 */
public class TallyFiller extends VehicleFilter {
	private TallyEmulator emulator;
	private WimnetTally firstTally;
	private long max_duration = 0;

	/**
	 * Constructor, implicitly uses a nothing emulator
	 */
	public TallyFiller(long max_duration) {
		this(max_duration, new NothingEmulator());
	}

	/**
	 * Creates a tally filler which fills tallies between gaps in data to a single maximum duration.
	 * The emulator will create tallies for each of these missing time periods in turn
	 * @param max_duration
	 * @param emulator
	 */
	public TallyFiller(long max_duration, TallyEmulator emulator) {
		this.max_duration = max_duration;
		this.emulator = emulator;
	}

	/**
	 * Fills the gap to the previous tally and passes the tally on.
	 */
	@Override
	protected boolean doFilter(WimnetTally tally) throws Exception {

		// The first tally only sets the reference point; every tally is still passed on.
		if (firstTally == null) {
			firstTally = tally;
		} else {
			// The step is the new tally's own duration, so gaps are filled with periods of that
			// length.
			fill(firstTally, tally, tally.getDurationMins()
					* TimeUtils.MSEC_IN_MINUTE);
			firstTally = tally;
		}
		return true;
	}

	private void fill(WimnetTally from, WimnetTally to, long durationMSec)
			throws Exception {
		long f = from.getTime();
		long t = to.getTime();

		// Gaps at or above max_duration are left empty.
		if ((t - f) < max_duration) {
			// Starts one period after the earlier tally and stops before the later one, so neither
			// is duplicated; e.g. 10:00 to 13:00 hourly adds 11:00 and 12:00.
			for (long current = f + (durationMSec); current < t; current += durationMSec) {
				WimnetTally w = new WimnetTally();
				// Fillers take the earlier tally's location.
				w.setLocId(from.getLocId());
				w.setTime(current);
				this.emulator.consumeFiller(w);
			}
		}
	}
}
