package com.wellalin.traffic.processor;

import static org.junit.jupiter.api.Assertions.*;

import bias.app.BIAS;
import bias.app.BIASConfiguration;
import bias.jsp.BiasSession;
import bias.security.ElementManager;
import bias.security.User;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.ixnovia.apputils.jdbc.DataSourceManager;
import com.wellalin.traffic.PagesTest;
import com.wellalin.traffic.PerformanceTimer;
import com.wellalin.traffic.WimnetException.TrafficServerExceptionType;
import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.actions._NewSite;
import com.wellalin.traffic.actions._UploadData;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficDataFile;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.WimnetTally;
import com.wellalin.traffic.filters.VehicleFilter;
import com.wellalin.traffic.ps.PsBase;
import com.wellalin.traffic.ps.PsSite;
import com.wellalin.traffic.ps.PsSiteSingleStationSearchKey;

import jakarta.mail.internet.MimeMessage;
import jakarta.servlet.http.HttpServletRequest;

import java.io.File;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

/**
 * A data source loading the files of its folder as the data loader's thread does (isReady, then
 * getNextFile and process), over the PostgreSQL test database, in a schema of its own made from
 * the schema shipped with the program.
 */
class DataSourceLoadTest
{
	/**
	 * Needs a local PostgreSQL with a "test" database that user postgres can reach with an empty
	 * password.
	 */
	static final String URL = "jdbc:postgresql://127.0.0.1:5432/test";
	static final String SCHEMA = "ds_load_test";
	static final String SCHEMA_URL = URL + "?currentSchema=" + SCHEMA;

	@RegisterExtension
	static GreenMailExtension greenMail = new GreenMailExtension(ServerSetupTest.SMTP.dynamicPort());

	@TempDir
	File dir;

	DataSourceTestService service;
	File src;
	User user = new User("loader");

	static void exec(String... sql) throws Exception
	{
		// Connects without a schema, so it can drop and create the test schema.
		try (Connection c = DriverManager.getConnection(URL, "postgres", ""); Statement st = c.createStatement())
		{
			for (String s : sql)
				st.execute(s);
		}
	}

	static int count(String sql) throws Exception
	{
		try (Connection c = DriverManager.getConnection(SCHEMA_URL, "postgres", ""); Statement st = c.createStatement();
			ResultSet rs = st.executeQuery(sql))
		{
			// Expects one row. SUM over no rows is SQL NULL, which getInt returns as 0.
			rs.next();
			return rs.getInt(1);
		}
	}

