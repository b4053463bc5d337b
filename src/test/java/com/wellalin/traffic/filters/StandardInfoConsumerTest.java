/*
 * Checks that the information file written by the standard info consumer gives the station's
 * latitude and longitude. The consumer writes into an in-memory stream set with setAddress, is
 * initialised with the station and closed, and the bytes are then loaded as a Properties file.
 */
package com.wellalin.traffic.filters;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import com.wellalin.traffic.common.TrafficMonitoringStation;

class StandardInfoConsumerTest {

	@Test
	void theInformationFileGivesTheStationsPosition() throws Exception {
		TrafficMonitoringStation station = new TrafficMonitoringStation(0);
		station.setLatLng(-37.8, 144.95);
		StandardInfoConsumer consumer = new StandardInfoConsumer();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		consumer.setAddress(out);
		consumer.init(station);
		consumer.close();

		Properties info = new Properties();
		info.load(new ByteArrayInputStream(out.toByteArray()));
		// The coordinates must come back as the same text they were set with.
		assertEquals("-37.8", info.getProperty("latitude"));
		assertEquals("144.95", info.getProperty("longitude"));
	}
}
