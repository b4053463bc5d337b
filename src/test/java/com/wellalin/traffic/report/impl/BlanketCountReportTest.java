/*
 * Runs the blanketcount report over three stations with AADT publications for 2018 and 2019 and
 * checks its averages and growth counts. The station helper adds a station with a road class and,
 * when a region is given, a group list holding that region; the aadt helper adds one publication
 * record per station and year. The report averages AADT by region and road class for the requested
 * year and the year before it, and counts each station's growth in bins by road class.
 */
package com.wellalin.traffic.report.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.AnnualPublicationStationRecord;
import com.wellalin.traffic.common.SiteGroup;
import com.wellalin.traffic.common.SiteGroupList;
import com.wellalin.traffic.common.StationGroupCategory;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.report.ReportRequest;
import com.wellalin.traffic.report.ReportTestService;
import com.wellalin.traffic.report.util.BlanketCountReportResult;

import java.io.File;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BlanketCountReportTest
{
	/**
	 * Registers the station with the service; a null region leaves it out of every region and
	 * counts it only statewide.
	 */
	static void station(ReportTestService svc, int id, int roadClass, SiteGroup region)
	{
		TrafficMonitoringStation stn = new TrafficMonitoringStation(1);
		stn.setId(id);
		stn.setClientID("S" + id);
		stn.setRoadClass(roadClass);
		svc.stations.add(stn);
		if (region != null)
		{
			SiteGroupList groups = new SiteGroupList();
			groups.add(region);
			svc.groups.put(id, groups);
		}
	}

	static void aadt(ReportTestService svc, int id, int year, double value)
	{
		// One AADT value per station and year, keyed by the station's client id "S" + id.
		AnnualPublicationStationRecord rec = new AnnualPublicationStationRecord(year, "S" + id, "aadt");
		rec.addRecord(id * 10, value, 1);
		svc.publications.add(rec);
	}

	@Test
	void averagesTheAADTOfAdjoiningYearsByRegionAndRoadClass(@TempDir File dir) throws Exception
	{
		ReportTestService svc = new ReportTestService(dir);
		SiteGroup north = new SiteGroup();
		north.setName("north");
		north.setCategory(StationGroupCategory.regn);
		station(svc, 1, 1, north);
		station(svc, 2, 1, north);
		// Station 3 has road class 2 and no region, so it appears only in the statewide line.
		station(svc, 3, 2, null);
		aadt(svc, 1, 2019, 1000);
		aadt(svc, 1, 2018, 900);
		aadt(svc, 2, 2019, 2000);
		aadt(svc, 2, 2018, 2000);
		aadt(svc, 3, 2019, 500);
		aadt(svc, 3, 2018, 400);
		Properties args = new Properties();
		// With 2019 as the year, the previous values come from 2018.
		args.setProperty("_yearfrom", "2019");
		ReportRequest req = ReportRequest.createNonSite("blanketcount", new User("tester"), 0, 0, args, "\n");
		BlanketCountReportResult res = (BlanketCountReportResult) svc.getReporter()
				.report(req, 0, WimnetProgressMeter.createDummy(req.getUser())).getFirstResultData();
		assertEquals(2019, res.getYear());
		BlanketCountReportResult.NormalLineItem region = res.getValues("north");
		// North holds stations 1 and 2 in road class 1: (1000 + 2000) / 2 = 1500 for 2019.
		assertEquals(1500, region.currentValues[1], 1e-9);
		// For 2018: (900 + 2000) / 2 = 1450.
		assertEquals(1450, region.previousValues[1], 1e-9);
		assertEquals(2, region.currentNumberOfStationsUsed[1]);
		BlanketCountReportResult.NormalLineItem state = res.getValues("STATEWIDE");
		// Only station 3 is in road class 2, so its 500 is the whole average.
		assertEquals(500, state.currentValues[2], 1e-9);
		// All three stations count statewide, across both road classes.
		assertEquals(3, state.currentNumberOfStationsUsed());
		// growths by road class: 11 % up and none in class 1, 25 % up (the last bin) in class 2
		assertEquals(1, res.summary.rfc_by_growth[1][0][11]);
		// Station 1 grows by 1000 / 900, about 11.1 %; station 2 stays at 2000 and so falls in the
		// first bin of index 1; station 3 grows by 500 / 400, 25 %.
		assertEquals(1, res.summary.rfc_by_growth[1][1][0]);
		assertEquals(1, res.summary.rfc_by_growth[2][0][19]);
	}
}
