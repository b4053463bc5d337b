/*
 * Builds a cache item whose request is for station S1 starting at time 0, with one lane reporting
 * an AADT of 1000 and an AADTT of 100. The publications store is a dynamic proxy that returns the
 * 1969 record only for getRecord of that year. It is reached through an anonymous service
 * installed globally. PreviewAnnualPubDetailsRec then gives 100/1000 = 10.0 percent trucks for
 * this year and 300/2000 = 15.0 from the previous publication.
 */
package com.wellalin.traffic.tagext.laf;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.lang.reflect.Proxy;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.wellalin.traffic.WimnetServiceImpl;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.ps.PsFactory;
import com.wellalin.traffic.ps.PsPublications;
import com.wellalin.traffic.publish.PublishedAnnualRecord;
import com.wellalin.traffic.report.ReportRequest;
import com.wellalin.traffic.report.ReportResult;
import com.wellalin.traffic.report.cache.ReportCacheItem;
import com.wellalin.traffic.report.cache.ReportResultInfo;
import com.wellalin.traffic.report.util.AADTReportResult;

class PreviewAnnualPubDetailsRecTest {

	@TempDir
	File dir;

	/**
	 * The station's truck share of the previous year comes from that year's publication, not from
	 * the lane calculated this year.
	 */
	@Test
	void previousYearTruckShareComesFromThePreviousPublication() throws Exception {
		ReportResultInfo info = new ReportResultInfo();
		// Lane 1 is registered as "lane1". Every get(index) call on the item returns the same lane
		// result.
		info.addResult(1, "lane1", null);
		AADTReportResult lane = new AADTReportResult() {
			@Override
			public double[] AADT() { return new double[] {1000, 1000, 0}; }
			@Override
			public double[] AADTT() { return new double[] {100, 100, 0}; }
		};
		TrafficMonitoringStation station = new TrafficMonitoringStation(1);
		station.setClientID("S1");
		ReportCacheItem item = new ReportCacheItem(dir) {
			@Override
			public ReportRequest getRequest() {
				return new ReportRequest(0) {
					@Override
					public TrafficMonitoringStation getSite() { return station; }
				};
			}
			@Override
			public ReportResultInfo getResultInfo() { return info; }
			@Override
			public ReportResult get(int index) { return lane; }
		};
		// the request starts in 1970 (time 0), so the previous year is 1969
		PublishedAnnualRecord previous = new PublishedAnnualRecord("S1", 1969);
		previous.addLaneRecord(1, "aadt", 2000, 0);
		previous.addLaneRecord(1, "aadtt", 300, 0);
		PsPublications pubs = (PsPublications) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { PsPublications.class },
				(p, m, args) -> m.getName().equals("getRecord") && args[1].equals(1969) ? previous : null);
		WimnetWebHelper.setWimnetService(new WimnetServiceImpl() {
			@Override
			public PsFactory getPs() {
				return new PsFactory() {
					@Override
					public PsPublications getPsPublications() { return pubs; }
				};
			}
		});
		PreviewAnnualPubDetailsRec rec = new PreviewAnnualPubDetailsRec(false);
		// hasNext is checked before the fields are read, so a record must have been produced from
		// the item.
		rec.setItem(item, null, true);
		assertTrue(rec.hasNext());

		assertEquals("10.0", rec.station_pcttrucks_n_calc);
		assertEquals("300.0", rec.station_aadtt_n_prev);
		assertEquals("15.0", rec.station_pcttrucks_n_prev);
	}
}
