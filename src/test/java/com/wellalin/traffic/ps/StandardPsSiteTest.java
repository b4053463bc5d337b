package com.wellalin.traffic.ps;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ixnovia.apputils.jdbc.DataSourceManager;
import com.wellalin.traffic.CompatibilityModeOptions;
import com.wellalin.traffic.Configuration;
import com.wellalin.traffic.PagesTest;
import com.wellalin.traffic.SpatialType;
import com.wellalin.traffic.TrafficServerLicense;
import com.wellalin.traffic.UnitFormatter;
import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.WimnetServiceImpl;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic._migration.Migration;
import com.wellalin.traffic.actions.StationPropertyCodeEditor;
import com.wellalin.traffic.actions._CloneSiteSegment;
import com.wellalin.traffic.actions._NewSite;
import com.wellalin.traffic.actions.pau.ConsoleFixture;
import com.wellalin.traffic.common.Compass;
import com.wellalin.traffic.common.LoggingPosition;
import com.wellalin.traffic.common.StationList;
import com.wellalin.traffic.common.TrafficMonitoringStation;

import bias.app.BIAS;
import bias.app.BIASConfiguration;
import bias.jsp.BiasSession;
import bias.security.User;

import jakarta.servlet.http.HttpServletRequest;

/**
 * Keeps a monitoring station in the station store over the PostgreSQL test database: the core
 * schema shipped with the store is created in a schema of its own, and the store is set up the way
 * PsFactory sets it up (query strings first, then init with the service).
 */
class StandardPsSiteTest {

	/**
	 * Needs a PostgreSQL server on the local port 5432 with a database named test, reached as
	 * postgres.
	 */
	static final String URL = "jdbc:postgresql://127.0.0.1:5432/test";
	/**
	 * Every test works in this schema, dropped and made anew around it. The core URL searches it
	 * ahead of public.
	 */
	static final String SCHEMA = "ps_site_test";
	/** the core database's settings: station keys are looked up with text parameters, which PostgreSQL types from the column */
	static final String CORE_URL = URL + "?currentSchema=" + SCHEMA + ",public&stringtype=unspecified";

	@TempDir
	Path dir;

	StandardPsSite store;
	User user = new User("tester");

	/** the parts of the service that the station store reads; the rest of the service is not started */
	static class StoreService extends WimnetServiceImpl {
		final Configuration conf;
		final CompatibilityModeOptions compatibility;

		StoreService(File varDir, String spatialType) {
			final SpatialType st = SpatialType.valueOf(spatialType);
			conf = new Configuration() {
				@Override
				public SpatialType getSpatialType() {
					return st;
				}

				@Override
				public String getVariableDataDir() {
					return varDir.getAbsolutePath() + File.separator;
				}
			};
			// an unlicensed service: no product licence, no modules
			compatibility = new CompatibilityModeOptions(BIAS.getConfiguration(), st, new TrafficServerLicense(this, null));
		}

		@Override
		public Configuration getConfiguration() {
			return conf;
		}

		@Override
		public CompatibilityModeOptions getCompatibility() {
			return compatibility;
		}
	}

	/**
	 * Opens a fresh connection on the bare URL each time, so SQL given here must name the test
	 * schema itself.
	 */
	static void exec(String sql) throws Exception {
		try (Connection c = DriverManager.getConnection(URL, "postgres", ""); Statement st = c.createStatement()) {
			st.execute(sql);
		}
	}

