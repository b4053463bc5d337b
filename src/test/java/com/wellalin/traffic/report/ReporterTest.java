/*
 * Builds the test service only to reach its Reporter. Each registered id must be described under
 * that same id and must report on sites, site groups or no sites. The registry's size and a sample
 * of ids are then checked, and an unknown id must be refused.
 */
package com.wellalin.traffic.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;

import java.io.File;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Reporter's registry: every report it registers is made anew by its id for each run.
 */
class ReporterTest
{
	@Test
	void everyRegisteredReportIsMadeAndDescribedByItsId(@TempDir File dir) throws Exception
	{
		Reporter reporter = new ReportTestService(dir).getReporter();
		Set<String> ids = new HashSet<String>();
		for (Iterator<String> it = reporter.getReportNames(); it.hasNext();)
		{
			String id = it.next();
			ids.add(id);
			ReportInfo info = reporter.getReportInfo(id);
			assertEquals(id, info.getId());
			assertTrue(info.canReportSite() || info.canReportSiteGroup() || info.canReportNoSites(), id);
		}
		// This is a lower bound rather than an exact count, so registering further reports keeps
		// the test passing.
		assertTrue(ids.size() >= 90, "reports registered: " + ids.size());
		assertTrue(ids.containsAll(List.of("traveltimeestimates", "classmixdaily", "qaculwaydiagsummary",
				"stationgrouplistforregion", "stationbyregandgroups", "stationmaintenance", "stsurvsumm", "indvehwheel",
				"wimcountsumm")), ids.toString());

		// A non-site request for an id that is never registered, so report must throw
		// ReportNotAvailableException instead of returning a cache item.
		ReportRequest req = ReportRequest.createNonSite("nosuchreport", new User("tester"), 0, 0, null, null);
		assertThrows(ReportNotAvailableException.class,
				() -> reporter.report(req, 0, WimnetProgressMeter.createDummy(req.getUser())));
	}
}
