package solvedex.traffic.formats.operators;

import java.util.Calendar;
import java.util.GregorianCalendar;

import solvedex.traffic.formats.ClassifiedLengthDef;
import solvedex.traffic.formats.ClassifiedSpeedDef;
import solvedex.traffic.formats.RawFmtUtils;
import solvedex.traffic.formats.TallyDurationEnum;
import solvedex.traffic.formats.VehicleRec;
import solvedex.traffic.formats.VehicleTallyRec;

/**
 * Finds the tally and the bins a vehicle counts in.
 */
final class TallyBins {

	private TallyBins() {
	}

	/**
	 * @return the time of the tally holding the time: the start of the hour for periods within an
	 * hour, else the start of the period
	 */
	static long tallyTime(TallyDurationEnum td, long time) {
		GregorianCalendar gc = RawFmtUtils.newGregorianCalendar(time);
		if (td.isSubHour()) {
			// Sub-hour tallies are keyed by the start of the hour plus their sub-period.
			RawFmtUtils.trimHour(gc);
		} else {
			td.trim(gc);
		}
		return gc.getTimeInMillis();
	}

	/**
	 * @return the sub-period of the hour holding the time, from 1; 0 for periods of an hour or more
	 */
	static int subPeriod(TallyDurationEnum td, long time) {
		return td.getHourlySubPeriod(RawFmtUtils.newGregorianCalendar(time).get(Calendar.MINUTE));
	}

	static String key(int channelID, long tallyTime, int subPeriod) {
		// Example: channel 3, time 3600000, sub-period 2 gives "3/3600000/2".
		return channelID + "/" + tallyTime + "/" + subPeriod;
	}

	static String key(VehicleTallyRec t) {
		return key(t.channelID, t.getTime(), t.getHourlySubPeriod());
	}

	/**
	 * @return the key of the tally that the vehicle counts in
	 */
	static String key(TallyDurationEnum td, VehicleRec v) {
		return key(v.channelID, tallyTime(td, v.getTime()), subPeriod(td, v.getTime()));
	}

	/**
	 * @return the speed bin of the speed: 0 below the first step, then one bin a regular step, the
	 * last bin open ended
	 */
	static int speedBin(ClassifiedSpeedDef ts, double speedKph) {
		// A step of 0 or less returns 0, which also avoids a division by zero.
		if (speedKph < ts.getFirstBinStepKph() || ts.getOtherBinStepKph() <= 0) {
			return 0;
		}
		// Example: first step 10, step 5, speed 22 gives 1 + floor(12 / 5) = 3.
		int bin = 1 + (int) Math.floor((speedKph - ts.getFirstBinStepKph()) / ts.getOtherBinStepKph());
		return Math.min(bin, ts.getMaximumBin());
	}

	/**
	 * @return the length bin: 0 for an unknown length (0), else the first bin whose upper end the
	 * length does not pass, the last bin for longer vehicles
	 */
	static int lengthBin(ClassifiedLengthDef tl, double lengthMeters) {
		if (lengthMeters <= 0) {
			return 0;
		}
		double[] uppers = tl.getBinUppers();
		for (int i = 0; i < uppers.length; i++) {
			// Upper ends are inclusive: a length equal to an upper end falls in that bin.
			if (lengthMeters <= uppers[i]) {
				return i + 1;
			}
		}
		// With no uppers, every known length gives 0.
		return uppers.length;
	}
}
