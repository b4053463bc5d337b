package solvedex.traffic.formats;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

/**
 * Traffic data of one station: a header, and the tallies, vehicles (observations) and monitoring
 * events recorded, each kept in the order added until sorted.
 */
public class RawTrafficData {

	/** earliest first; at the same time, by sub-period and then by channel */
	private static final Comparator<VehicleTallyRec> TALLY_ORDER = Comparator.comparingLong(VehicleTallyRec::getTime)
			.thenComparingInt(VehicleTallyRec::getHourlySubPeriod).thenComparingInt(t -> t.channelID);

	public final RawTrafficDataHeader header;
	/**
	 * All three lists keep the order of adding until a sort method is called.
	 */
	private final List<VehicleTallyRec> tallies = new ArrayList<VehicleTallyRec>();
	private final List<VehicleRec> observations = new ArrayList<VehicleRec>();
	private final List<MonitoringEventRec> events = new ArrayList<MonitoringEventRec>();

	/** Empty data with an empty header. */
	public RawTrafficData() {
		this(new RawTrafficDataHeader());
	}

	/** Empty data with the header. */
	public RawTrafficData(RawTrafficDataHeader header) {
		this.header = header;
	}

	// TALLIES

	/** @return true */
	public boolean addTally(VehicleTallyRec tally) {
		return tallies.add(tally);
	}

	public int numberOfTallies() {
		return tallies.size();
	}

	/** @return the tallies, which may be changed in place */
	public List<VehicleTallyRec> tallies() {
		return tallies;
	}

	/** Sorts the tallies by time, then by sub-period, then by channel. */
	public void sortTallies() {
		Collections.sort(tallies, TALLY_ORDER);
	}

	/** @return the earliest tally, or null when there are none */
	public VehicleTallyRec getFirstTally() {
		// Collections.min finds the earliest without needing sortTallies first.
		return tallies.isEmpty() ? null : Collections.min(tallies, TALLY_ORDER);
	}

	/** @return the tally that ends last, or null when there are none */
	public VehicleTallyRec getLastTally() {
		// This picks by actual end, not by start, so a long tally that starts earlier can be the
		// last. Of tallies ending at the same time, the first in the list is returned.
		return tallies.isEmpty() ? null : Collections.max(tallies, Comparator.comparingLong(VehicleTallyRec::getTimeActualEnd));
	}

	/**
	 * Sets the station's recording period from the start of the first tally to the end of the
	 * last. Does nothing when there are no tallies.
	 *
	 * @param keepExisting set only a start or end the period does not have yet
	 */
	public void setStationStartStopFromTallies(boolean keepExisting) {
		if (tallies.isEmpty()) {
			return;
		}
		long start = getFirstTally().getTime();
		long end = getLastTally().getTimeActualEnd();
		// A time of 0 counts as not set, so with keepExisting it is replaced.
		if (!keepExisting || !header.S.SR.hasStartTime()) {
			header.S.SR.setStartTime(start);
		}
		if (!keepExisting || !header.S.SR.hasEndTime()) {
			header.S.SR.setEndTime(end);
		}
	}

	// OBSERVATIONS

	/** @return true */
	public boolean addObservation(VehicleRec vehicle) {
		return observations.add(vehicle);
	}

	public int numberOfObservations() {
		return observations.size();
	}

	/** @return the vehicles, which may be changed in place */
	public List<VehicleRec> observations() {
		return observations;
	}

	/** Hands each vehicle that passes the filter to the action, in order. */
	public void observations(Predicate<VehicleRec> filter, Consumer<VehicleRec> action) {
		for (VehicleRec v : observations) {
			if (filter.test(v)) {
				action.accept(v);
			}
		}
	}

	/** Sorts the vehicles by time; vehicles at the same time keep their order. */
	public void sortObservations() {
		Collections.sort(observations, Comparator.comparingLong(VehicleRec::getTime));
	}

	/** @return the earliest and the latest vehicle; null when there are none */
	public ObservationRec[] getFirstAndLastObservation() {
		if (observations.isEmpty()) {
			return null;
		}
		Comparator<VehicleRec> byTime = Comparator.comparingLong(VehicleRec::getTime);
		// On equal times, min and max return the first such vehicle in list order.
		return new ObservationRec[] { Collections.min(observations, byTime), Collections.max(observations, byTime) };
	}

	/**
	 * Sets the station's recording period from the earliest to the latest vehicle. Does nothing
	 * when there are no vehicles.
	 */
	public void setStationStartStopFromObservations() {
		ObservationRec[] fl = getFirstAndLastObservation();
		if (fl != null) {
			// The end is the latest vehicle's own time, with no tally end added. Both ends are
			// always overwritten.
			header.S.SR.set(fl[0].getTime(), fl[1].getTime());
		}
	}

	// MONITORING EVENTS

	/** @return true */
	public boolean addMonitoringEvent(MonitoringEventRec event) {
		return events.add(event);
	}

	public int numberOfMonitoringEvents() {
		return events.size();
	}

	/** @return the monitoring events, which may be changed in place */
	public List<MonitoringEventRec> monitoringevents() {
		return events;
	}

	/** Removes every monitoring event. */
	public void clearAllEvents() {
		events.clear();
	}
}
