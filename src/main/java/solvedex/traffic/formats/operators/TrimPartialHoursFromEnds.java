package solvedex.traffic.formats.operators;

import solvedex.traffic.formats.RawFmtUtils;
import solvedex.traffic.formats.RawTrafficData;
import solvedex.traffic.formats.RawTrafficDataStation;

/**
 * Removes the partial hours at the ends of traffic data: a recording period (SR) that starts
 * after the hour starts at the next full hour, one that ends after the hour ends at that hour,
 * and the tallies, vehicles and events outside the new period are removed. E.g. 10:20 to 15:40
 * becomes 11:00 to 15:00.
 */
public class TrimPartialHoursFromEnds implements RawTrafficDataOperator {

	@Override
	public void operate(RawTrafficData data) {
		RawTrafficDataStation.RecordingPeriod sr = data.header.S.SR;
		// An unset end keeps its extreme value, so nothing is removed on that side.
		long start = Long.MIN_VALUE;
		long end = Long.MAX_VALUE;
		if (sr.hasStartTime()) {
			start = RawFmtUtils.trimHour(sr.getStartTime()).getTimeInMillis();
			// A start already on the hour is kept.
			if (start < sr.getStartTime()) {
				start += RawFmtUtils.MSEC_IN_HOUR;
			}
			sr.setStartTime(start);
		}
		if (sr.hasEndTime()) {
			end = RawFmtUtils.trimHour(sr.getEndTime()).getTimeInMillis();
			sr.setEndTime(end);
		}
		final long from = start;
		final long to = end;
		// A tally must lie wholly inside the new period; vehicles and events stop before its end.
		data.tallies().removeIf(t -> t.getTime() < from || t.getTimeActualEnd() > to);
		data.observations().removeIf(v -> v.getTime() < from || v.getTime() >= to);
		data.monitoringevents().removeIf(e -> e.getTime() < from || e.getTime() >= to);
	}
}
