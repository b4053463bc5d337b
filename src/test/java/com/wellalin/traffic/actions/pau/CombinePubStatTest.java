/*
 * Runs combinepubstat against proxies. Parent records come from a stub keyed by client id, and
 * stored records are caught from the job's insert calls. One station with two positions answers
 * every site lookup. The tests check the summed aadt with and without a direction on the first
 * parent.
 */
package com.wellalin.traffic.actions.pau;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.ps.PsFactory;
import com.wellalin.traffic.ps.PsPublications;
import com.wellalin.traffic.ps.PsSite;
import com.wellalin.traffic.publish.PublishedAnnualRecord;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * "combinepubstat": the child station's annual record is the sum of two parents' records.
 */
class CombinePubStatTest {

	@TempDir
	File dir;

	/**
	 * runs the command over the given record of parent 248091, whose location 11 heads north and
	 * 12 south, and parent 248092 of aadt 800
	 */
	private List<PublishedAnnualRecord> combine(PublishedAnnualRecord parent1, String params) throws Exception {
		PublishedAnnualRecord south = new PublishedAnnualRecord("248092", 2012);
		// The second parent has only a station-level aadt of 800 and no lane records.
		south.addStationSummaryRecord("aadt", 800, 0);
		List<PublishedAnnualRecord> stored = new ArrayList<>();
		PsPublications.PsPublicationsConsumer job = (PsPublications.PsPublicationsConsumer) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { PsPublications.PsPublicationsConsumer.class }, (p, m, args) -> {
					if (m.getName().equals("insert")) stored.add((PublishedAnnualRecord) args[0]);
					return null;
				});
		PsPublications pubs = (PsPublications) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { PsPublications.class }, (p, m, args) -> {
			// Any id other than 248091 gets the 248092 record.
			if (m.getName().equals("getRecord")) return args[0].equals("248091") ? parent1 : south;
			if (m.getName().equals("startJob")) return job;
			return null;
		});
		TrafficMonitoringStation station = new TrafficMonitoringStation(0);
		station.addPosition(11, 1, 1, 5, 1);
		station.addPosition(12, 2, 2, 1, 5);
		// The same station answers every site call, so both parents are read with this one
		// position layout.
		PsSite site = (PsSite) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { PsSite.class }, (p, m, args) -> station);
		ConsoleFixture fx = new ConsoleFixture(dir);
		fx.ps = new PsFactory() {
			@Override
			public PsPublications getPsPublications() {
				return pubs;
			}

			@Override
			public PsSite getPsSite() {
				return site;
			}
		};

		String out = fx.run("combinepubstat", params);

		// The console output serves as the failure message.
		assertEquals(1, stored.size(), out);
		return stored;
	}

	@Test
	void storesTheChildRecordOfTheSummedStatistics() throws Exception {
		PublishedAnnualRecord parent = new PublishedAnnualRecord("248091", 2012);
		parent.addStationSummaryRecord("aadt", 1200, 0);

		// As the expected record shows, the fields are year 2012, child 248098, then parents
		// 248091 and 248092, with blanks in the second and fifth fields; 1200 + 800 gives 2000.
		List<PublishedAnnualRecord> stored = combine(parent, "2012, ,248098,248091, ,248092");

		assertEquals("248098", stored.get(0).getClientID());
		assertEquals(2012, stored.get(0).getYear());
		assertEquals(2000, stored.get(0).getOverallValue("aadt"), 1e-9);
	}

	@Test
	void addsOnlyTheLanesOfTheGivenDirection() throws Exception {
		PublishedAnnualRecord parent = new PublishedAnnualRecord("248091", 2012);
		parent.addLaneRecord(11, "aadt", 700, 0);
		parent.addLaneRecord(12, "aadt", 500, 0);

		// With N in the fifth field only lane 11 of the first parent counts: 700 + 800 = 1500,
		// where both lanes would give 2000.
		List<PublishedAnnualRecord> stored = combine(parent, "2012, ,248098,248091,N,248092");

		assertEquals(1500, stored.get(0).getOverallValue("aadt"), 1e-9);
	}
}
