/*
 * startWithANetwork builds everything once for the class: a framework user, two helper server
 * processes, a bias.ini, and a NetworkService registered with WimnetWebHelper. It then stores
 * three points, two segments and one route through TrafficServer's PsOpenGeoFactory, and the
 * static ids arrays carry their keys to every test. Requests and responses are
 * java.lang.reflect.Proxy objects whose handlers answer only the methods the servlets call; any
 * other method returns null. The tests share one stored network, so a test that adds rows removes
 * them again or rewrites them with the values they already had. dropNetwork stops the processes
 * and drops the same tables that are dropped before the run.
 */
package com.wellalin.trafficserver;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ixnovia.apputils.jdbc.DataSourceManager;
import com.wellalin.traffic.CompatibilityModeOptions;
import com.wellalin.traffic.Configuration;
import com.wellalin.traffic.SpatialType;
import com.wellalin.traffic.TrafficServerLicense;
import com.wellalin.traffic.TrafficServerSecurityBroker;
import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.WimnetServiceImpl;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.report.Reporter;

import bias.app.Application;
import bias.app.BIAS;
import bias.app.BIASConfiguration;
import bias.app.TestFramework;
import bias.security.ElementManager;
import bias.security.User;
import container.solvedex.SOLVEDEXRealm;
import jakarta.servlet.FilterChain;
import jakarta.servlet.RequestDispatcher;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;
import solvedex.opengeodb.OpenGeoNetworkID;
import solvedex.opengeodb.PsOpenGeoFactory;
import solvedex.opengeodb.psimpl.PsStatisticsDBImpl;
import solvedex.opengeodb.statistics.OpenGeoDBStatistic;
import solvedex.opengeodb.statistics.OpenGeoDBStatisticList;
import solvedex.opengeodb.statistics.TypeOfStatisticEnum;
import solvedex.traffic.formats.ChannelDirEnum;
import solvedex.traffic.formats.LatLongCoordinate;
import solvedex.traffic.network.GCNetworkPoint;
import solvedex.traffic.network.GCNetworkRoute;
import solvedex.traffic.network.GCNetworkSegment;
import solvedex.traffic.network.GCNetworkSegmentList;

/**
 * Serves a small road network from the PostgreSQL (PostGIS) test database: the traffic server
 * creates its network tables itself on first start, a network of three points, two segments and a
 * route is stored through its stores, and the road network servlet answers GCF URIs with GeoJSON.
 * OpenStreetMap relations come from the stand-in API server of stubs/osm-api on this machine.
 * The network builder's screens are reached through the stand-in of the container's SOLVEDEX realm,
 * which signs in with the stand-in sign-in service of stubs/solvedex-auth, as a framework user of
 * the same email.
 */
class RoadNetworkServletTest {

	/**
	 * exec connects here directly, and bias.ini names the same URL as the geoserversync database,
	 * so the test's SQL and the server reach one database.
	 */
	static final String URL = "jdbc:postgresql://127.0.0.1:5432/test";
	/**
	 * The service reports this value as its networkbuilder.networkid setting.
	 */
	static final String NETWORK_ID = "1571050969383_zz_au";
	/**
	 * These tables are dropped before and after the run, so the server must create them on its
	 * first start. A table the server creates but that is missing from this list would survive
	 * from one run to the next.
	 */
	static final String[] TABLES = { "zz_au_points", "zz_au_stations", "zz_au_segments", "zz_au_routes", "zz_au_routesequence",
			"zz_au_propertyaddresses", "au_routegroups", "au_routesingroup", "au_regions", "zz_au_statistics", "zz_au_recordattributes" };

	@TempDir
	static Path dir;

	static TrafficServer ts;
	static OpenGeoNetworkID networkID;
	/**
	 * The keys returned by the stores, filled in by startWithANetwork; the tests read indexes 0 to
	 * 2 and 0 to 1.
	 */
	static long[] points = new long[3];
	static long[] segments = new long[2];
	static long routeID;
	/**
	 * Every process started by startStub is kept here so dropNetwork can destroy it.
	 */
	static final List<Process> stubs = new ArrayList<>();

