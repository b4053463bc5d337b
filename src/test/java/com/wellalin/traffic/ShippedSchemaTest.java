/*
 * Runs the station store's jobs against a PostgreSQL schema that is rebuilt before each test from
 * the DDL shipped with PsBase. Setup drops and creates the schema and loads the DDL. It then
 * writes a bias.ini that points all five data source aliases at the schema and initialises BIAS
 * from it. Only after that does it create the Service, open its stores, and init and start the
 * store factory. The tests store data through the newStation, publish and download helpers, the
 * registered actions and the administration console. They check the results through the store API
 * and through direct SQL read with value(). Teardown unregisters every alias and drops the schema.
 */
package com.wellalin.traffic;

import static org.junit.jupiter.api.Assertions.*;

import bias.app.BIAS;
import bias.app.BIASConfiguration;
import bias.jsp.BiasSession;
import bias.security.User;

import com.ixnovia.apputils.jdbc.DataSourceManager;
import com.ixnovia.io.dbf.DBFReader;
import com.wellalin.traffic.actions._DeleteSite;
import com.wellalin.traffic.actions._NewSite;
import com.wellalin.traffic.actions._UpdatePublishedStatistics;
import com.wellalin.traffic.actions.download.publications.PublicationsByAnnualStat;
import com.wellalin.traffic.actions.pau.PlatformAdministrationUtility;
import com.wellalin.traffic.common.AnnualPublicationAccuracy;
import com.wellalin.traffic.common.AnnualPublicationLaneRecord;
import com.wellalin.traffic.common.SiteGroup;
import com.wellalin.traffic.common.StationGroupCategory;
import com.wellalin.traffic.common.Stream;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficDataFile;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.TrafficSurvey;
import com.wellalin.traffic.common.TrafficSurveyType;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.VehicleList;
import com.wellalin.traffic.filters.VehicleFilter;
import com.wellalin.traffic.processor.DataSource;
import com.wellalin.traffic.processor.DataSourceProperties;
import com.wellalin.traffic.processor.DataSourceTestService;
import com.wellalin.traffic.processor.FileInfo;
import com.wellalin.traffic.processor.UserTreatmentFileSystem;
import com.wellalin.traffic.ps.InsertTreatmentOfExisting;
import com.wellalin.traffic.ps.PsBase;
import com.wellalin.traffic.ps.PsFactory;
import com.wellalin.traffic.ps.PsPublications;
import com.wellalin.traffic.ps.PsSite;
import com.wellalin.traffic.ps.PsSiteSingleStationSearchKey;
import com.wellalin.traffic.report.Reporter;
import com.wellalin.traffic.report.ReportRequest;
import com.wellalin.traffic.report.util.VehicleListResult;
import com.wellalin.traffic.sectioncomp.SectionAnnualStats;
import com.wellalin.traffic.sectioncomp.dbimpl.UpdateAnnualSectionTable;

import jakarta.servlet.http.HttpServletRequest;

import java.io.File;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The jobs of the station store on a fresh database loaded from the schema shipped with the program
 * (in a schema of its own of the PostgreSQL test database), behind the licence: the store factory
 * as the service starts it, with the spatial type and per-vehicle storage of the shipped settings.
 */
class ShippedSchemaTest
{
	static final String URL = "jdbc:postgresql://127.0.0.1:5432/test";
	static final String SCHEMA = "shipped_schema_test";
	/**
	 * Queries through this URL resolve unqualified table names in the test schema.
	 */
	static final String SCHEMA_URL = URL + "?currentSchema=" + SCHEMA;
	/**
	 * Each alias gets a data source entry in the generated bias.ini and is unregistered again
	 * after each test.
	 */
	static final String[] ALIASES = { "wellalin", "tallies", "logonservice", "messages", "logservice" };

	@TempDir
	File dir;

	/**
	 * Replaced by the setup before each test; ps is the started store factory of this service.
	 */
	Service service;
	PsFactory ps;
	/**
	 * The acting user passed to every store job, action and report in these tests.
	 */
	User user = new User("admin");

	/**
	 * The service of the data source tests, with the store factory and the other parts the jobs
	 * reach: the feature packs (none), the locks of the annual computations and the reporter.
	 */
	class Service extends DataSourceTestService
	{
		final PsFactory factory = new PsFactory();
		final ApplicationFeatureManager features = new ApplicationFeatureManager();
		/**
		 * Built during field initialisation, after super(dir) has run, with this service as its
		 * owner.
		 */
		final OperationLockManager locks = new OperationLockManager(this);
		/**
		 * Reports are written under the test's temporary directory.
		 */
		final Reporter reporter = new Reporter(new File(dir, "reports").getAbsolutePath());