	@BeforeEach
	void createSchemaAndStore() throws Exception {
		// A run that stopped before dropSchema leaves the schema behind. CASCADE takes its tables
		// with it.
		exec("DROP SCHEMA IF EXISTS " + SCHEMA + " CASCADE");
		exec("CREATE SCHEMA " + SCHEMA);
		String ddl;
		// The store's own DDL, read relative to PsBase's package.
		try (InputStream in = PsBase.class.getResourceAsStream("wellalin-postgresql.sql")) {
			ddl = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		// currentSchema makes the unqualified DDL land in the test schema.
		try (Connection c = DriverManager.getConnection(URL + "?currentSchema=" + SCHEMA, "postgres", ""); Statement st = c.createStatement()) {
			// The script is cut at each semicolon that ends a line, so a statement must not hold
			// one at a line end inside it.
			for (String sql : ddl.split(";\\s*\n")) {
				// Pieces that are only comment lines or blank are skipped. The rest run with their
				// comments still in.
				if (sql.replaceAll("(?m)^--.*$", "").trim().length() > 0) {
					st.execute(sql);
				}
			}
		}
		File ini = dir.resolve("bias.ini").toFile();
		// The core database is registered under the name wellalin, the same name that dropSchema
		// removes.
		Files.writeString(ini.toPath(), "database.name.wellalin = " + CORE_URL + "\n"
				+ "database.wellalin.type = postgresql\n"
				+ "database.wellalin.driver = org.postgresql.Driver\n"
				+ "database.wellalin.username = postgres\n"
				+ "vbvdatabase.storagetype = onetable\n");
		// Must run before initStore, since StoreService reads BIAS.getConfiguration().
		BIAS.init(new BIASConfiguration(ini));
		initStore("normal");
	}

	/** as PsFactory sets the store up: query strings first, then init with the service */
	void initStore(String spatialType) throws Exception {
		StoreService service = new StoreService(dir.toFile(), spatialType);
		QueryStringResource.init(service.getCompatibility(), service.getConfiguration());
		store = new StandardPsSite();
		store.init(service);
	}

	@AfterEach
	void dropSchema() throws Exception {
		// The name the core database is given in the settings each test writes.
		DataSourceManager.removeJdbc("wellalin");
		exec("DROP SCHEMA IF EXISTS " + SCHEMA + " CASCADE");
	}

	@Test
	void aStationIsAddedReadBackEditedAndArchived() throws Exception {
		// the schema is at the version the store factory and the migrations expect
		assertEquals(13, Migration.getSchemaVersion());
		TrafficMonitoringStation station = new TrafficMonitoringStation(0);
		station.setClientID("S100");
		station.setDescription("Main Rd north of Bridge St");
		station.setLatLng(-37.80, 144.95);
		station.setReferenceProperty("surveyor", "JB");
		// Adds two positions, east and west, at 60, the speed the sites table keeps in speedkm.
		_NewSite.addDirections(station, 2, "EW", 60.0);
		// as _NewSite stores a new station: the station, then each of its positions
		int siteid = store.addStation(user, station);
		// Positions are added after the station, since each needs its site id.
		for (int i = 0; i < station.size(); i++) {
			store.addLocation(user, station.getPosition(i), siteid);
		}

		TrafficMonitoringStation read = store.getStation(PsSiteSingleStationSearchKey.BY_STATIONID, "S100", true);
		assertEquals(siteid, read.getId());
		assertEquals("Main Rd north of Bridge St", read.getDescription());
		assertEquals(-37.80, read.getLatLng()[0], 1e-9);
		assertEquals(144.95, read.getLatLng()[1], 1e-9);
		assertTrue(read.isPhysical());
		assertEquals("JB", read.getReferenceProperty("surveyor"));
		assertEquals(2, read.getLoggingPositions().size());
		LoggingPosition second = read.getLoggingPositions().getPosition(1);
		// Stored client ids come back lower case, with the position's number after a hyphen.
		assertEquals("s100-2", second.getClientID());
		// "EW", as the console's createstation takes it: lane 1 east bound, lane 1 west bound
		assertSame(Compass.EAST(), read.getLoggingPositions().getPosition(0).getDirection());
		assertSame(Compass.WEST(), second.getDirection());
		assertEquals(1, second.getLaneAsInt());

		// a position updated as the station import and the station reset update it
		second.setLane(3);
		second.setLatLng(-37.81, 144.96);
		store.updateLocation(user, second, true, true);
		LoggingPosition updated = store.getStation(PsSiteSingleStationSearchKey.BY_SITEID, siteid, true).getLoggingPositions().getPosition(1);
		assertEquals(3, updated.getLaneAsInt());
		// Element 1 of the pair is the longitude.
		assertEquals(144.96, updated.getLocationLatLong()[1], 1e-9);

		// edited as the edit station screen does: each changed field through the property editor
		UnitFormatter format = UnitFormatter.create("en", UnitFormatter.Units.METRIC.getId(), "dd/MM/yyyy");
		StationPropertyCodeEditor editor = new StationPropertyCodeEditor();
		Map<String, String> edits = new HashMap<>();
		edits.put("ref_description", "Main Rd south of Bridge St");
		// In the dd/MM/yyyy pattern the formatter was made with.
		edits.put("proc_datearchive", "31/12/2023");
		for (Map.Entry<String, String> e : edits.entrySet()) {
			editor.updateProperty(read, e.getKey(), e.getValue(), format);
		}
		store.modifyStationProperties(user, read, read.getLatLng());

		TrafficMonitoringStation edited = store.getStation(PsSiteSingleStationSearchKey.BY_SITEID, siteid, true);
		assertEquals("Main Rd south of Bridge St", edited.getDescription());
		assertTrue(edited.getArchiveDate() > 0);
		assertEquals("31/12/2023", format.formatDate(edited.getArchiveDate()));
		// A property that no edit named is kept.
		assertEquals("JB", edited.getReferenceProperty("surveyor"));
		try (Connection c = DriverManager.getConnection(URL + "?currentSchema=" + SCHEMA, "postgres", ""); Statement st = c.createStatement();
				ResultSet rs = st.executeQuery(QueryStringResource.getQuery(221))) {
			assertTrue(rs.next());
			assertEquals("s100", rs.getString(2));
		}
	}

	@Test
	void aNewStationsPropertiesGivenWithTheirPrefixesAreKeptUnderTheirNames() throws Exception {
		// as _NewSite builds a new station from the property maps it is given (the console's
		// refprops and tmgprops may name them with their prefixes)
		UnitFormatter format = UnitFormatter.create("en", UnitFormatter.Units.METRIC.getId(), "dd/MM/yyyy");
		TrafficMonitoringStation station = new TrafficMonitoringStation(0);
		station.setClientID("S300");
		StationPropertyCodeEditor editor = new StationPropertyCodeEditor();
		// ref_surveyor is kept as surveyor, and tmg_29 as 29.
		editor.addReferenceProperties(Map.of("ref_surveyor", "JB"), format, station);
		editor.addTMGProperties(Map.of("tmg_29", "0101"), format, station);
		int siteid = store.addStation(user, station);

		TrafficMonitoringStation read = store.getStation(PsSiteSingleStationSearchKey.BY_SITEID, siteid, true);
		assertEquals("JB", read.getReferenceProperty("surveyor"));
		assertEquals("0101", read.get2001TMGProperty("29"));
	}

	@Test
	void theConsoleSetsAStationPropertyAndTheStationKeepsItsSpeed() throws Exception {
		TrafficMonitoringStation station = new TrafficMonitoringStation(0);
		station.setClientID("S200");
		_NewSite.addDirections(station, 1, "N", 60.0);
		// Arguments are evaluated first, so the station is stored before its position.
		store.addLocation(user, station.getPosition(0), store.addStation(user, station));
		ConsoleFixture fx = new ConsoleFixture(dir.toFile());
		// The console reaches the store only through getPsSite.
		fx.ps = new PsFactory() {
			@Override
			public PsSite getPsSite() {
				return store;
			}
		};

		// Replies end in CR LF.
		assertEquals("ok\r\n", fx.run("setstationprop", "station,S200,ref_description=Main Rd"));
		try (Connection c = DriverManager.getConnection(URL + "?currentSchema=" + SCHEMA, "postgres", ""); Statement st = c.createStatement();
				ResultSet rs = st.executeQuery("SELECT description, speedkm FROM sites")) {
			assertTrue(rs.next());
			assertEquals("Main Rd", rs.getString(1));
			// The speed given by addDirections is kept when another property is set.
			assertEquals(60.0, rs.getDouble(2));
		}
	}

	@Test
	void oneTransactionEmptiesAFieldOfOneStationAndFillsItOnTheNext() throws Exception {
		// as a property is copied to several stations: the same SITES column, first empty, then with a value
		TrafficMonitoringStation first = new TrafficMonitoringStation(0);
		first.setClientID("S401");
		first.setDescription("Old Rd");
		TrafficMonitoringStation second = new TrafficMonitoringStation(0);
		second.setClientID("S402");
		int firstId = store.addStation(user, first);
		int secondId = store.addStation(user, second);

		PsSite.ModifyStationPropertyTransaction txn = store.modifyStationProperties(user);
		try {
			// An empty value empties the column, which then reads back as null.
			txn.modify(firstId, "description", "");
			txn.modify(secondId, "description", "Main Rd");
		} finally {
			// Closed in finally, so the transaction ends even when a modify throws.
			txn.close();
		}
		assertNull(store.getStation(PsSiteSingleStationSearchKey.BY_SITEID, firstId, false).getDescription());
		assertEquals("Main Rd", store.getStation(PsSiteSingleStationSearchKey.BY_SITEID, secondId, false).getDescription());
	}

	@Test
	void aSegmentClonedAtItsStartMovesTheParentsStartForward() throws Exception {
		TrafficMonitoringStation station = new TrafficMonitoringStation(0);
		station.setClientID("P1");
		station.setLRS_TrafficSegment(10, 25);
		_NewSite.addDirections(station, 1, "N", 60.0);
		int siteid = store.addStation(user, station);
		store.addLocation(user, station.getPosition(0), siteid);
		// _CloneSiteSegment reaches the store through the web helper's service, so that service
		// must hand out this store.
		StoreService service = new StoreService(dir.toFile(), "normal") {
			@Override
			public PsFactory getPs() {
				return new PsFactory() {
					@Override
					public PsSite getPsSite() {
						return store;
					}
				};
			}
		};
		// Static, so this replaces any service set before.
		WimnetWebHelper.setWimnetService(service);

		// operation.jsp?actionid=clonesitesegment: a 3 km child segment at the start of the parent's 10 to 25 km
		Map<String, String> params = Map.of("childlength", "3", "parentstationid", "P1", "newsegmentstartorend", "true",
				"childstationid", "C1", "childtype", "-1");
		new _CloneSiteSegment().doProcess(null, WimnetWebHelper.getRequest(PagesTest.page(HttpServletRequest.class,
				params, new StringWriter(), new BiasSession(user, null))), WimnetProgressMeter.createDummy(user));

		TrafficMonitoringStation read = store.getStation(PsSiteSingleStationSearchKey.BY_SITEID, siteid, true);
		assertEquals(13.0, read.getLRS_SegmentDFOStart(), 1e-9);
		assertEquals(25.0, read.getLRS_SegmentDFOEnd(), 1e-9);
	}

	@Test
	void aVirtualStationKeepsItsKindAndIsMadePhysical() throws Exception {
		// as _NewSite stores a virtual station: physicality 1 and no positions of its own
		TrafficMonitoringStation station = new TrafficMonitoringStation(0);
		station.setClientID("V7");
		station.setPhysicality(1);
		int siteid = store.addStation(user, station);
		assertTrue(store.getStation(PsSiteSingleStationSearchKey.BY_SITEID, siteid, false).isVirtual());

		store.makeStationPhysical(user, "V7");
		assertTrue(store.getStation(PsSiteSingleStationSearchKey.BY_STATIONID, "V7", false).isPhysical());
		// A station that is already physical cannot be made physical again.
		assertThrows(Exception.class, () -> store.makeStationPhysical(user, "V7"));
	}

	@Test
	void withPostGISAStationsPositionIsAGeometryFoundByDistance() throws Exception {
		// the PostGIS flavour of the sites table keeps the position in one geometry column
		exec("CREATE EXTENSION IF NOT EXISTS postgis");
		// Qualified by hand, because exec's connection has no current schema. The geometry type is
		// taken from public.
		exec("ALTER TABLE " + SCHEMA + ".sites DROP lrs_lng, DROP lrs_lat, ADD lrs_geom public.geometry");
		// Set up again for postgis, so the query strings match the changed table.
		initStore("postgis");
		TrafficMonitoringStation station = new TrafficMonitoringStation(0);
		station.setClientID("G1");
		station.setLatLng(-37.80, 144.95);
		int siteid = store.addStation(user, station);
		TrafficMonitoringStation read = store.getStation(PsSiteSingleStationSearchKey.BY_SITEID, siteid, false);
		assertEquals(-37.80, read.getLatLng()[0], 1e-9);
		assertEquals(144.95, read.getLatLng()[1], 1e-9);

		// 1.1 km north of it: inside a circle of 1.2 km, outside one of 1 km
		StationList near = new StationList();
		// Returns the count and fills the list. 0.01 degree of latitude is about 1.11 km.
		assertEquals(1, store.getStationsInCircle(-37.79, 144.95, 1.2, false, near));
		assertEquals("g1", near.get(0).getClientID());
		assertEquals(0, store.getStationsInCircle(-37.79, 144.95, 1.0, false, new StationList()));
	}
}