	/**
	 * the settings the traffic server reads, and the framework, security broker and report cache of
	 * its sign-in; the rest of the service is not started
	 */
	static class NetworkService extends WimnetServiceImpl {
		/**
		 * getProperty answers only from this map, so any key that was never put returns null.
		 */
		final Map<String, String> settings = new HashMap<>();
		/**
		 * These fields are assigned after construction in startWithANetwork; until then their
		 * getters return null.
		 */
		Application app;
		CompatibilityModeOptions compatibility;
		TrafficServerSecurityBroker broker;
		Reporter reporter;
		final Configuration conf = new Configuration() {
			@Override
			public String getProperty(String name) {
				return settings.get(name);
			}

			@Override
			public String getGCServiceID() {
				return "ts";
			}

			@Override
			public String getVariableDataDir() {
				// The path ends in a separator, so a file name can be appended to it directly.
				return dir.toFile().getAbsolutePath() + File.separator;
			}

			@Override
			public String getTempDir() {
				return dir.toFile().getAbsolutePath() + File.separator;
			}
		};

		@Override
		public Configuration getConfiguration() {
			return conf;
		}

		@Override
		public WimnetProgressMeter newProgressMeter(Object sender, User user) {
			return WimnetProgressMeter.createDummy(user);
		}

		@Override
		public Application getApplication() {
			return app;
		}

		@Override
		public CompatibilityModeOptions getCompatibility() {
			return compatibility;
		}

		@Override
		public TrafficServerSecurityBroker getSecurityBroker() {
			return broker;
		}

		@Override
		public Reporter getReporter() {
			return reporter;
		}
	}

	/** runs a stand-in server of stubs/ on a free port of this machine, answering its URL */
	static String startStub(String source, String data) throws Exception {
		// The helper's .java file is run with the same JDK as the tests, with "0" and the data
		// path as its arguments. Its error output is merged into the stream read below, so a
		// startup failure appears as the assertion message.
		Process stub = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", source, "0", data).redirectErrorStream(true).start();
		stubs.add(stub);
		// This blocks until the process prints its first line, and gives null if the process exits
		// without printing anything.
		String ready = new BufferedReader(new InputStreamReader(stub.getInputStream())).readLine();
		assertTrue(ready != null && ready.startsWith("listening on "), ready);
		return ready.substring("listening on ".length());
	}

	static void exec(String sql) throws Exception {
		// A new connection is opened for each statement and closed again by try-with-resources.
		try (Connection c = DriverManager.getConnection(URL, "postgres", ""); Statement st = c.createStatement()) {
			st.execute(sql);
		}
	}

	static void dropTables() throws Exception {
		for (String t : TABLES) {
			exec("DROP TABLE IF EXISTS " + t);
		}
		// The sequence is dropped along with the tables so that it too starts fresh.
		exec("DROP SEQUENCE IF EXISTS sites_key");
	}

