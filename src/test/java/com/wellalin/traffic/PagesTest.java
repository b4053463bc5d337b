package com.wellalin.traffic;

import static org.junit.jupiter.api.Assertions.*;

import bias.app.Application;
import bias.app.BIAS;
import bias.app.TestFramework;
import bias.jsp.BIASServletRequestWrapper;
import bias.jsp.BiasSession;
import bias.security.ElementManager;
import bias.security.User;

import com.wellalin.htmlutils.HTMLRenderer;
import com.wellalin.traffic.actions.WIMNetAction;
import com.wellalin.traffic.actions._DeleteArchive;
import com.wellalin.traffic.actions._DeleteCacheReport;
import com.wellalin.traffic.actions._UpdateUserProfile;
import com.wellalin.traffic.actions.download.DownloadManager;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.WimnetTally;
import com.wellalin.traffic.ps.PsFactory;
import com.wellalin.traffic.ps.PsLogFiles;
import com.wellalin.traffic.ps.StandardPsLogFilesImpl;
import com.wellalin.traffic.report.ReportTestService;
import com.wellalin.traffic.report.cache.ReportCacheItem;
import com.wellalin.traffic.report.util.HistogramReportResult;
import com.wellalin.traffic.tagext.LookAndFeelTag;
import com.wellalin.traffic.tagext.laf.StandardReportTableFactory;
import com.wellalin.traffic.tagext.laf.UserActivityLogTable;

import jakarta.servlet.Servlet;
import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;
import jakarta.servlet.jsp.PageContext;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.jasper.runtime.JspFactoryImpl;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The calls of the pages, behind the licence: ip.jsp shows a report's output screen (the report
 * through Reporter.reportFromJSP, then the LookAndFeelTag's block of its inputs, on the page's
 * context as the compiled page sets it, then the report output page's table and download links),
 * and operation.jsp runs the action that a form names through the service's processAction.
 */
public class PagesTest
{
	/**
	 * One hour in milliseconds.
	 */
	static final long H = TimeUtils.MSEC_IN_HOUR;

	@Test
	void aReportScreenShowsItsReportAndAnActionDeletesIt(@TempDir File dir) throws Exception
	{
		PageService svc = new PageService(dir);
		svc.stations.add(ReportTestService.station());
		WimnetTally t = new WimnetTally();
		t.setLocId(101);
		// Months count from zero: 2 March 2020 at 08:00, which falls in hour category 8 of the
		// report.
		t.setTime(TimeUtils.newCalendar(2020, 2, 2).getTimeInMillis() + 8 * H);
		t.setVehCount(100);
		svc.tallies.add(t);

		// ip.jsp?actionid=report_volumebyhour_out for station 7 over 2 to 4 March 2020
		Map<String, String> params = new HashMap<String, String>(Map.of("actionid", "report_volumebyhour_out", "_siteid", "7",
				"_yearfrom", "2020", "_monthfrom", "2", "_dayfrom", "2", "_yearto", "2020", "_monthto", "2", "_dayto", "4"));
		StringWriter html = new StringWriter();
		BiasSession login = new BiasSession(new User("tester"), svc.getApplication());
		// The request and the response share html and the login, but each has its own attribute
		// map.
		HttpServletRequest request = page(HttpServletRequest.class, params, html, login);
		HttpServletResponse response = page(HttpServletResponse.class, params, html, login);
		// reportFromJSP leaves the reportresult and reportcache attributes on the request, and the
		// tag and the output page below read them.
		ReportCacheItem item = svc.getReporter().reportFromJSP(request, WimnetWebHelper.getRequest(request),
				svc.newProgressMeter(null, login.getUser()));
		// The cast holds because page makes the request proxy a Servlet too. The context writes
		// through the response's getWriter into html.
		PageContext pc = new JspFactoryImpl().getPageContext((Servlet) request, request, response, null, true, 8192, true);
		LookAndFeelTag tag = new LookAndFeelTag();
		tag.setPageContext(pc);
		tag.setDisplaytype("reportresultblock");
		tag.setParam(request.getAttribute("reportresult"));
		tag.doStartTag();
		// its output page (traffic/report/output.jsp): the result of the reportcache attribute
		// through the report table factory, then its download links
		ReportCacheItem reportcache = (ReportCacheItem) request.getAttribute("reportcache");
		HTMLRenderer.render(pc.getOut(), StandardReportTableFactory.generateHTMLTable(reportcache,
				StandardReportTableFactory.createOptions(request)));
		StandardReportTableFactory.printDownloadLink(reportcache, login.getUser(), request);
		WimnetWebHelper.getScreenController(request).getDownloadLinks().print(pc.getOut());
		// Without this flush the page context's buffer would keep the output out of html.
		pc.getOut().flush();
		// the hourly volume of the station, and the inputs it ran with
		assertTrue(item.exists());
		assertEquals(100, ((HistogramReportResult) request.getAttribute("reportresult")).getHistogram().getCategoryAt(8).getNumber());
		// The zero-based _monthfrom of 2 is shown as 03.
		assertTrue(html.toString().contains("From Date</td>\n<td>2020/03/02</td>"), html.toString());
		assertTrue(html.toString().contains("To Date</td>\n<td>2020/03/04</td>"), html.toString());
		assertTrue(html.toString().contains("8:00 am</td>\n<td style=\"white-space:nowrap; text-align:right; \">100</td>"), html.toString());
		// The & of the link is written escaped as &amp;.
		assertTrue(html.toString().contains("exportexec.jsp?source=cache&amp;_key=" + item.getKey()), html.toString());

		// operation.jsp?actionid=delete_cache_report&_key=..., the action as the service registers it
		params.put("actionid", "delete_cache_report");
		// The request proxy reads this same map, so these puts change the parameters of the
		// request already made.
		params.put("_key", item.getKey().toString());
		WIMNetAction.ActionCompletion done = svc.processAction(WimnetWebHelper.getRequest(request, response, pc.getOut()));
		// the report is gone, and with no screen named the page shows that the action succeeded
		assertFalse(item.exists());
		assertNull(done.nextScreenID);
		assertFalse(done.hasResultMessageID());

		// an action that no one registered goes to the service's exception handler
		params.put("actionid", "nosuchaction");
		// The request still holds the report's key, but the action name is now one no one
		// registered.
		assertThrows(Exception.class, () -> svc.processAction(WimnetWebHelper.getRequest(request)));
	}

