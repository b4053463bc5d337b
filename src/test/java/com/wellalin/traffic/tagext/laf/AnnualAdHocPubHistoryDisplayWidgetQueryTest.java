/*
 * Builds the key trends table of station S1 from 2018 to 2020 out of AADT values held in a map and
 * checks each year's percent change against the year before. The widget gets the publications
 * through the service created here, whose getPs returns a factory whose getPsPublications returns
 * the anonymous publications object.
 */
package com.wellalin.traffic.tagext.laf;

import static org.junit.jupiter.api.Assertions.*;

import bias.security.User;

import com.wellalin.htmlutils.HTMLTable;
import com.wellalin.traffic.TrafficServerLicense;
import com.wellalin.traffic.ps.PsFactory;
import com.wellalin.traffic.ps.PsPublications;
import com.wellalin.traffic.ps.StandardPsPublications2;
import com.wellalin.traffic.publish.PublishedAnnualRecord;
import com.wellalin.traffic.report.ReportTestService;

import java.io.File;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The key trends table of a station: a row per year, newest first, with the AADT's change.
 */
class AnnualAdHocPubHistoryDisplayWidgetQueryTest {

	@Test
	void eachYearShowsItsOwnChange(@TempDir File dir) throws Exception {
		// 2019 is 10 % above 2018 and 2020 is 20 % above 2019.
		Map<Integer, Double> aadt = Map.of(2018, 1000.0, 2019, 1100.0, 2020, 1320.0);
		final PsPublications pubs = new StandardPsPublications2() {
			@Override
			public PublishedAnnualRecord getPublication(String station, int year, String[] keys, boolean months) {
				PublishedAnnualRecord rec = new PublishedAnnualRecord(station, year);
				// Every publication holds only an AADT, taken from the map for the year asked for.
				rec.addLaneRecord(-1, "aadt", aadt.get(year), 0);
				return rec;
			}
		};
		// The object is not kept; the widget can reach the publications above only through this
		// service.
		new ReportTestService(dir) {
			// The license is built with a null second argument and returned by every getLicense
			// call.
			private final TrafficServerLicense unlicensed = new TrafficServerLicense(this, null);

			@Override
			public TrafficServerLicense getLicense() {
				return unlicensed;
			}

			@Override
			public PsFactory getPs() {
				return new PsFactory() {
					@Override
					public PsPublications getPsPublications() {
						return pubs;
					}
				};
			}
		};

		HTMLTable table = new AnnualAdHocPubHistoryDisplayWidgetQuery(new User("admin")).getKeyTrendsPubsTable("S1", 2018, 2020).table;

		// Newest first: row 0 is 2020, with 1320 / 1100 - 1 = 20 %, written with two decimals.
		assertEquals("20.00", table.getBodyRow(0).getCell(2).getValueAsString());
		// Row 1 is 2019, with 1100 / 1000 - 1 = 10 %.
		assertEquals("10.00", table.getBodyRow(1).getCell(2).getValueAsString());
	}
}