	@BeforeAll
	static void startWithANetwork() throws Exception {
		// PostGIS has to exist before the server creates its geometry tables; IF NOT EXISTS lets
		// the statement run again on later runs.
		exec("CREATE EXTENSION IF NOT EXISTS postgis");
		// Leftovers from an earlier run that did not finish are cleared here, so the server takes
		// the path that creates the tables itself.
		dropTables();
		// the framework user of the SOLVEDEX account jane@example.org
		Application app = TestFramework.start(Files.createDirectories(dir.resolve("framework")).toFile());
		// The admin user adds the user and it is activated. Its email is the key of the accounts
		// file, so a sign-in with that email maps to this framework user.
		ElementManager em = app.getRealm().getElementManager();
		User jane = new User("jane");
		jane.setEmail("jane@example.org");
		em.addUser(em.getAdminUser(), jane, null, 1L);
		em.setActive(jane, true);
		// Each account is stored as three properties keyed by its email: password, userid and
		// orgid.
		Path accounts = Files.writeString(dir.resolve("accounts.properties"), "jane@example.org.password = pw\njane@example.org.userid = 1001\njane@example.org.orgid = 77\n");
		String signin = startStub("stubs/solvedex-auth/SolvedexAuthStub.java", accounts.toString());
		// The OSM helper serves this test resource, which holds relation 100 and not relation 101.
		File osm = new File(RoadNetworkServletTest.class.getResource("relation100.osm").toURI());
		String osmApi = startStub("stubs/osm-api/OsmApiStub.java", osm.getAbsolutePath());
		File ini = dir.resolve("bias.ini").toFile();
		// the network builder's domain as the program ships it
		String domain = Files.readAllLines(Path.of("src/main/webapp/WEB-INF/agency.properties")).stream()
				.filter(line -> line.startsWith("solvedex.domain")).findFirst().orElse("");
		Files.writeString(ini.toPath(), domain + "\n" + "osm.api.url = " + osmApi + "\n" + "solvedex.auth.url = " + signin + "\n"
				+ "database.name.geoserversync = " + URL + "\n"
				+ "database.geoserversync.driver = org.postgresql.Driver\n"
				+ "database.geoserversync.username = postgres\n");
		// BIAS must be initialised before CompatibilityModeOptions is built, because that
		// constructor reads BIAS.getConfiguration().
		BIAS.init(new BIASConfiguration(ini));
		NetworkService service = new NetworkService();
		service.settings.put("networkbuilder.networkid", NETWORK_ID);
		service.app = app;
		service.compatibility = new CompatibilityModeOptions(BIAS.getConfiguration(), SpatialType.valueOf("normal"), new TrafficServerLicense(service, null));
		service.broker = new TrafficServerSecurityBroker(service);
		service.reporter = new Reporter(dir.resolve("cache").toString());
		// The service is registered before TrafficServer.instance() is first called below.
		WimnetWebHelper.setWimnetService(service);

		ts = TrafficServer.instance();
		networkID = ts.getOpenGeoNetworkID();
		PsOpenGeoFactory ps = ts.getPsOpenGeo();
		// three points along a street running east, about 880 m apart
		double[] lngs = { 144.900, 144.910, 144.920 };
		GCNetworkPoint[] p = new GCNetworkPoint[3];
		for (int i = 0; i < 3; i++) {
			p[i] = new GCNetworkPoint();
			p[i].getCoordinate().setLatLng(-37.80, lngs[i]);
			// The same point objects are reused as the segment ends below, and the stored keys are
			// kept for the assertions.
			points[i] = ps.getPsPoints().addPoint(networkID, null, 1L, p[i]);
		}
		GCNetworkRoute route = new GCNetworkRoute();
		for (int i = 0; i < 2; i++) {
			// Segment i runs from p[i] to p[i + 1], so segments[1] covers 144.910 to 144.920, and
			// p[1] is shared by both segments.
			GCNetworkSegment s = new GCNetworkSegment(0L, p[i], p[i + 1]);
			s.attributes.pathname = "Main St";
			segments[i] = ps.getPsSegments().addSegment(networkID, 1L, s);
			route.add(s);
		}
		// "M1" is the name that the stats test looks up and that the route info update must keep.
		route.sourceID = "M1";
		route.setDirection(ChannelDirEnum.e);
		routeID = ps.getPsRoutes().addRoute(networkID, null, 1L, route);
	}

	@AfterAll
	static void dropNetwork() throws Exception {
		// The helper processes are stopped first; then the geoserversync source named in bias.ini
		// is removed and the tables are dropped.
		stubs.forEach(Process::destroy);
		DataSourceManager.removeJdbc("geoserversync");
		dropTables();
	}

	/** a GET of the path below the servlet, answered into a string */
	static String get(String pathInfo, Map<String, String> params) throws Exception {
		// A proxy handler that returns null for a method with a primitive return type throws
		// NullPointerException, so the servlet may call only methods that return objects or
		// nothing.
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(RoadNetworkServletTest.class.getClassLoader(), new Class<?>[] { HttpServletRequest.class },
				(proxy, method, args) -> switch (method.getName()) {
					case "getPathInfo" -> pathInfo;
					case "getParameter" -> params.get((String) args[0]);
					default -> null;
				});
		StringWriter body = new StringWriter();
		PrintWriter writer = new PrintWriter(body);
		// A one-element array lets the lambda store the content type.
		String[] contentType = new String[1];
		HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(RoadNetworkServletTest.class.getClassLoader(), new Class<?>[] { HttpServletResponse.class },
				(proxy, method, args) -> switch (method.getName()) {
					case "getWriter" -> writer;
					case "setContentType" -> contentType[0] = (String) args[0];
					default -> null;
				});
		new RoadNetworkServlet().doGet(request, response);
		writer.flush();
		// The content type comes first, then a newline; a content type that was never set prints
		// as "null".
		return contentType[0] + "\n" + body;
	}

