/*
 * Sets channel and client id on every location of station 010123 through the console, with a
 * license built on the fixture's service installed globally. It checks that each saved location
 * carries both values.
 */
package com.wellalin.traffic.actions.pau;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.wellalin.traffic.TrafficServerLicense;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.LoggingPosition;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.ps.PsFactory;
import com.wellalin.traffic.ps.PsSite;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * "setstationprop": properties set on the locations of a station.
 */
class SetStationPropertyTest {

	@TempDir
	File dir;

	@Test
	void everyLocationOfTheStationGetsTheChannelAndClientId() throws Exception {
		ConsoleFixture fx = new ConsoleFixture(dir);
		TrafficMonitoringStation station = new TrafficMonitoringStation(2);
		station.setClientID("010123");
		List<LoggingPosition> saved = new ArrayList<>();
		// getStation returns the same station for any id.
		PsSite site = (PsSite) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { PsSite.class }, (p, m, args) -> {
			if (m.getName().equals("getStation")) return station;
			// Each updateLocation call records its second argument, the location being saved.
			if (m.getName().equals("updateLocation")) saved.add((LoggingPosition) args[1]);
			return null;
		});
		fx.ps = new PsFactory() {
			@Override
			public PsSite getPsSite() {
				return site;
			}
		};
		TrafficServerLicense license = new TrafficServerLicense(fx.service, null);
		WimnetWebHelper.setWimnetService(fx.new Service() {
			@Override
			public TrafficServerLicense getLicense() {
				return license;
			}
		});

		// The third field holds semicolon-separated name=value pairs, each applied to every
		// location.
		String out = fx.run("setstationprop", "locationinstation,010123,channel=9;clientid=hp-800");

		// Two saves are expected, one for each location of this station.
		assertEquals(2, saved.size(), out);
		for (LoggingPosition lp : saved) {
			assertEquals(9, lp.getChannel());
			assertEquals("hp-800", lp.getClientID());
		}
	}
}