	/**
	 * The activity log (traffic/report_annotations_out.jsp) as its input screen posts it: what each
	 * user did through operation.jsp is in the user log, shown for one user with the count of each
	 * category, which links to that user's events of the category.
	 */
	@Test
	void theActivityLogShowsWhatAUserDidByCategory(@TempDir File dir) throws Exception
	{
		StandardPsLogFilesImpl logs = new StandardPsLogFilesImpl();
		PageService svc = new PageService(dir)
		{
			// Field initializers run after PageService's constructor, so ArchiveManager receives a
			// service that is already built.
			private final ArchiveManager archives = new ArchiveManager(this);
			private final PsFactory ps = new PsFactory()
			{
				@Override
				public PsLogFiles getPsLogFiles()
				{
					return logs;
				}
			};

			@Override
			public ArchiveManager getArchiveManager()
			{
				return archives;
			}

			@Override
			public PsFactory getPs()
			{
				return ps;
			}
		};
		// The logs are initialized with the finished service, whose PsFactory hands them out.
		logs.init(svc);
		_DeleteArchive delete = new _DeleteArchive();
		delete.setActionId("deletearchive");
		svc.getApplication().getServices().getWebFlowService().putAction("deletearchive", delete);
		StringWriter html = new StringWriter();
		// Both users delete an entry, but only clerk's may appear in clerk's table.
		for (String name : new String[] { "clerk", "tester" })
			svc.processAction(WimnetWebHelper.getRequest(page(HttpServletRequest.class, Map.of("actionid", "deletearchive",
					"_archiveentry", "A-" + name), html, new BiasSession(new User(name), svc.getApplication()))));

		// ip.jsp?actionid=report_annotations_out&_requesttype=2&_username=clerk and dates: the report, then the page
		HttpServletRequest request = page(HttpServletRequest.class, Map.of("actionid", "report_annotations_out", "_requesttype", "2",
				"_yearfrom", "2000", "_yearto", "3000", "_username", "clerk"), html, new BiasSession(new User("clerk"), svc.getApplication()));
		// The request spans the years 2000 to 3000, which covers the time of any run.
		BIASServletRequestWrapper req = WimnetWebHelper.getRequest(request);
		svc.getReporter().reportFromJSP(request, req, svc.newProgressMeter(null, req.getUser()));
		UserActivityLogTable log = new UserActivityLogTable(req.getUser());
		// The summary table is built from what the one-user table returns.
		log.printSummaryTable(html, "clerk", log.printActivityTableOneUser(html, "clerk", null, null,
				req.getLocationContext().getFromTime(), req.getLocationContext().getToTime()));
		assertTrue(html.toString().contains("<th colspan=\"2\">Date</th>\n<th>User Name</th>"), html.toString());
		assertTrue(html.toString().contains("<td>clerk</td>\n<td>deletearchive</td>\n<td></td>\n<td>A-clerk</td>"), html.toString());
		assertFalse(html.toString().contains("A-tester"), html.toString());
		assertTrue(html.toString().contains("?actionid=report_annotations_out&amp;_username=clerk&amp;_key=deletearchive\">1</a>"),
				html.toString());
	}