	/**
	 * A GET of the screen flow through the SOLVEDEX realm, with these Basic credentials (or none):
	 * its status, then its page (a header that is set, the pages it includes, what it writes). The
	 * request is also its session and its request dispatcher.
	 */
	static String screen(String credentials, String pathInfo) throws Exception {
		Map<String, Object> attributes = new HashMap<>();
		StringWriter body = new StringWriter();
		PrintWriter writer = new PrintWriter(body);
		// The status stays 200 unless setStatus or sendError is called.
		int[] status = { 200 };
		// A single proxy acts as the request, its session and its request dispatcher, so request
		// and session attributes share one map.
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(RoadNetworkServletTest.class.getClassLoader(),
				new Class<?>[] { HttpServletRequest.class, HttpSession.class, RequestDispatcher.class }, (proxy, method, args) -> switch (method.getName()) {
					// The header is "Basic " followed by the Base64 of "email:password" in UTF-8;
					// null credentials give no header at all.
					case "getHeader" -> "Authorization".equals(args[0]) && credentials != null
							? "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)) : null;
					case "getPathInfo" -> pathInfo;
					case "getParameterMap" -> Map.of();
					case "getAttribute" -> attributes.get(args[0]);
					case "setAttribute" -> attributes.put((String) args[0], args[1]);
					case "getSession" -> proxy;
					// Each dispatcher lookup writes "include <path>" into the body, so the page
					// records its includes in the order they are made.
					case "getRequestDispatcher" -> {
						writer.println("include " + args[0]);
						yield proxy;
					}
					default -> null;
				});
		HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(RoadNetworkServletTest.class.getClassLoader(), new Class<?>[] { HttpServletResponse.class },
				(proxy, method, args) -> switch (method.getName()) {
					case "getWriter" -> writer;
					// Both setStatus and sendError take the status as their first argument.
					case "setStatus", "sendError" -> status[0] = (Integer) args[0];
					// Headers are written into the body as "Name: value" lines, so comparing the
					// page also checks them.
					case "setHeader" -> {
						writer.println(args[0] + ": " + args[1]);
						yield null;
					}
					default -> null;
				});
		// ScreenFlowServlet runs only if the realm passes the request along its filter chain.
		FilterChain servlet = (req, res) -> new ScreenFlowServlet().doGet((HttpServletRequest) req, (HttpServletResponse) res);
		new SOLVEDEXRealm().doFilter(request, response, servlet);
		writer.flush();
		return status[0] + "\n" + body;
	}

	@Test
	void theScreenOfAStoredSegmentIsShownToTheUserThatTheSOLVEDEXRealmSignsIn() throws Exception {
		// The password is the one in the accounts file.
		String page = screen("jane@example.org:pw", "/map/segment/" + segments[1]);
		assertTrue(page.startsWith("200\n<!-- SCREENDATA\n{\"title\": \"Segment\""), page);
		assertTrue(page.contains("\"editor\": {\"label\": \"Edit\", \"page\": \"segment.jsp?id=" + segments[1] + "\""), page);
		assertTrue(page.endsWith(" -->\ninclude /10/secure/menus/segment.jsp\n"), page);
		// without credentials, or when the sign-in service refuses them, the realm asks for them
		String challenge = "401\nWWW-Authenticate: Basic realm=\"SOLVEDEX\", charset=\"UTF-8\"\n";
		assertEquals(challenge, screen(null, "/map/segment/" + segments[1]));
		assertEquals(challenge, screen("jane@example.org:wrong", "/map/segment/" + segments[1]));
	}

