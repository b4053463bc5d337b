package com.wellalin.traffic.actions.pau;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.wellalin.traffic.ps.PsFactory;
import com.wellalin.traffic.ps.PsPublications;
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

	@Test
	void storesTheChildRecordOfTheSummedStatistics() throws Exception {
		PublishedAnnualRecord north = new PublishedAnnualRecord("248091", 2012);
		north.addStationSummaryRecord("aadt", 1200, 0);
		PublishedAnnualRecord south = new PublishedAnnualRecord("248092", 2012);
		south.addStationSummaryRecord("aadt", 800, 0);
		List<PublishedAnnualRecord> stored = new ArrayList<>();
		PsPublications.PsPublicationsConsumer job = (PsPublications.PsPublicationsConsumer) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { PsPublications.PsPublicationsConsumer.class }, (p, m, args) -> {
					if (m.getName().equals("insert")) stored.add((PublishedAnnualRecord) args[0]);
					return null;
				});
		PsPublications pubs = (PsPublications) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { PsPublications.class }, (p, m, args) -> {
			if (m.getName().equals("getRecord")) return args[0].equals("248091") ? north : south;
			if (m.getName().equals("startJob")) return job;
			return null;
		});
		ConsoleFixture fx = new ConsoleFixture(dir);
		fx.ps = new PsFactory() {
			@Override
			public PsPublications getPsPublications() {
				return pubs;
			}
		};

		String out = fx.run("combinepubstat", "2012, ,248098,248091, ,248092");

		assertEquals(1, stored.size(), out);
		assertEquals("248098", stored.get(0).getClientID());
		assertEquals(2012, stored.get(0).getYear());
		assertEquals(2000, stored.get(0).getOverallValue("aadt"), 1e-9);
	}
}
