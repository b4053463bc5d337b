/*
 * Adds two relationships from station 034256 through the console and deletes one by its parent and
 * child ids. It then checks that the other survives, using a real relationship store behind a site
 * proxy.
 */
package com.wellalin.traffic.actions.pau;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.TrafficMonitoringStationRelationship;
import com.wellalin.traffic.ps.PsFactory;
import com.wellalin.traffic.ps.PsSite;
import com.wellalin.traffic.ps.PsStationRelationships;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * "deletestationrelationship": a relationship is deleted by its id, or by its parent and child
 * stations.
 */
class DeleteStationRelationshipTest {

	@TempDir
	File dir;

	@Test
	void byrelDeletesTheRelationshipOfTheParentAndChild() throws Exception {
		ConsoleFixture fx = new ConsoleFixture(dir);
		// relationship ids as the service numbers them, from a start
		PsStationRelationships store = new PsStationRelationships(fx.new Service() {
			// Ids start at 41525 and rise by one per call; synchronized keeps them distinct if
			// several threads ask at once.
			long next = 41525;

			@Override
			public synchronized long uniqueId() {
				return next++;
			}
		}, null);
		// getStation builds a fresh station carrying the client id from its second argument; the
		// relationship calls go straight to the store.
		PsSite site = (PsSite) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { PsSite.class }, (p, m, args) -> {
			switch (m.getName()) {
				case "getStation": {
					TrafficMonitoringStation station = new TrafficMonitoringStation(1);
					station.setClientID((String) args[1]);
					return station;
				}
				case "getRelationships": return store.getRelationships((String) args[0]);
				case "addRelationship": return store.addRelationship((TrafficMonitoringStationRelationship) args[0]);
				case "removeRelationship": return store.removeRelationship((Long) args[0]);
				default: return null;
			}
		});
		fx.ps = new PsFactory() {
			@Override
			public PsSite getPsSite() {
				return site;
			}
		};
		// Both adds share the parent and differ only by child, so the delete must match on the
		// child too.
		fx.run("addstationrelationship", "origdest,034256,od132");
		fx.run("addstationrelationship", "origdest,034256,od133");

		String out = fx.run("deletestationrelationship", "byrel,034256,od133");

		List<TrafficMonitoringStationRelationship> left = store.getRelationships("034256");
		// Only the relationship to od133 may go: od132's stays, and od133 no longer finds any
		// relationship.
		assertEquals(1, left.size(), out);
		assertEquals("od132", left.get(0).getChildId());
		assertEquals(0, store.getRelationships("od133").size());
	}
}
