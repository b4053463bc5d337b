/*
 * Feeds one station that has no relationships through the relationship CSV writer, and checks that
 * it still gets a row of its own after the header.
 */
package com.wellalin.traffic.actions.download;

import static org.junit.jupiter.api.Assertions.assertEquals;

import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.ps.PsSite;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The station relationships CSV of the sites download.
 */
class SitesDownloadTest
{
	@Test
	void includedStationsWithoutRelationsGetALine(@TempDir File dir) throws Exception
	{
		// Every call returns an empty list, so the station has no relationships to write.
		PsSite sites = (PsSite) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { PsSite.class },
				(proxy, method, args) -> new ArrayList<>());
		// WriteStationRelationships is an inner class, so it is created from a SitesDownload
		// instance.
		SitesDownload.WriteStationRelationships writer = new SitesDownload().new WriteStationRelationships(true, sites,
				WimnetProgressMeter.createDummy(new User("admin")).createCounter(100));
		File csv = new File(dir, "rels.csv");
		TrafficMonitoringStation station = new TrafficMonitoringStation(0);
		station.setClientID("s01");

		// The file is read only after close, once init, consumeOther and close have run in that
		// order.
		writer.init(csv);
		writer.consumeOther(station);
		writer.close();

		List<String> lines = Files.readAllLines(csv.toPath());
		assertEquals(2, lines.size());
		assertEquals("s01", lines.get(1));
	}
}