	@BeforeEach
	void databaseServiceAndStation() throws Exception
	{
		// The schema is dropped first so leftovers of an aborted run do not affect this one.
		exec("DROP SCHEMA IF EXISTS " + SCHEMA + " CASCADE", "CREATE SCHEMA " + SCHEMA);
		String ddl;
		try (InputStream in = PsBase.class.getResourceAsStream("wellalin-postgresql.sql"))
		{
			ddl = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		try (Connection c = DriverManager.getConnection(SCHEMA_URL, "postgres", ""); Statement st = c.createStatement())
		{
			// Statements are split at a semicolon that ends a line, so the schema file must not
			// hold such a semicolon inside a statement.
			for (String sql : ddl.split(";\\s*\n"))
			{
				// Pieces that are only comments or blank are skipped rather than executed as empty
				// statements.
				if (sql.replaceAll("(?m)^--.*$", "").trim().length() > 0)
					st.execute(sql);
			}
		}
		// UTC keeps the stored hours free of daylight-saving shifts.
		StringBuilder ini = new StringBuilder("bias.clock.timezone = UTC\nvbvdatabase.storagetype = onetable\n");
		// the application's content files go under the test's folder, not the working folder
		ini.append("bias.contman.storeblobsinfiles = ").append(dir.getAbsolutePath()).append('\n');
		for (String alias : new String[] { "wellalin", "tallies", "logonservice", "messages", "logservice" })
		{
			// Every alias points at the one test schema, so dropping it clears all stores.
			// stringtype=unspecified has the PostgreSQL driver send strings untyped, so the server
			// casts them to the column types.
			ini.append("database.name.").append(alias).append(" = ").append(SCHEMA_URL).append("&stringtype=unspecified\n");
			ini.append("database.").append(alias).append(".type = postgresql\n");
			ini.append("database.").append(alias).append(".driver = org.postgresql.Driver\n");
			ini.append("database.").append(alias).append(".username = postgres\n");
		}
		File iniFile = new File(dir, "bias.ini");
		Files.writeString(iniFile.toPath(), ini.toString());
		BIAS.init(new BIASConfiguration(iniFile));
		service = new DataSourceTestService(dir);
		service.openStores();

		// a two-way count station, stored as _NewSite stores it: the station, then its positions
		TrafficMonitoringStation station = new TrafficMonitoringStation(0);
		station.setClientID("S01");
		station.setDescription("Main Rd");
		// Two directions starting at N give a north position 0 and a south position 1, as the
		// checks below rely on.
		_NewSite.addDirections(station, 2, "N", 60.0);
		PsSite sites = service.getPs().getPsSite();
		// The station is stored first because its id is needed to store its positions.
		int siteid = sites.addStation(user, station);
		for (int i = 0; i < station.size(); i++)
			sites.addLocation(user, station.getPosition(i), siteid);

		src = new File(dir, "incoming");
		src.mkdirs();
	}

	@AfterEach
	void dropSchema() throws Exception
	{
		for (String alias : new String[] { "wellalin", "tallies", "logonservice", "messages", "logservice" })
			DataSourceManager.removeJdbc(alias);
		exec("DROP SCHEMA IF EXISTS " + SCHEMA + " CASCADE");
	}

	/** A data source of PicoCount tally exports whose file names start with the station id. */
	private DataSource dataSource(boolean deleteOnFinish) throws Exception
	{
		DataSourceProperties props = new DataSourceProperties("perm");
		props.setOwner(user.getName());
		props.setInputDirectory(src.getAbsolutePath());
		props.setDecoder("pc_picotxt2");
		props.setStationFileIdentifier("_S3");
		// The first flag deletes the file after loading; the second, running the daily QC, stays
		// off.
		props.setAfterLoading(deleteOnFinish, false);
		DataSource ds = new DataSource(new File(dir, "dltemp"), new File(dir, "content"));
		ds.init(props, new UserTreatmentFileSystem(), service);
		return ds;
	}

	private File write(String name, String content) throws Exception
	{
		File f = new File(src, name);
		Files.writeString(f.toPath(), content);
		return f;
	}

	/**
	 * The title makes this a southbound count. The two hours have totals 9 (5 + 3 + 1) and 2, so
	 * 11 vehicles in all.
	 */
	private static final String SOUTHBOUND_TWO_HOURS = "\"Title:\",\"Southbound Lane 1\"\n\"ID:\",\"PC1\"\nInterval:,60\n"
		+ "Date/Time,#1,#2,#3,Total\n03/05/2024 10:00,5,3,1,9\n03/05/2024 11:00,2,0,0,2\n";

	/** As the loader thread takes a data source's files: while it is ready, the next file is processed. */
	private Map<String, DataSource.DSProcessResult> loadAll(DataSource ds) throws Exception
	{
		Map<String, DataSource.DSProcessResult> results = new HashMap<String, DataSource.DSProcessResult>();
		WimnetProgressMeter meter = WimnetProgressMeter.createDummy(user);
		while (ds.isReady())
		{
			FileInfo info = ds.getNextFile();
			// A file offered again would make the loop run forever, so it fails here instead.
			assertFalse(results.containsKey(info.getName()), "loaded twice: " + info.getName());
			results.put(info.getName(), ds.process(user, info, ds.getTempDirectory(), new PerformanceTimer(ds), meter));
		}
		return results;
	}

	private Map<String, TrafficDataFile.EnumLoadStatus> statuses(DataSource ds) throws Exception
	{
		Map<String, TrafficDataFile.EnumLoadStatus> result = new HashMap<String, TrafficDataFile.EnumLoadStatus>();
		for (FileInfo fi : ds.getAllRawFiles(new ArrayList<>()))
			result.put(fi.getName(), fi.getStatus());
		return result;
	}

	@Test
	void aFileOfTheFolderIsStoredAtItsStationAndMarkedLoaded() throws Exception
	{
		write("S01_0503.txt", SOUTHBOUND_TWO_HOURS);
		DataSource ds = dataSource(false);

		Map<String, DataSource.DSProcessResult> results = loadAll(ds);

		assertEquals(TrafficDataFile.EnumLoadStatus.COMPLETED, results.get("S01_0503.txt").status);
		// the hours went to the southbound position of the station
		TrafficMonitoringStation stored = service.getPs().getPsSite().getStation(PsSiteSingleStationSearchKey.BY_STATIONID, "S01", true);
		int south = stored.getPosition(1).getId();
		assertEquals(5, stored.getPosition(1).getDirection(true));
		// Both hours are stored at the south position, one tally each.
		assertEquals(2, count("SELECT COUNT(*) FROM tallies WHERE loc_id = " + south));
		assertEquals(11, count("SELECT SUM(tally_num) FROM tallies"));
		// the file is registered as imported by this data source, under its station (kept in lower case)
		assertEquals(1, count("SELECT COUNT(*) FROM veh_files WHERE loc_id = 0 AND file_status = 15 AND file_projectid = 'perm' "
			+ "AND site_ownerid = 's01' AND file_name = '/S01_0503.txt' AND file_hours = 2 AND file_vehs = 11"));
		// the raw file stays in the folder, marked loaded, and is not offered again
		assertEquals(TrafficDataFile.EnumLoadStatus.COMPLETED, statuses(ds).get("S01_0503.txt"));
		// The only file is completed, so nothing is left to offer.
		assertFalse(ds.isReady());
	}

	@Test
	void aDataSourceSetToDeleteRemovesTheLoadedFile() throws Exception
	{
		File f = write("S01_0503.txt", SOUTHBOUND_TWO_HOURS);
		DataSource ds = dataSource(true);

		loadAll(ds);

		assertFalse(f.exists());
		assertEquals(2, count("SELECT COUNT(*) FROM tallies"));
		// A deleted file is no longer listed among the source's raw files.
		assertTrue(statuses(ds).isEmpty());
	}

	/**
	 * The hours that a new database stores are read back with their class counts, as the FHWA
	 * class card export reads a location's tallies, the first hour (tally id 0) too.
	 */
	@Test
	void theFirstHourOfANewDatabaseIsReadWithItsClassCounts() throws Exception
	{
		write("S01_0503.txt", SOUTHBOUND_TWO_HOURS);
		loadAll(dataSource(false));
		TrafficMonitoringStation stored = service.getPs().getPsSite().getStation(PsSiteSingleStationSearchKey.BY_STATIONID, "S01", true);
		List<String> hours = new ArrayList<String>();
		service.getPs().getPsVehicleTallies().getProducer(stored.getPosition(1).getId(), null).getTallies(
				TimeUtils.newCalendar(2024, 0, 1).getTimeInMillis(), TimeUtils.newCalendar(2025, 0, 1).getTimeInMillis(),
				true, null, true, new VehicleFilter()
				{
					@Override
					protected boolean doFilter(WimnetTally t)
					{
						hours.add(t.getId() + ":" + t.getVehCount() + "=" + t.getVehClassCount(1) + "+" + t.getVehClassCount(2) + "+" + t.getVehClassCount(3));
						return true;
					}
				});
		// Ids start at 0. The first hour keeps its classes 5 + 3 + 1 = 9.
		assertEquals(List.of("0:9=5+3+1", "1:2=2+0+0"), hours);
	}

	/**
	 * A file of a station the store does not have, and a file the decoder cannot read, are each
	 * left in the folder with a load error, with the reason kept, and nothing of them is stored.
	 */
	@Test
	void filesThatCannotBeLoadedAreLeftWithALoadError() throws Exception
	{
		write("Z99_0503.txt", SOUTHBOUND_TWO_HOURS);
		// The count "five" is not a number, so this file fails to parse, while Z99 fails only on
		// its station.
		write("S01_bad.txt", "\"Title:\",\"Southbound Lane 1\"\nInterval:,60\nDate/Time,#1,Total\n03/05/2024 10:00,five,9\n");
		DataSource ds = dataSource(false);

		Map<String, DataSource.DSProcessResult> results = loadAll(ds);

		assertEquals(TrafficDataFile.EnumLoadStatus.LOAD_ERROR, results.get("Z99_0503.txt").status);
		assertEquals(TrafficDataFile.EnumLoadStatus.LOAD_ERROR, results.get("S01_bad.txt").status);
		Map<String, TrafficDataFile.EnumLoadStatus> statuses = statuses(ds);
		assertEquals(TrafficDataFile.EnumLoadStatus.LOAD_ERROR, statuses.get("Z99_0503.txt"));
		assertEquals(TrafficDataFile.EnumLoadStatus.LOAD_ERROR, statuses.get("S01_bad.txt"));
		// the reason is kept with the file, as the data source screens show it
		assertEquals(TrafficServerExceptionType.siteNotFoundFromProperty.getId(), ds.getFileInfo("/Z99_0503.txt").getErrorId());
		assertEquals(TrafficServerExceptionType.fileReaderParseException.getId(), ds.getFileInfo("/S01_bad.txt").getErrorId());
		assertEquals(0, count("SELECT COUNT(*) FROM tallies"));
		assertEquals(0, count("SELECT COUNT(*) FROM veh_files"));
	}

	/** Stops the loader's thread once it runs (its loop starts by setting that it may run). */
	private static void stop(DataLoader loader) throws Exception
	{
		// Waits up to 100 * 50 ms = 5 s. Closing before the loop starts would be undone when the
		// loop sets that it may run.
		for (int i = 0; i < 100 && !loader.getContinueRunning(); i++)
			Thread.sleep(50);
		loader.close();
	}

	/**
	 * A data source added to the data loader (as the new data source screen and the loadds command
	 * add it) is saved in the data sources topic, and the loader builds it again from there at its
	 * next start, beside its own archive importer and raw-count source (both found by name), ready to
	 * take the files of its folder.
	 */
	@Test
	void theLoaderBuildsASavedDataSourceAgainAtItsNextStart() throws Exception
	{
		DataLoader loader = new DataLoader();
		loader.init(service);
		try
		{
			DataSourceProperties props = new DataSourceProperties("perm");
			props.setOwner(user.getName());
			props.setInputDirectory(src.getAbsolutePath());
			props.setDecoder("pc_picotxt2");
			props.setStationFileIdentifier("_S3");
			props.setIncludeTags(true);
			loader.addDataSource(props);
		}
		finally
		{
			stop(loader);
		}
		// The file is written only after the first loader has stopped, so only the restarted
		// loader can see it.
		write("S01_0503.txt", SOUTHBOUND_TWO_HOURS);

		DataLoader restarted = new DataLoader();
		restarted.init(service);
		try
		{
			DataSource ds = restarted.getDataSource("perm");
			assertEquals(src, ds.getProps().getSourceFolder());
			assertEquals("pc_picotxt2", ds.getProps().getDecoder());
			assertTrue(ds.getProps().getIncludeTags());
			assertTrue(ds.isReady());
			assertEquals("S01", ds.getNextFile().getLoggerId());
			assertNotNull(restarted.getDataSource(DataLoader.ARCHIVE_DSNAME).getSiteFileIdentifier());
			assertNotNull(restarted.getDataSource(DataLoader.RAWCOUNT_DSNAME).getSiteFileIdentifier());
		}
		finally
		{
			stop(restarted);
		}
	}

	/**
	 * A group's data sources, as the dsgroupoff and dsgrouprollyear commands take them, include
	 * the running ones.
	 */
	@Test
	void aGroupHoldsItsRunningSources() throws Exception
	{
		DataLoader loader = new DataLoader();
		loader.init(service);
		try
		{
			DataSourceProperties props = new DataSourceProperties("north1");
			props.setInputDirectory(src.getAbsolutePath());
			props.setDecoder("pc_picotxt2");
			props.setDatasourceGroupTitle("North");
			loader.addDataSource(props);
			assertTrue(loader.getDataSource("north1").getProps().isActive());

			assertEquals(List.of(loader.getDataSource("north1")), loader.getGroups().getDatasources("North"));
		}
		finally
		{
			stop(loader);
		}
	}

	/**
	 * A file uploaded with a message (operation.jsp, actionid=uploaddata, source=trafficdata) to a
	 * data source of the loader is stored in its folder, and the data source's e-mail recipient is
	 * sent an HTML confirmation that names the uploader and carries the message.
	 */
	@Test
	void anUploadWithAMessageIsConfirmedToTheRecipientByHtmlMail() throws Exception
	{
		// Mail goes to GreenMail's port, which is picked at run time.
		BIAS.getConfiguration().setProperty("mail.smtp.host", "127.0.0.1");
		BIAS.getConfiguration().setProperty("mail.smtp.port", Integer.toString(greenMail.getSmtp().getPort()));
		ElementManager em = service.getApplication().getRealm().getElementManager();
		User alice = new User("alice");
		alice.setEmail("alice@example.org");
		// The data source names its recipient by user name, so alice must exist to resolve to her
		// address.
		em.addUser(em.getAdminUser(), alice, "pw", 1L);
		User bob = new User("bob");
		bob.setFirstLastName("Bob", "Roe");
		File upload = new File(dir, "S01_0503.txt");
		Files.writeString(upload.toPath(), SOUTHBOUND_TWO_HOURS);
		// The upload finds the data source through the service's loader, so it has to be set here.
		service.loader = new DataLoader();
		service.loader.init(service);
		try
		{
			DataSourceProperties props = new DataSourceProperties("ds_mail");
			props.setInputDirectory(src.getAbsolutePath());
			props.setDecoder("pc_picotxt2");
			props.setDescription("Mail try");
			// The second flag is off, so the message goes in the body, not as an attachment.
			props.setEmail("alice", false);
			service.loader.addDataSource(props);

			String done = _UploadData.FORMAT.fromId("trafficdata").newUploadItem(service).receive(new ArrayList<File>(List.of(upload)),
				WimnetWebHelper.getRequest(PagesTest.page(HttpServletRequest.class, Map.of("datasource_name", "ds_mail",
					"messagebody", "two new counts from the field"), new StringWriter(), new BiasSession(bob, service.getApplication()))),
				WimnetProgressMeter.createDummy(bob));
			assertEquals("ok", done);
		}
		finally
		{
			stop(service.loader);
		}
		assertTrue(new File(src, "S01_0503.txt").exists());
		MimeMessage[] mails = greenMail.getReceivedMessages();
		assertEquals(1, mails.length);
		assertEquals("alice@example.org", mails[0].getAllRecipients()[0].toString());
		assertEquals("Traffic Server received new data from Bob Roe", mails[0].getSubject());
		assertTrue(mails[0].getContentType().startsWith("text/html"), mails[0].getContentType());
		// The body joins the uploader line, the data source description and the message with <br
		// />.
		assertEquals("Received new data from Bob Roe<br />Data source: Mail try<br />two new counts from the field", mails[0].getContent());
	}
}
