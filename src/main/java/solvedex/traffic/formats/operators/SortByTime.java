package solvedex.traffic.formats.operators;

import java.util.Collections;
import java.util.Comparator;

import solvedex.traffic.formats.MonitoringEventRec;
import solvedex.traffic.formats.RawTrafficData;
import solvedex.traffic.formats.VehicleRec;

/**
 * Sorts the vehicles, tallies and monitoring events of traffic data by time. Records at the same
 * time keep their order (tallies then go by sub-period and channel).
 */
public class SortByTime implements RawTrafficDataOperator {

	private final int direction;

	/**
	 * @param direction 0 or more for the earliest first, negative for the latest first
	 */
	public SortByTime(int direction) {
		this.direction = direction;
	}

	@Override
	public void operate(RawTrafficData data) {
		// Sorts ascending first; a negative direction then reverses it.
		data.sortObservations();
		data.sortTallies();
		Collections.sort(data.monitoringevents(), Comparator.comparingLong(MonitoringEventRec::getTime));
		if (direction < 0) {
			reverse(data);
		}
	}

	private void reverse(RawTrafficData data) {
		// The sort is stable, so vehicles and events at the same time keep their ascending order,
		// while the tallies are reversed whole, sub-period and channel order included.
		Collections.sort(data.observations(), Comparator.comparingLong(VehicleRec::getTime).reversed());
		Collections.reverse(data.tallies());
		Collections.sort(data.monitoringevents(), Comparator.comparingLong(MonitoringEventRec::getTime).reversed());
	}
}
