package com.wellalin.traffic;

import static org.junit.jupiter.api.Assertions.*;

import bias.jsp.BIASServletRequestWrapper;
import bias.jsp.BiasSession;
import bias.security.User;

import com.wellalin.traffic.common.SiteGroup;
import com.wellalin.traffic.common.StationList;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.WimnetTally;
import com.wellalin.traffic.report.ReportTestService;
import com.wellalin.traffic.tagext.laf.ReportTemplateResultDisplay;
import com.wellalin.traffic.templates.Template;
import com.wellalin.traffic.templates.TemplateManager;
import com.wellalin.traffic.templates.TemplateResult;

import jakarta.servlet.http.HttpServletRequest;

import java.io.File;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The results screen of a report template (traffic/templateresults.jsp), behind the licence: a
 * template of the hourly volume report run on a station group as run_reporttemplate runs it, then
 * the page's calls for templateresults?_id=KEY as ReportTemplateResultSummaryDisplay links it.
 */
class TemplateResultsPageTest
{
	@Test
	void theResultsScreenShowsTheRunOfATemplate(@TempDir File dir) throws Exception
	{
		// the templates go to the variable data folder's name + "templates", inside the test's folder
		File var = new File(dir, "var");
		// The variable data folder is created before the service is built on it.
		var.mkdir();
		PagesTest.PageService svc = new PagesTest.PageService(var)
		{
			private final TrafficServerLicense unlicensed = new TrafficServerLicense(this, null);
			// Kept in a field so every call gets the same manager. The template installed below is
			// then the one the page later finds by its key.
			private final TemplateManager templates = new TemplateManager(this);

			@Override
			public TrafficServerLicense getLicense()
			{
				return unlicensed;
			}

			@Override
			public TemplateManager getTemplateManager()
			{
				return templates;
			}
		};
		svc.stations.add(ReportTestService.station());
		StationList stations = new StationList(svc.stations.get(0));
		WimnetTally t = new WimnetTally();
		t.setLocId(101);
		// 08:00 on 2 March 2020, since the calendar months count from zero. This falls inside the
		// run's range, which goes from 2 March to 4 March.
		t.setTime(TimeUtils.newCalendar(2020, 2, 2).getTimeInMillis() + 8 * TimeUtils.MSEC_IN_HOUR);
		t.setVehCount(100);
		svc.tallies.add(t);
		Template def = svc.getTemplateManager().install(new HashMap<String, String>(Map.of("name", "Hourly volumes",
				"definition", "Each station's hours", "macroreport", "com.wellalin.traffic.report.impl._VolumeByHour")));
		User user = new User("tester");
		SiteGroup group = new SiteGroup();
		group.setName("rega");
		group.setDescription("Region A");
		// "March counts" names the run. It is the text that the results row shows first, followed
		// by the one station.
		def.execute(stations, group, false, TimeUtils.newCalendar(2020, 2, 2).getTimeInMillis(),
				TimeUtils.newCalendar(2020, 2, 4).getTimeInMillis(), null, 0, null, user, TemplateResult.NAME_CONVENTION.WIMNET.ID,
				"March counts", "\n", svc.newProgressMeter(null, user));

		// templateresults?_id=KEY: the template that _id names, printed with its results
		StringWriter html = new StringWriter();
		HttpServletRequest request = PagesTest.page(HttpServletRequest.class, Map.of("actionid", "templateresults", "_id", def.getKey()),
				html, new BiasSession(user, svc.getApplication()));
		BIASServletRequestWrapper req = WimnetWebHelper.getRequest(request);
		// The template is found through the page's own helper from the request's _id, the way the
		// screen does it, rather than taken from def.
		Template shown = WimnetWebHelper.getWimnetService().getTemplateManager().get(req.assertString("_id"));
		new ReportTemplateResultDisplay(req.getUser(), shown).print(html);

		// the run, completed with the one station's result, and the form that shows a result on the report's screen
		assertTrue(html.toString().contains("Hourly volumes (1.0)"), html.toString());
		assertTrue(html.toString().contains("<td>March counts</td>\n<td>1</td>\n<td>0</td>\n<td>Completed</td>"), html.toString());
		// The action id follows the hourly volume report named as the template's macro report.
		assertTrue(html.toString().contains("name=\"actionid\" value=\"report_volumebyhour_out\""), html.toString());
	}
}
