package com.wellalin.traffic.common;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.time.Instant;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TruckSpeedLimitTest {

	/** 12:00 UTC is night in Sydney, so a car there gets the station's night limit. */
	@Test
	void nightLimitAppliesAtNightAtTheStation() {
		TrafficMonitoringStation station = new TrafficMonitoringStation(1);
		station.setLatLng(-33.87, 151.21);
		LoggingPosition lp = station.addPosition(1, 1, 1, 1, 5);
		lp.setSpeed(100);
		lp.setReferenceProperty(LoggingPosition.SPEED_CAR_NIGHT, "80");

		Vehicle car = new Vehicle();
		car.setTime(Instant.parse("2024-06-15T12:00:00Z").toEpochMilli());
		assertEquals(80.0, lp.getSpeedLimit().getLimit(car), 1e-9);
	}

	/** A truck limit saved to its file, as the speed limit store saves it, loads again. */
	@Test
	void aSavedTruckLimitLoadsAgain(@TempDir File dir) throws Exception {
		SpeedLimiter limit = SpeedLimiter.create(SpeedLimiter.SpeedLimitTypeEnum.TYPE_TRUCK);
		limit.setDescription("Trucks");
		limit.setDefaultLimit(100);
		File file = new File(dir, "0001.xml");
		limit.saveToFile(file);
		assertEquals(100.0, SpeedLimiter.loadFromFile(file).getDefaultLimit(), 1e-9);
	}
}
