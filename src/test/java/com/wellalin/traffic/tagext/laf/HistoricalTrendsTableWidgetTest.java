/*
 * Builds the simple historical trends table for one station from AADT values for 2019 and 2020 and
 * checks that the end year's value is shown. The publications object ignores the stations and
 * years asked for and passes its records to the given filter through consumeOther, which is how
 * the table receives them.
 */
package com.wellalin.traffic.tagext.laf;

import static org.junit.jupiter.api.Assertions.*;

import bias.security.User;

import com.wellalin.htmlutils.HTMLTable;
import com.wellalin.traffic.common.PublicationStationRecordList;
import com.wellalin.traffic.common.StationList;
import com.wellalin.traffic.filters.VehicleFilter;
import com.wellalin.traffic.ps.StandardPsPublications2;
import com.wellalin.traffic.report.ReportTestService;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The historical trends tables: a station's published values per year and their growth.
 */
class HistoricalTrendsTableWidgetTest {

	@Test
	void theSimpleTableShowsTheEndYearBesideTheGrowth(@TempDir File dir) throws Exception {
		// Built before the widget runs, over the temp folder.
		new ReportTestService(dir);
		StandardPsPublications2 pubs = new StandardPsPublications2() {
			@Override
			public void getPublicationsByStations(List<String> stations, int yearFrom, int yearTo, String js,
					boolean jj_publii_only, VehicleFilter filter) throws Exception {
				// Station S1 with AADT 1000 for 2019 and 1100 for 2020, whatever the arguments.
				PublicationStationRecordList recs = new PublicationStationRecordList("S1");
				recs.addStationRec(2019, "aadt", 1000, null);
				recs.addStationRec(2020, "aadt", 1100, null);
				// The records reach the table only through the filter handed in by the widget.
				filter.consumeOther(recs);
			}
		};
		User user = new User("admin");

		// The end year is 2020 and the published value is AADT.
		HTMLTable table = new HistoricalTrendsTableWidget(user).makeSimpleTable(1, 2020, "aadt", new StationList(), user, pubs);

		// Cell 2 holds 2020's value of 1100.
		assertEquals("1100", table.getBodyRow(0).getCell(2).getValueAsString());
	}
}