		Service() throws Exception
		{
			super(dir);
		}

		@Override
		public PsFactory getPs()
		{
			return factory;
		}

		@Override
		public ApplicationFeatureManager getFeatures()
		{
			return features;
		}

		@Override
		public OperationLockManager getLockManager()
		{
			return locks;
		}

		@Override
		public Reporter getReporter()
		{
			return reporter;
		}
	}

	/**
	 * Opens one connection per call and runs the statements in order; the first failing statement
	 * throws and skips the rest.
	 */
	static void exec(String url, String... sql) throws Exception
	{
		try (Connection c = DriverManager.getConnection(url, "postgres", ""); Statement st = c.createStatement())
		{
			for (String s : sql)
				st.execute(s);
		}
	}

	/**
	 * Returns the first column of the first row as a double, and fails the test if the query
	 * yields no row.
	 */
	static double value(String sql) throws Exception
	{
		try (Connection c = DriverManager.getConnection(SCHEMA_URL, "postgres", ""); Statement st = c.createStatement();
			ResultSet rs = st.executeQuery(sql))
		{
			assertTrue(rs.next(), sql);
			return rs.getDouble(1);
		}
	}

	@BeforeEach
	void freshDatabaseAndStores() throws Exception
	{
		// Run against the base URL, because the schema to connect into does not exist yet.
		exec(URL, "DROP SCHEMA IF EXISTS " + SCHEMA + " CASCADE", "CREATE SCHEMA " + SCHEMA);
		String ddl;
		try (InputStream in = PsBase.class.getResourceAsStream("wellalin-postgresql.sql"))
		{
			ddl = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		// The whole DDL text goes as one execute against the new schema.
		exec(SCHEMA_URL, ddl);
		// the shipped settings' per-vehicle storage; every data source in the schema, the station
		// store's with text parameters that PostgreSQL types from the column
		StringBuilder ini = new StringBuilder("bias.clock.timezone = UTC\nvbvdatabase.storagetype = onetable\n");
		for (String alias : ALIASES)
		{
			ini.append("database.name.").append(alias).append(" = ").append(SCHEMA_URL);
			// Only the station store's alias gets stringtype=unspecified, joined with & because
			// the URL already has ?currentSchema, for example SCHEMA_URL followed by
			// &stringtype=unspecified.
			ini.append(alias.equals("wellalin") ? "&stringtype=unspecified\n" : "\n");
			ini.append("database.").append(alias).append(".type = postgresql\n");
			ini.append("database.").append(alias).append(".driver = org.postgresql.Driver\n");
			ini.append("database.").append(alias).append(".username = postgres\n");
		}
		File iniFile = new File(dir, "bias.ini");
		Files.writeString(iniFile.toPath(), ini.toString());
		// BIAS is initialised before the Service is built, then stores are opened, then the
		// factory is given the service and started, in that order.
		BIAS.init(new BIASConfiguration(iniFile));
		service = new Service();
		service.openStores();
		ps = service.getPs();
		ps.init(service);
		ps.start();
	}

	@AfterEach
	void dropSchema() throws Exception
	{
		// Each alias is unregistered before the schema is dropped, and the next setup registers
		// them again from a new bias.ini.
		for (String alias : ALIASES)
			DataSourceManager.removeJdbc(alias);
		exec(URL, "DROP SCHEMA IF EXISTS " + SCHEMA + " CASCADE");
	}

	/** A station of two directions, stored as _NewSite stores it: the station, then its positions. */
	TrafficMonitoringStation newStation(String id, boolean perVehicle) throws Exception
	{
		// Id 0 marks a station not yet stored; addStation returns the id the store gives it.
		TrafficMonitoringStation station = new TrafficMonitoringStation(0);
		station.setClientID(id);
		station.setDescription("Main Rd");
		if (perVehicle)
			station.setDataStorageType(TrafficMonitoringStation.DataStorageType.vbv);
		// Adds two positions, so the station has size 2 before it is stored.
		_NewSite.addDirections(station, 2, "N", 60.0);
		PsSite sites = ps.getPsSite();
		int siteid = sites.addStation(user, station);
		// Positions are stored only after the station, because each needs the siteid that
		// addStation returned.
		for (int i = 0; i < station.size(); i++)
			sites.addLocation(user, station.getPosition(i), siteid);
		// Reads the station back, so its positions carry stored ids, and its client id is
		// lowercase as stored, for example S01 read back as s01.
		return sites.getStation(PsSiteSingleStationSearchKey.BY_SITEID, siteid, true);
	}

	/** A publications job of one station statistic. */
	String publish(String stationId, int year, String stat, double value) throws Exception
	{
		// Try-with-resources closes the job after the key is taken. With overwrite, a second job
		// for the same station, year and statistic replaces the stored value.
		try (PsPublications.PsPublicationsConsumer job = ps.getPsPublications().startJob(user, null, "annualstats",
			"by test", InsertTreatmentOfExisting.overwrite))
		{
			job.insertStation(stationId, year, stat, value, AnnualPublicationAccuracy.NOT_RATED, "counted");
			return job.getJobKey();
		}
	}

	/**
	 * Checks that the group's fields survive a store and read, and that it links to a station.
	 */
	@Test
	void aNewStationGroupAndStationAreStoredAndReadBack() throws Exception
	{
		SiteGroup group = new SiteGroup();
		group.setName("north");
		group.setDescription("Northern region");
		group.setCategory(StationGroupCategory.regn);
		group.setIspublic(true);
		group.setYear(2024);
		// Months are zero-based, so 0 is January.
		group.setArchiveDate(TimeUtils.newCalendar(2030, 0, 1).getTimeInMillis());
		ps.getPsSitegroup().addSiteGroup(user, group);
		TrafficMonitoringStation station = newStation("S01", false);
		ps.getPsSitegroup().addStationsToGroup(user, new int[] { station.getId() }, "north", "first", new HashMap<>());

		SiteGroup read = ps.getPsSitegroup().getSiteGroup("north");
		assertEquals("Northern region", read.getDescription());
		assertTrue(read.isPublic());
		assertEquals(2024, read.getYear());
		assertEquals(TimeUtils.newCalendar(2030, 0, 1).getTimeInMillis(), read.getArchiveDate());
		// the public groups of the station are found by their flag
		assertEquals("north", ps.getPsSitegroup().getPublicStationGroups(station.getId()).get(0).getName());
		// The id was given as S01, and the store returns it lowercase.
		assertEquals("s01", station.getClientID());
		assertEquals(2, station.size());
	}

	@Test
	void aStationIsDeletedWithItsPublications() throws Exception
	{
		// Two stations with one publication each, so the deletion can be shown to leave the other
		// station's row.
		TrafficMonitoringStation station = newStation("S01", false);
		newStation("S02", false);
		publish("s01", 2023, "aadt", 1200);
		publish("s02", 2023, "aadt", 800);

		_DeleteSite.DeleteStationResult result = new _DeleteSite().doProcess(user, station.getId(), true, true, true,
			WimnetProgressMeter.createDummy(user));

		assertNull(result.publications.error);
		assertNull(result.surveySchedule.error);
		// The station's rows and its annualstats rows are gone, while s02 still holds 800.
		assertEquals(0, value("SELECT COUNT(*) FROM sites WHERE site_ownerid = 's01'"));
		assertEquals(0, value("SELECT COUNT(*) FROM annualstats WHERE stationid = 's01'"));
		assertEquals(800, value("SELECT asvalue FROM annualstats WHERE stationid = 's02'"));
	}

	@Test
	void aSurveyIsCreatedAndReadBack() throws Exception
	{
		// No station is created first; the survey refers to s01 only by its id.
		TrafficSurvey survey = new TrafficSurvey();
		survey.setStationId("s01");
		survey.setTypeOfSurvey(TrafficSurveyType.classification);
		survey.setProjectId("p2024");
		// Month 4 is May, so the start is midnight on 6 May 2024, as the later assertion compares.
		survey.setScheduledStartTime(2024, 4, 6, 0);
		survey.setDurationHours(48);

		int id = ps.getPsSurveySchedule().newSurvey(user, survey);

		TrafficSurvey read = ps.getPsSurveySchedule().getSurvey(id);
		assertEquals("s01", read.getStationId());
		// The type set as classification is read back as the text class.
		assertEquals("class", read.getTypeOfSurvey());
		assertEquals("p2024", read.getProjectId());
		assertEquals(TimeUtils.newCalendar(2024, 4, 6).getTimeInMillis(), read.getScheduledStartTime());
		assertEquals(48, read.getDurationHours());
		assertEquals(1, ps.getPsSurveySchedule().countSurveysInProject("p2024"));
	}

	@Test
	void aPublicationsJobIsStored() throws Exception
	{
		// The first job's key is kept to look up its record after the second job.
		String job = publish("s01", 2023, "aadt", 1200);
		// a second job for the same statistic replaces the first one's value
		publish("s01", 2023, "aadt", 1250);

		assertEquals("annualstats", ps.getPsPublications().getPublicationJob(job).operationType);
		assertEquals(1250, ps.getPsPublications().getRecord("s01", 2023).getStationRecord("aadt").getOverallValue(), 1e-9);
		// The overwrite left one row, not two.
		assertEquals(1, value("SELECT COUNT(*) FROM annualstats"));
	}

	/**
	 * operation.jsp with the fields of the publication editor's form (AnnualPublicationStatisticEditor):
	 * the registered action update_published_statistics changes the stored statistic.
	 */
	@Test
	void aPublishedStatisticIsChangedThroughTheEditorsForm() throws Exception
	{
		// A stored value must exist before the editor's form can change it.
		publish("s01", 2023, "aadt", 1200);
		_UpdatePublishedStatistics update = new _UpdatePublishedStatistics();
		update.setActionId("update_published_statistics");
		// The action is registered on the web flow under the same id the form names, so
		// processAction finds it.
		service.getApplication().getServices().getWebFlowService().putAction("update_published_statistics", update);
		Map<String, String> form = Map.of("actionid", "update_published_statistics", "key_property", "aadt", "normalstatus", "false",
			"stationid", "s01", "year", "2023", "value_-1_-1", "1320", "comment", "recounted", "accuracy", "2");
		HttpServletRequest request = PagesTest.page(HttpServletRequest.class, form, new StringWriter(),
			new BiasSession(user, service.getApplication()));

		// The form goes through the service's processAction, which dispatches on the actionid
		// field.
		service.processAction(WimnetWebHelper.getRequest(request));

		AnnualPublicationLaneRecord read = ps.getPsPublications().getRecord("s01", 2023).getStationRecord("aadt").getSummaryRecord();
		assertEquals(1320, read.value, 1e-9);
		assertEquals("recounted", read.comment);
		assertEquals(2, read.accuracy);
		// The change replaced the row, so there is still just one.
		assertEquals(1, value("SELECT COUNT(*) FROM annualstats"));
	}

	@Test
	void aWIMFilesVehiclesAndAxlesAreStoredAndAVehicleReportReadsThemBack() throws Exception
	{
		// The per-vehicle flag makes this station keep vehicles and axles individually.
		TrafficMonitoringStation station = newStation("W01", true);
		File src = new File(dir, "incoming");
		src.mkdirs();
		// SIWIM: time, offset, site, session, warnings, lane, speed (m/s), axles, class, groups,
		// gross and axle loads (kN), wheelbase and spacings (m), temperature
		Files.writeString(new File(src, "W01_0517.txt").toPath(), String.join("\t", "2023-05-17 08:12:34.567", "0",
			"W01", "S1", "0", "2", "25.0", "3", "61", "111", "196.2", "49.05", "73.575", "73.575", "5.4", "4.1", "1.3", "21.0")
			+ "\n");
		DataSourceProperties props = new DataSourceProperties("wim");
		props.setOwner(user.getName());
		props.setInputDirectory(src.getAbsolutePath());
		props.setDecoder("siwim");
		props.setStationFileIdentifier("_S3");
		DataSource ds = new DataSource(new File(dir, "dltemp"), new File(dir, "content"));
		ds.init(props, new UserTreatmentFileSystem(), service);
		// Takes the file just written from the input directory.
		FileInfo info = ds.getNextFile();
		DataSource.DSProcessResult loaded = ds.process(user, info, ds.getTempDirectory(), new PerformanceTimer(ds),
			WimnetProgressMeter.createDummy(user));

		assertEquals(TrafficDataFile.EnumLoadStatus.COMPLETED, loaded.status);

		int south = station.getPosition(1).getId();
		// One vehicle with its three axles, all on the second position.
		assertEquals(1, value("SELECT COUNT(*) FROM vehicles WHERE loc_id = " + south));
		assertEquals(3, value("SELECT COUNT(*) FROM axles WHERE loc_id = " + south));
		Properties args = new Properties();
		// Works because exactly one vehicle row exists; value() reads the first row.
		args.setProperty("vehicleids", Long.toString((long) value("SELECT veh_id FROM vehicles")));
		// The window runs from 17 May 2023 to 18 May 2023 (zero-based month 4), so it covers the
		// 08:12 UTC record.
		ReportRequest req = ReportRequest.createSiteStream("indvehlistids", user, station, "0", Stream.STREAM_TYPE.SITE, true,
			TimeUtils.newCalendar(2023, 4, 17).getTimeInMillis(), TimeUtils.newCalendar(2023, 4, 18).getTimeInMillis(),
			null, null, 0, null, true, args, "\n");
		VehicleList list = ((VehicleListResult) service.getReporter().report(req, 0, WimnetProgressMeter.createDummy(user))
			.getFirstResultData()).getVehicleList();
		assertEquals(1, list.size());
		Vehicle v = list.getVehicle(0);
		assertEquals(south, v.getLocId());
		assertEquals(90.0, v.getSpeed(), 1e-3);
		assertEquals(3, v.numberOfAxles());
		// Axle 1 is the second axle, which carried 73.575 kN.
		assertEquals(7.5, v.getAxle(1).getMass(), 1e-3);
		// Axle 2's spacing is the last spacing in the record.
		assertEquals(1.3, v.getAxle(2).getSpacing(), 1e-3);
	}

	/**
	 * "addpubmonth" with a statistic other than aadt: the months given are stored in that
	 * statistic's publication.
	 */
	@Test
	void theConsoleAddsTheMonthsOfAnotherStatistic() throws Exception
	{
		// The aawt publication must exist before months are added to it.
		publish("s01", 2023, "aawt", 1300);

		StringWriter out = new StringWriter();
		PlatformAdministrationUtility pau = new PlatformAdministrationUtility();
		pau.init(service);
		// Passes station, year, statistic and then the monthly values; the assertions expect 1210
		// in month 0 and 1250 in month 1.
		pau.doProcess("addpubmonth", "s01,2023,aawt,1210,1250", "plain", false, user, new PrintWriter(out));

		AnnualPublicationLaneRecord read = ps.getPsPublications().getRecord("s01", 2023).getStationRecord("aawt").getSummaryRecord();
		// The console output is the failure message, so a rejected command shows why.
		assertEquals(1210, read.getMonthValue(0), 1e-9, out.toString());
		assertEquals(1250, read.getMonthValue(1), 1e-9);
	}

	/**
	 * The download of one statistic of every station over the years (PublicationsByAnnualStat) as
	 * DBF: one row a station, the last station's too.
	 */
	@Test
	void aStatisticIsDownloadedAsOneDBFRowPerStation() throws Exception
	{
		newStation("S01", false);
		newStation("S02", false);
		publish("s01", 2022, "aadt", 1200);
		publish("s02", 2022, "aadt", 800);

		// The range 2021 to 2023 takes in the 2022 values of both stations.
		File dbf = download(Map.of("_yearfrom", "2021", "_yearto", "2023", "stat", "aadt", "_format", "MIME_DBF"));

		DBFReader reader = new DBFReader(dbf);
		try
		{
			// Fields 1 to 3 of each record are compared (the end index 4 is exclusive): station
			// id, then N/A, then the value as text.
			assertArrayEquals(new Object[] { "s01", "N/A", "1200.0" }, Arrays.copyOfRange(reader.nextRecord(), 1, 4));
			assertArrayEquals(new Object[] { "s02", "N/A", "800.0" }, Arrays.copyOfRange(reader.nextRecord(), 1, 4));
			// Null after two records shows the last station's row is written, and no more.
			assertNull(reader.nextRecord());
		}
		finally
		{
			reader.close();
		}
	}

	/**
	 * The same download as CSV with the end year left at its default, the current year, while the
	 * current year has a value: the years before it are written.
	 */
	@Test
	void aStatisticIsDownloadedAsCSVUpToTheCurrentYear() throws Exception
	{
		// The test reads the year at run time, so its expectation holds in any year.
		int year = TimeUtils.currentYear();
		TrafficMonitoringStation station = newStation("S01", false);
		publish("s01", year - 1, "aadt", 1200);
		publish("s01", year, "aadt", 1300);

		// No _yearto, so the end year takes its default.
		File csv = download(Map.of("_yearfrom", Integer.toString(year - 1), "stat", "aadt", "_format", "MIME_CSV"));

		List<String> lines = Files.readAllLines(csv.toPath());
		// For a current year Y, the header has only the column Y-1 and the row holds 1200; the
		// value 1300 of year Y is not written.
		assertEquals(List.of("site_id,site_ownerid," + (year - 1), station.getId() + ",s01,1200.0"), lines);
	}

	/** download.jsp of the statistic of every station, as the download manager runs it */
	File download(Map<String, String> params) throws Exception
	{
		HttpServletRequest request = PagesTest.page(HttpServletRequest.class, params, new StringWriter(),
			new BiasSession(user, service.getApplication()));
		// The anonymous subclass gives access to setRequest, getFile and getInfo, and run can be
		// called because the creation expression has the anonymous class's type.
		return new PublicationsByAnnualStat()
		{
			File run() throws Exception
			{
				setRequest(WimnetWebHelper.getRequest(request));
				return getFile(getInfo(), WimnetProgressMeter.createDummy(user));
			}
		}.run();
	}

	@Test
	void theSectionComputationAttachesTheDirectStations() throws Exception
	{
		ps.getSectionPubComputer().getPsSegmentsCurrent().createCurrentSegment("M1", "M1", true, 1, 0.0, 2.5, "Bridge St to Park Rd",
			"M1", "north", "SEG1", 3);
		TrafficMonitoringStation station = newStation("S01", false);
		// Attaches the station directly to SEG1, the segment created above.
		ps.getSectionPubComputer().getPsAttachments().attachSegment(station.getId(), "SEG1", true);
		publish("s01", 2023, "aadt", 1200);

		StringWriter out = new StringWriter();
		PlatformAdministrationUtility pau = new PlatformAdministrationUtility();
		pau.init(service);
		// Computes the segments of 2023 with the directly attached stations.
		pau.doProcess("computesegments", "attach_direct_stations,2023", "plain", false, user, new PrintWriter(out));

		assertTrue(out.toString().contains("1/0"), out.toString());
		// the segment is computed directly (method 1) from its station
		assertEquals(1, value("SELECT COUNT(*) FROM segments_current WHERE s_cseg_id = 'SEG1' AND v_method = 1 AND v_sid = 's01'"));
	}

	@Test
	void aSegmentIsInsertedIntoTheCurrentSegments() throws Exception
	{
		SectionAnnualStats segment = new SectionAnnualStats("M2", "M2", 0.0, 1.5);
		segment.setClientSegmentID("SEG2");
		// Try-with-resources closes the insert after the single row.
		try (UpdateAnnualSectionTable insert = ps.getSectionPubComputer().getPsSegmentsCurrent().getInsertSegments())
		{
			assertTrue(insert.insert(segment));
		}
		assertEquals(1, value("SELECT COUNT(*) FROM segments_current WHERE s_cseg_id = 'SEG2'"));
	}

	/** Two years of a segment's history, the AADT of 2022 the most recent. */
	void historyOfTwoYears() throws Exception
	{
		// Two rows of segment 1 for 2021 and 2022, with AADT 1000 and 1200.
		exec(SCHEMA_URL, "INSERT INTO segments_all (segment_id, lrs_id, lrs_id2, s_cseg_id, s_dfo_start, s_dfo_end, aadt, year)"
			+ " VALUES (1, 'M1', 'M1', 'SEG1', 0, 2.5, 1000, 2021), (1, 'M1', 'M1', 'SEG1', 0, 2.5, 1200, 2022)");
	}

	@Test
	void theMostRecentHistoryOfASegmentIsItsLastYear() throws Exception
	{
		historyOfTwoYears();
		List<SectionAnnualStats> found = new ArrayList<>();
		// The filter collects each object it is given; add returns true, so every object passes.
		ps.getSectionPubComputer().getPsSegmentsAll().getMostRecentSegmentHistory(false, new VehicleFilter()
		{
			@Override
			protected boolean doFilterOther(Object object)
			{
				return found.add((SectionAnnualStats) object);
			}
		});
		assertEquals(1, found.size());
		// Only the 2022 row comes back, with AADT 1200.
		assertEquals(1200, found.get(0).data_items.AADT, 0);
	}

	@Test
	void theSegmentComputationTakesTheLastYearOfTheHistory() throws Exception
	{
		historyOfTwoYears();
		// The selection of the segment computation also returns just one history row, the latest
		// year.
		assertEquals(1, ps.getSectionPubComputer().getSelectV2().getMostRecentSegmentHistory(false).size());
	}

}
