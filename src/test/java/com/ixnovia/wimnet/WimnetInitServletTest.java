/*
 * Runs the init servlet against a local PostgreSQL database with a fresh schema for each test. One
 * test starts from a resource ini file and checks the tallies data source URL, the admin group row
 * and the licence failure recorded in a static field. The other writes an ini whose database
 * settings the framework refuses, and checks the reason it records.
 */
package com.ixnovia.wimnet;

import static org.junit.jupiter.api.Assertions.*;

import com.ixnovia.apputils.jdbc.DataSourceManager;
import com.ixnovia.licensing.LicenseException;
import com.wellalin.traffic.WimnetWebHelper;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletContext;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Collections;
import java.util.Enumeration;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The start as the container runs it: the init servlet reads its ini file, starts the framework on
 * the PostgreSQL test database (schema wimnet_start) and adds the service, which stops at the
 * licence check.
 */
class WimnetInitServletTest {
	/**
	 * The base URL of the test database; the tallies data source is expected to use it with the
	 * schema appended.
	 */
	static final String DB = "jdbc:postgresql://127.0.0.1:5432/test";

	@BeforeEach
	void createSchema() throws Exception {
		// Dropping the schema with its tables and recreating it means each start works on an empty
		// schema. Clearing the static reason keeps a failure from an earlier test from being seen
		// here.
		sql("DROP SCHEMA IF EXISTS wimnet_start CASCADE", "CREATE SCHEMA wimnet_start");
		WimnetWebHelper.notStartedReason = null;
	}

	@AfterEach
	void dropSchema() throws Exception {
		// Cleans up after each test, whether or not it failed.
		sql("DROP SCHEMA IF EXISTS wimnet_start CASCADE");
	}

	@Test
	void startsTheFrameworkAndStopsTheServiceAtTheLicence() throws Exception {
		// The ini file is a resource beside this class, passed by its absolute file path.
		String ini = new File(getClass().getResource("agency.properties").toURI()).getAbsolutePath();
		new WimnetInitServlet().init(config(ini));

		// The service stops at the licence check, so its reason is recorded and it reports no
		// init.
		assertInstanceOf(LicenseException.class, WimnetWebHelper.notStartedReason);
		assertFalse(WimnetWebHelper.hasInit());
		// The current schema is appended as a URL parameter for the tallies source.
		assertEquals(DB + "?currentSchema=wimnet_start", DataSourceManager.getJdbc("tallies").getUrl());
		try (Connection c = DriverManager.getConnection(DB, "postgres", "");
			Statement st = c.createStatement();
			ResultSet rs = st.executeQuery("SELECT user_name FROM wimnet_start.bias_usergroups WHERE group_name = 'admin'")) {
			assertTrue(rs.next());
			assertEquals("admin", rs.getString(1));
		}
	}

	@Test
	void recordsWhyTheFrameworkDidNotStart(@TempDir File dir) throws Exception {
		File ini = new File(dir, "agency.properties");
		// An ini naming the presentation directory, the database URL and the type postgres for the
		// wellalin database.
		Files.writeString(ini.toPath(), "bias.presentationdir = " + dir + "\ndatabase.name.wellalin = " + DB
			+ "\ndatabase.wellalin.type = postgres\n");
		new WimnetInitServlet().init(config(ini.getAbsolutePath()));

		// the framework refuses the unknown database type, and the service is not started
		assertInstanceOf(IllegalArgumentException.class, WimnetWebHelper.notStartedReason);
	}

	/**
	 * A minimal config whose only init parameter is inifile: every other name gives null, and
	 * there is no servlet context.
	 */
	private static ServletConfig config(String inifile) {
		return new ServletConfig() {
			public String getServletName() {
				return "init";
			}

			public ServletContext getServletContext() {
				return null;
			}

			public String getInitParameter(String name) {
				return "inifile".equals(name) ? inifile : null;
			}

			public Enumeration<String> getInitParameterNames() {
				return Collections.enumeration(Collections.singleton("inifile"));
			}
		};
	}

	/**
	 * Runs the statements in order on one connection that is closed afterwards; a failing
	 * statement stops the rest.
	 */
	private static void sql(String... statements) throws Exception {
		try (Connection c = DriverManager.getConnection(DB, "postgres", ""); Statement st = c.createStatement()) {
			for (String s : statements)
				st.execute(s);
		}
	}
}
