/*
 * Runs reports through ReportTestService, which hands back the ReportCacheItem the Reporter stored
 * for each run, and checks what the cache keeps. The first test reads a run back through a second
 * ReportCache opened on the "cache" folder under the temp directory, so everything asserted must
 * have survived being written and read. The second test covers failures: per location they sit
 * inside the result, while for a combined run the whole run is marked failed. The third test shows
 * that requests sharing a user transaction id resolve to the first run's key.
 */
package com.wellalin.traffic.report.cache;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bias.security.User;

import com.wellalin.traffic.WimnetException;
import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.Stream;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.WimnetTally;
import com.wellalin.traffic.report.ReportRequest;
import com.wellalin.traffic.report.ReportResult;
import com.wellalin.traffic.report.ReportTestService;
import com.wellalin.traffic.report.util.VolumeDailyReportResult;

import java.io.File;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Report runs as the Reporter keeps them: the request, the result info and one data file a
 * stream, read back by a cache that did not write them, and the errors of failed runs.
 */
class ReportCacheTest
{
	/**
	 * Start of the day covered by every run here; each run ends exactly one day later.
	 */
	static final long DAY = TimeUtils.newCalendar(2020, 2, 2).getTimeInMillis();

	@Test
	void aCachedRunReadsBackWithItsRequestAndResult(@TempDir File dir) throws Exception
	{
		ReportTestService svc = new ReportTestService(dir);
		WimnetTally t = new WimnetTally();
		t.setLocId(102);
		// Hour 5 of the day, so the tally falls inside the run's range.
		t.setTime(DAY + 5 * TimeUtils.MSEC_IN_HOUR);
		t.setVehCount(77);
		svc.tallies.add(t);
		Properties args = new Properties();
		// The value "a|b" comes back from the cached request as the two values "a" and "b".
		args.setProperty("note", "a|b");
		// The fourth argument false asks for a result per location, not one combined result, which
		// is why the item below holds more than one result.
		ReportCacheKey key = svc.run("volumedaily", ReportTestService.station(), false, DAY,
				DAY + TimeUtils.MSEC_IN_DAY, args).getKey();

		// This cache did not write the run; it finds it only through the key and the files under
		// dir/cache.
		ReportCacheItem item = new ReportCache(new File(dir, "cache").getAbsolutePath()).retrieve(key);
		assertTrue(item.isComplete());
		ReportRequest req = item.getRequest();
		assertEquals("volumedaily", req.getReportname());
		// The owner is set by ReportTestService.run, not by anything in this test.
		assertEquals("tester", req.getOwner());
		assertEquals(DAY, req.getFromTime());
		assertArrayEquals(new String[] { "a", "b" }, req.getParameters("note"));
		assertEquals("s1", req.getStationId());
		// one result a location, each under its own location id
		assertEquals(2, item.size());
		VolumeDailyReportResult res = (VolumeDailyReportResult) item.getResultData(102);
		// Day 0 holds the single tally's count of 77.
		assertEquals(77, res.getDayRec(0).getVolForLocId(102));
		assertEquals(102, res.getStreamId());
		assertEquals("volumedaily", res.getReportName());
	}

	@Test
	void failuresAreKeptPerLocationOrForTheWholeRun(@TempDir File dir) throws Exception
	{
		ReportTestService svc = new ReportTestService(dir);
		Properties args = new Properties();
		// "binstart" is given but "bins" is not, so massbyspeed cannot find a parameter it needs.
		args.setProperty("binstart", "0");

		// a missing parameter is recorded against the first location and stops the others
		ReportCacheItem perLocation = svc.run("massbyspeed", ReportTestService.station(), false, DAY,
				DAY + TimeUtils.MSEC_IN_DAY, args);
		// The run as a whole still reports success; the failure is stored in the location's
		// result.
		assertTrue(perLocation.getResultInfo().success());
		// Only one result exists because the error on the first location stops the remaining ones.
		assertEquals(1, perLocation.size());
		ReportResult first = perLocation.getFirstResultData();
		assertTrue(first.hasError());
		assertEquals(WimnetException.TrafficServerExceptionType.parameterNotFound.getId(),
				first.getException().getExceptionId());
		assertEquals("bins", first.getException().getParams()[0]);

		// a combined run fails as a whole
		ReportCacheItem whole = svc.run("massbyspeed", ReportTestService.station(), true, DAY,
				DAY + TimeUtils.MSEC_IN_DAY, args);
		assertFalse(whole.getResultInfo().success());
		// When the combined run fails, asking for its data throws the run's exception instead of
		// returning a result.
		WimnetException ex = assertThrows(WimnetException.class, () -> whole.getFirstResultData());
		assertEquals("bins", ex.getParams()[0]);
	}

	@Test
	void requestsOfOneUserTransactionShareTheFirstRun(@TempDir File dir) throws Exception
	{
		ReportTestService svc = new ReportTestService(dir);
		ReportRequest[] reqs = new ReportRequest[2];
		// The two requests differ only in their "n" argument, so the shared key below can't come
		// from equal arguments.
		for (int i = 0; i < 2; i++)
		{
			Properties args = new Properties();
			args.setProperty("n", Integer.toString(i));
			reqs[i] = ReportRequest.createSiteStream("volumedaily", new User("tester"), ReportTestService.station(),
					"0", Stream.STREAM_TYPE.SITE, true, DAY, DAY + TimeUtils.MSEC_IN_DAY, null, null, 0, null, true,
					args, "\n");
			// Both requests carry the same id, which contains '/' and ':'; the lookup at the end
			// still finds the run under it.
			reqs[i].setUserTxnId("page 7/a:b");
		}
		ReportCacheItem first = svc.getReporter().report(reqs[0], 0, WimnetProgressMeter.createDummy(null));
		ReportCacheItem second = svc.getReporter().report(reqs[1], 0, WimnetProgressMeter.createDummy(null));
		assertEquals(first.getKey().toString(), second.getKey().toString());
		// the second request waits for the first run and gets it, its own arguments unused
		assertEquals("0", second.getRequest().getParameter("n"));
		// Looking the run up by the transaction id alone gives the same key as both reports.
		assertEquals(first.getKey().toString(),
				svc.getReporter().getReportFromUserTxn("page 7/a:b", false).getKey().toString());
	}
}
