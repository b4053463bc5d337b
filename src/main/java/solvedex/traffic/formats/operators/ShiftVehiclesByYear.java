package solvedex.traffic.formats.operators;

import java.util.Calendar;
import java.util.GregorianCalendar;

import solvedex.traffic.formats.MonitoringEventRec;
import solvedex.traffic.formats.RawFmtUtils;
import solvedex.traffic.formats.RawTrafficData;
import solvedex.traffic.formats.RawTrafficDataTrafficElement;
import solvedex.traffic.formats.VehicleRec;
import solvedex.traffic.formats.VehicleTallyRec;

/**
 * Moves traffic data by whole calendar years: the vehicles, and with them the tallies, events and
 * recording period, keep their date and time of day in the new year (29 February becomes 28
 * February in a year that has none).
 */
public class ShiftVehiclesByYear implements RawTrafficDataOperator {

	private final int years;

	/**
	 * @param years added to the year of every time; may be negative
	 */
	public ShiftVehiclesByYear(int years) {
		this.years = years;
	}

	@Override
	public void operate(RawTrafficData data) {
		// A shift of 0 changes nothing, so it returns at once.
		if (years == 0) {
			return;
		}
		for (VehicleRec v : data.observations()) {
			shift(v);
		}
		for (VehicleTallyRec t : data.tallies()) {
			shift(t);
		}
		for (MonitoringEventRec e : data.monitoringevents()) {
			shift(e);
		}
		if (data.header.S.SR.hasStartTime()) {
			data.header.S.SR.setStartTime(shift(data.header.S.SR.getStartTime()));
		}
		if (data.header.S.SR.hasEndTime()) {
			data.header.S.SR.setEndTime(shift(data.header.S.SR.getEndTime()));
		}
	}

	private void shift(RawTrafficDataTrafficElement element) {
		// addTime takes an offset, so the shift is passed as the difference from the record's own
		// time.
		element.addTime(shift(element.getTime()) - element.getTime());
	}

	private long shift(long time) {
		GregorianCalendar gc = RawFmtUtils.newGregorianCalendar(time);
		// Calendar.add keeps the day of the month where it can; 29 February plus one year gives 28
		// February.
		gc.add(Calendar.YEAR, years);
		return gc.getTimeInMillis();
	}
}