	@Test
	void theNearestSegmentAndTheRouteAreFound() throws Exception {
		PsOpenGeoFactory ps = ts.getPsOpenGeo();
		// 30 m north of the second segment's middle
		LatLongCoordinate near = new LatLongCoordinate();
		// 0.0003 degrees of latitude north of −37.80 is about 0.0003 × 111 km ≈ 33 m, and 144.915
		// is halfway between 144.910 and 144.920.
		near.setLatLng(-37.7997, 144.915);
		// the store hands the radius on as metres / 1000 in the geometry's degrees: 1 gives 0.001 degrees, about 100 m
		GCNetworkSegmentList found = ps.getPsSegments().getSegmentsNear(networkID, near, 1);
		// segments[0] ends at 144.910, which is 0.005 degrees (about 440 m) from the query point,
		// well outside the 0.001-degree radius.
		assertEquals(1, found.size());
		assertEquals(segments[1], found.get(0).getAsLong());

		// With true, the route comes back with its segments, which are read below.
		GCNetworkRoute route = ps.getPsRoutes().getRoute(networkID, routeID, true);
		assertEquals(2, route.getNumberOfSegments());
		assertEquals(segments[0], route.segments().get(0).getAsLong());
		// The destination is the far end of the last segment, p[2].
		assertEquals(points[2], route.getDestination().getAsLong());
		assertEquals(ChannelDirEnum.e, route.getDirection());
		// This is one route because the test that adds route M2 removes that route's segments
		// again in its finally block.
		List<?> routesOfSegment = ps.getPsRoutes().getRoutesFromSegment(networkID, segments[1], false);
		assertEquals(1, routesOfSegment.size());
	}

	@Test
	void theStatsOfARouteNamedByItsNameHoldItsSegments() throws Exception {
		NetworkObjectStats stats = new NetworkObjectStats();
		// The route is named by its sourceID instead of its key; the stats receive the key as
		// refID and one entry per segment.
		ts.getAsGeoJSON("route").setNetworkObjectStats(networkID, "M1", stats);
		assertEquals(routeID, stats.refID);
		assertEquals(2, stats.pointSegments.size());
	}

	@Test
	void aRouteInfoUpdateWithoutANameKeepsTheRouteName() throws Exception {
		GCNetworkRoute before = ts.getPsOpenGeo().getPsRoutes().getRoute(networkID, routeID, false);
		// the route's own direction and cardinality, and an empty name
		Map<String, String> params = Map.of("name", "", "dir", before.getDirection().name(), "card", Boolean.toString(before.getCardinality()));
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(RoadNetworkServletTest.class.getClassLoader(), new Class<?>[] { HttpServletRequest.class },
				(proxy, method, args) -> "getParameter".equals(method.getName()) ? params.get((String) args[0]) : null);
		StringWriter out = new StringWriter();
		// The arguments are the route key as text, the request, the server, null, and the writer
		// that receives the JSON answer.
		TrafficServerEditActionEnum.updaterouteinfo.exec(Long.toString(routeID), request, ts, null, new PrintWriter(out));
		assertEquals("{\"text\": \"Updated route\", \"value\": " + routeID + "}", out.toString());
		assertEquals("M1", ts.getPsOpenGeo().getPsRoutes().getRoute(networkID, routeID, false).sourceID);
	}

	@Test
	void segmentsAddedToARouteFollowTheSegmentsItHolds() throws Exception {
		PsOpenGeoFactory ps = ts.getPsOpenGeo();
		GCNetworkSegmentList both = ps.getPsRoutes().getRoute(networkID, routeID, true).segments();
		GCNetworkRoute route = new GCNetworkRoute();
		route.add(both.get(0));
		route.sourceID = "M2";
		route.setDirection(ChannelDirEnum.e);
		// M2 starts with only M1's first segment.
		long route2 = ps.getPsRoutes().addRoute(networkID, null, 1L, route);
		try {
			// The added segment is appended after the one already held, so it lands at list index
			// 1 with sequenceID 2.
			ps.getPsRoutes().getPsRouteSegments().addSegments(networkID, route2, List.of(both.get(1)));
			List<GCNetworkSegment> stored = ps.getPsRoutes().getPsRouteSegments().getSegments(networkID, route2);
			assertEquals(segments[1], stored.get(1).getAsLong());
			assertEquals(2, stored.get(1).sequenceID);
		} finally {
			// Removing M2's segments keeps segments[1] in only one route for the other tests.
			ps.getPsRoutes().getPsRouteSegments().removeSegments(networkID, route2);
		}
	}

