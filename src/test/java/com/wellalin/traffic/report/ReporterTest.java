package com.wellalin.traffic.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;

import java.io.File;
import java.util.Iterator;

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
		int n = 0;
		for (Iterator<String> it = reporter.getReportNames(); it.hasNext(); n++)
		{
			String id = it.next();
			ReportInfo info = reporter.getReportInfo(id);
			assertEquals(id, info.getId());
			assertTrue(info.canReportSite() || info.canReportSiteGroup() || info.canReportNoSites(), id);
		}
		assertTrue(n >= 90, "reports registered: " + n);

		ReportRequest req = ReportRequest.createNonSite("nosuchreport", new User("tester"), 0, 0, null, null);
		assertThrows(ReportNotAvailableException.class,
				() -> reporter.report(req, 0, WimnetProgressMeter.createDummy(req.getUser())));
	}
}
