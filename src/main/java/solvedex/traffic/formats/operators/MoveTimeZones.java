package solvedex.traffic.formats.operators;

import solvedex.traffic.formats.MonitoringEventRec;
import solvedex.traffic.formats.RawFmtUtils;
import solvedex.traffic.formats.RawTrafficData;
import solvedex.traffic.formats.VehicleRec;
import solvedex.traffic.formats.VehicleTallyRec;

/**
 * Moves traffic data to another time zone: every time moves by a number of hours, and the
 * station's time zone (SZ), when known, with it.
 */
public class MoveTimeZones implements RawTrafficDataOperator {

	private final int hours;

	/**
	 * @param hours added to every time, e.g. 10 moves data from UTC to UTC+10
	 */
	public MoveTimeZones(int hours) {
		this.hours = hours;
	}

	@Override
	public void operate(RawTrafficData data) {
		long msecs = hours * RawFmtUtils.MSEC_IN_HOUR;
		// Zero hours leaves everything, including the zone text, unchanged.
		if (msecs == 0) {
			return;
		}
		for (VehicleTallyRec t : data.tallies()) {
			t.addTime(msecs);
		}
		for (VehicleRec v : data.observations()) {
			v.addTime(msecs);
		}
		for (MonitoringEventRec e : data.monitoringevents()) {
			e.addTime(msecs);
		}
		if (data.header.S.SR.hasStartTime()) {
			data.header.S.SR.setStartTime(data.header.S.SR.getStartTime() + msecs);
		}
		if (data.header.S.SR.hasEndTime()) {
			data.header.S.SR.setEndTime(data.header.S.SR.getEndTime() + msecs);
		}
		data.header.S.SZ = moveZone(data.header.S.SZ);
	}

	/**
	 * @param zone e.g. "+05:30" or "-0800"; null when not known
	 * @return the zone moved by the hours, e.g. "+05:30" moved by 2 is "+07:30"; a zone that cannot
	 * be read is returned as it is
	 */
	private String moveZone(String zone) {
		if (zone == null) {
			return null;
		}
		String z = zone.trim();
		try {
			int sign = z.startsWith("-") ? -1 : 1;
			String digits = (z.startsWith("-") || z.startsWith("+")) ? z.substring(1) : z;
			int pos = digits.indexOf(':');
			// Without a colon the first two digits are hours, e.g. "-0800" reads as 8 and 0.
			int h = Integer.parseInt(pos > 0 ? digits.substring(0, pos) : digits.substring(0, 2));
			int m = Integer.parseInt(pos > 0 ? digits.substring(pos + 1) : digits.substring(2));
			// The sign applies to hours and minutes together. "-08:00" moved by 10 gives -480 +
			// 600 = 120, which is "+02:00".
			int minutes = sign * (h * 60 + m) + hours * 60;
			int abs = Math.abs(minutes);
			// The result always has the colon form, and a zero offset is written "+00:00".
			return String.format("%s%02d:%02d", minutes < 0 ? "-" : "+", abs / 60, abs % 60);
		} catch (RuntimeException ex) {
			return zone;
		}
	}
}