	/**
	 * operation.jsp?actionid=update_userprofile, as the admin edits another user: the user's
	 * e-mail, names and phone are stored with its preferences. Where a caller stores the
	 * attributes of another user's id (a new account), that user's details stay as they were.
	 */
	@Test
	void aProfileEditKeepsTheUsersDetails(@TempDir File dir) throws Exception
	{
		PageService svc = new PageService(dir);
		// no setting security.supports.userediting: the realm's element manager says users can be edited
		svc.getConfiguration().items = new Properties();
		_UpdateUserProfile update = new _UpdateUserProfile();
		update.setActionId("update_userprofile");
		svc.getApplication().getServices().getWebFlowService().putAction("update_userprofile", update);
		ElementManager em = svc.getApplication().getRealm().getElementManager();
		User admin = em.getAdminUser();
		User alice = new User("alice");
		// alice starts with another e-mail, which the edit must replace.
		alice.setEmail("bob@example.org");
		int id = em.addUser(admin, alice, "pw", 1L);

		svc.processAction(WimnetWebHelper.getRequest(page(HttpServletRequest.class, Map.of("actionid", "update_userprofile",
				"_username", "alice", "email", "alice@example.org", "firstname", "Alice", "lastname", "Ng", "phone", "555-0101",
				"units", "metric"), new StringWriter(), new BiasSession(admin, svc.getApplication()))));
		User read = em.getUser("alice");
		// The attributes checked below are read into the user first.
		em.getUserAttributes(read);
		assertEquals("alice@example.org Alice Ng 555-0101 metric", read.getEmail() + " " + read.getFirstname() + " "
				+ read.getLastname() + " " + read.getPhone() + " " + read.getProfile().get("units"));

		// the admin (another id, with details of its own) stores the attributes of alice's id
		admin.setEmail("admin@example.org");
		admin.setFirstLastName("Ad", "Min");
		read.getProfile().put("units", "usa");
		// The caller's id differs from alice's. Only units changes, while the e-mail, names and
		// phone must stay alice's.
		em.updateUserAttributes(admin, id, read.getProfile());
		read = em.getUser("alice");
		em.getUserAttributes(read);
		assertEquals("alice@example.org Alice Ng 555-0101 usa", read.getEmail() + " " + read.getFirstname() + " "
				+ read.getLastname() + " " + read.getPhone() + " " + read.getProfile().get("units"));
	}

	/** exportexec.jsp?source=css: a text download reaches the page's writer whole. */
	@Test
	void aTextDownloadReachesThePageWhole(@TempDir File dir) throws Exception
	{
		PageService svc = new PageService(dir);
		// The css download reads the stylesheet of the guest menu folder.
		File css = new File(svc.getConfiguration().getMenuFolder("guest"), "stylesheet.css");
		css.getParentFile().mkdirs();
		Files.writeString(css.toPath(), "td { color: black; }\n");
		Map<String, String> params = Map.of("source", "css");
		StringWriter html = new StringWriter();
		BiasSession login = new BiasSession(new User("tester"), svc.getApplication());
		DownloadManager.download(page(HttpServletRequest.class, params, html, login),
				page(HttpServletResponse.class, params, html, login), new PrintWriter(html));
		assertEquals("td { color: black; }\n", html.toString());
	}