	@Test
	void aStatisticIsFoundByItsNameInLowerCaseWithItsHourAndTCUnset() throws Exception {
		PsOpenGeoFactory ps = ts.getPsOpenGeo();
		((PsStatisticsDBImpl) ps.getPsStatistics()).lazyCreate(networkID);
		OpenGeoDBStatistic.OpenGeoDBStatisticIndexing index = new OpenGeoDBStatistic.OpenGeoDBStatisticIndexing();
		index.referenceid = segments[0];
		index.year = 2020;
		index.stat = "adt";
		index.stattype = TypeOfStatisticEnum.avg;
		// The index sets no hour and no TC, and the lookup below expects −1 for both.
		ps.getPsStatistics().addAnnualValue(networkID, index, 5400);

		// The name is passed in lower case, the same as it was stored.
		OpenGeoDBStatisticList found = ps.getPsStatistics().getForYear(networkID, segments[0], 2020, new String[] { "adt" });
		assertEquals(1, found.size());
		assertEquals(-1, found.get(0).index.hour);
		assertEquals(-1, found.get(0).index.TC);
	}

	@Test
	void theServletAnswersAGCFUriWithTheSegmentsOfTheRouteAsGeoJSON() throws Exception {
		String answer = get("/index/route/" + routeID + "/segment", Map.of());
		assertTrue(answer.startsWith("application/json"), answer);
		int first = answer.indexOf("\"id\":\"" + segments[0] + "\"");
		int second = answer.indexOf("\"id\":\"" + segments[1] + "\"");
		// The body starts after the content type line, so a match cannot fall at index 0; the
		// check requires segments[0] before segments[1].
		assertTrue(first > 0 && second > first, answer);
		// GeoJSON orders each coordinate as longitude then latitude, and the doubles print without
		// trailing zeros.
		assertTrue(answer.contains("\"coordinates\":[[144.9,-37.8],[144.91,-37.8]]"), answer);
		assertTrue(answer.contains("\"description\":\"M1 [+]\""), answer);
		// a JSONP callback wraps the same answer
		assertTrue(get("/index/segment/" + segments[1], Map.of("cb", "show")).contains("show({\"type\":\"FeatureCollection\""));
	}

	@Test
	void theNetworkDownloadsAsOpenStreetMapWays() throws Exception {
		String answer = get("/download/networkosm", Map.of());
		// the middle point is one node, shared by the ways of both segments
		assertTrue(answer.contains("<node id=\"" + points[1] + "\" lat=\"-37.8\" lon=\"144.91\"/>"), answer);
		// The first and last matches of the node fall at the same position, so the shared middle
		// point is written only once.
		assertEquals(answer.indexOf("<node id=\"" + points[1] + "\""), answer.lastIndexOf("<node id=\"" + points[1] + "\""), answer);
		int way = answer.indexOf("<way id=\"" + segments[1] + "\">");
		// Every way is written after all the nodes.
		assertTrue(way > answer.lastIndexOf("<node "), answer);
		// startsWith with an offset checks the two lines that follow the way's opening tag: its
		// node references, in segment order.
		assertTrue(answer.startsWith("<nd ref=\"" + points[1] + "\"/>\n<nd ref=\"" + points[2] + "\"/>", answer.indexOf('\n', way) + 1), answer);
		// The path name comes out in upper case.
		assertTrue(answer.contains("<tag k=\"name\" v=\"MAIN ST\"/>"), answer);
	}

	@Test
	void anOpenStreetMapRelationIsAnsweredAsARouteOfSegments() throws Exception {
		String answer = get("/osm/relation/100", Map.of());
		// the relation's two ways, in member order, as the segments of the positive direction
		assertTrue(answer.contains("\"coordinates\":[[144.9,-37.8],[144.9125,-37.8]]"), answer);
		// The first segment's sequence number appears before the second way's end coordinate.
		assertTrue(answer.indexOf("\"seq\":1") < answer.indexOf("[144.925,-37.8]"), answer);
		assertTrue(answer.contains("\"pathname\":\"Main St\""), answer);
		// the relation the server does not have gives an empty collection
		String none = get("/osm/relation/101", Map.of());
		assertTrue(none.contains("{\"type\":\"FeatureCollection\",\"features\":["), none);
		assertFalse(none.contains("LineString"), none);
	}
}
