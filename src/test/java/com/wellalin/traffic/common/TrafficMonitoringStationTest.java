package com.wellalin.traffic.common;

import static org.junit.jupiter.api.Assertions.*;

import com.caldelin.wim.culway.CulwayLocationLoadFactors;

import java.util.Locale;

import org.junit.jupiter.api.Test;

class TrafficMonitoringStationTest {

	/** Load factors are stored as text properties and read back with Double.parseDouble. */
	@Test
	void loadFactorsReadBackWhereTheDefaultLocaleUsesDecimalCommas() {
		Locale old = Locale.getDefault();
		Locale.setDefault(Locale.GERMANY);
		try {
			TrafficMonitoringStation station = new TrafficMonitoringStation(1);
			CulwayLocationLoadFactors glf = new CulwayLocationLoadFactors();
			glf.setGVMOverloadTolerance(0.25);
			station.setLoadFactors(glf);
			assertEquals(0.25, station.getLoadFactors().getGVMOverloadTolerance(), 1e-9);
		} finally {
			Locale.setDefault(old);
		}
	}

	/** The station keeps one LRS entry: the primary direction's, not the opposite side's. */
	@Test
	void lrsEntryOfThePrimaryDirectionIsKept() {
		TrafficMonitoringStation station = new TrafficMonitoringStation(1);
		station.setLRS_Station(1, "SH1-N", 12.5, "SH1-S", 13.0);
		assertEquals("SH1-N", station.getLRSId());
		assertEquals(12.5, station.getLRSDFO(), 1e-9);
	}
}