	/**
	 * The request of a page with these parameters (type HttpServletRequest), which is also its
	 * session (holding the login), its servlet and the servlet's context; else (type
	 * HttpServletResponse) its response, writing into html.
	 */
	public static <T> T page(Class<T> type, Map<String, String> params, StringWriter html, BiasSession login)
	{
		// One map holds both the request's and the session's attributes, since they are one
		// object. The login sits under BiasSession.KEY.
		Map<String, Object> attributes = new HashMap<String, Object>(Map.of(BiasSession.KEY, login));
		PrintWriter out = new PrintWriter(html);
		// A response proxy implements nothing else, so it cannot serve as session, servlet or
		// context.
		Class<?>[] types = type == HttpServletResponse.class ? new Class<?>[] { type }
				: new Class<?>[] { type, HttpSession.class, Servlet.class, ServletConfig.class, ServletContext.class };
		return type.cast(Proxy.newProxyInstance(PagesTest.class.getClassLoader(), types, (self, m, args) -> switch (m.getName())
		{
			// A parameter missing from params reads as null.
			case "getParameter" -> params.get(args[0]);
			// Each value becomes a one-element array, the shape a single-valued parameter has in a
			// servlet container.
			case "getParameterMap" -> {
				Map<String, String[]> result = new HashMap<String, String[]>();
				params.forEach((k, v) -> result.put(k, new String[] { v }));
				yield result;
			}
			case "getAttribute" -> attributes.get(args[0]);
			// The value put returns is ignored for setAttribute, which returns void.
			case "setAttribute" -> attributes.put((String) args[0], args[1]);
			case "removeAttribute" -> attributes.remove(args[0]);
			// The session, config and context are the proxy itself, so their attributes are the
			// request's.
			case "getSession", "getServletConfig", "getServletContext" -> self;
			case "getWriter" -> out;
			// Methods returning boolean answer false. For any other primitive return type the null
			// would make the call throw NullPointerException, so only object-returning methods may
			// fall through to here.
			default -> m.getReturnType() == boolean.class ? false : null;
		}));
	}

	/**
	 * The service as the pages reach it, behind the licence: the report service with the
	 * framework's application (whose web flow holds the screens' actions), the screens of the
	 * Reporter's reports, the security broker and the program's customizations without any set.
	 */
	static class PageService extends ReportTestService
	{
		private final Application app;
		private final TSScreenManager screens;
		private final CompatibilityModeOptions compatibility;
		private final TrafficServerSecurityBroker broker;
		private final Configuration conf;
		private final ApplicationCustomizationFactory customizations = new ApplicationCustomizationFactory();

		PageService(File dir) throws Exception
		{
			super(dir);
			// unlicensed: no product licence, so no module and no organisation id
			final TrafficServerLicense license = new TrafficServerLicense(this, null)
			{
				@Override
				public String getCompanyId()
				{
					return null;
				}
			};
			conf = new Configuration()
			{
				// The limits come from program options built on the unlicensed licence.
				private final Configuration_ProgramOptions options = new Configuration_ProgramOptions(this, license, null, null, 0);

				@Override
				public int getMaxYearsOfActualData()
				{
					return options.getMaxYearsOfActualData();
				}

				@Override
				public int getMaxExportDays()
				{
					return options.getMaxExportDays();
				}

				@Override
				public String getVariableDataDir()
				{
					// Data files go under the test's temporary directory.
					return dir.getAbsolutePath();
				}
			};
			File fw = new File(dir, "framework");
			fw.mkdirs();
			// The framework runs in its own subdirectory of the temporary one.
			app = TestFramework.start(fw);
			screens = new TSScreenManager(getReporter(), null);
			// These options read the framework's configuration, so they are made after
			// TestFramework.start.
			compatibility = new CompatibilityModeOptions(BIAS.getConfiguration(), SpatialType.valueOf("normal"), license);
			broker = new TrafficServerSecurityBroker(this);
			_DeleteCacheReport delete = new _DeleteCacheReport();
			delete.setActionId("delete_cache_report");
			// Registered here so that the operation.jsp call in
			// aReportScreenShowsItsReportAndAnActionDeletesIt finds the action.
			app.getServices().getWebFlowService().putAction("delete_cache_report", delete);
		}

		@Override
		public Application getApplication()
		{
			return app;
		}

		@Override
		public Configuration getConfiguration()
		{
			return conf;
		}

		@Override
		public TSScreenManager getScreens()
		{
			return screens;
		}

		@Override
		public CompatibilityModeOptions getCompatibility()
		{
			return compatibility;
		}

		@Override
		public TrafficServerSecurityBroker getSecurityBroker()
		{
			return broker;
		}

		@Override
		public ApplicationCustomizationFactory getApplicationCustomizationFactory()
		{
			return customizations;
		}

		@Override
		public WimnetProgressMeter newProgressMeter(Object owner, User user)
		{
			// Every owner and user gets a dummy meter.
			return WimnetProgressMeter.createDummy(user);
		}
	}
}
