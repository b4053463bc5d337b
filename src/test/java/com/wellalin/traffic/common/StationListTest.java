/*
 * Checks StationList.addOrMerge. A station whose client ID is already listed is merged into the
 * listed station instead of being added, and it brings only the positions that station lacks. The
 * list therefore keeps one station, and the existing object grows to two positions.
 */
package com.wellalin.traffic.common;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class StationListTest {

	private static TrafficMonitoringStation station(String clientId) {
		TrafficMonitoringStation s = new TrafficMonitoringStation(0);
		s.setClientID(clientId);
		return s;
	}

	@Test
	void mergeAddsThePositionsTheStationLacks() {
		StationList list = new StationList();
		TrafficMonitoringStation existing = station("S1");
		existing.addPosition(1, 1, 1, 5, 1);
		list.add(existing);
		TrafficMonitoringStation more = station("S1");
		more.addPosition(1, 1, 1, 5, 1);
		more.addPosition(2, 2, 2, 1, 5);

		list.addOrMerge(more);

		assertEquals(1, list.asList().size());
		assertEquals(2, existing.size());
		assertEquals(5, existing.getPosition(1).getDirection(true));
	}
}
