/*
 * Checks sign-in through the security broker with an account name holding an @, in two modes of
 * wellalin.signin.usegeocountsdb. With true, a fresh PostgreSQL schema is built from the shipped
 * DDL, one users row with a bcrypt hash is stored, and that schema is registered as data source
 * gcusers. With auth2, a separate Java process is started with an accounts file, and its announced
 * address becomes solvedex.auth.url. In both modes a right password must return the user named by
 * the account's taid value, and a wrong one must throw. SigninService applies the settings before
 * it builds its own compatibility options and broker.
 */
package com.wellalin.traffic;

import static org.junit.jupiter.api.Assertions.*;

import bias.app.BIAS;

import com.ixnovia.apputils.jdbc.DataSourceManager;
import com.ixnovia.apputils.jdbc.JdbcManager;
import com.wellalin.traffic.ps.PsBase;

import jakarta.servlet.http.HttpSession;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mindrot.jbcrypt.BCrypt;

/**
 * Sign-in with a SOLVEDEX account (a user name with @) through the security broker, behind the
 * licence (the service as PagesTest makes it), in the modes of wellalin.signin.usegeocountsdb:
 * true checks the users table of data source gcusers, auth2 asks the SOLVEDEX sign-in service
 * (solvedex.auth.url), here the stand-in of stubs/solvedex-auth.
 */
class SOLVEDEXSigninTest
{
	static final String URL = "jdbc:postgresql://127.0.0.1:5432/test";
	/**
	 * Each run drops and rebuilds this schema, so its tables never outlive a test.
	 */
	static final String SCHEMA = "solvedex_signin_test";

	@TempDir
	File dir;

	/** The page service, with the settings read as the service reads them when it starts. */
	static class SigninService extends PagesTest.PageService
	{
		/**
		 * Built only after the settings are stored in the BIAS configuration, so it sees the
		 * sign-in mode under test.
		 */
		final CompatibilityModeOptions signin;
		final TrafficServerSecurityBroker broker;

		/**
		 * Settings come as name and value pairs; an odd count makes settings[i + 1] throw
		 * ArrayIndexOutOfBoundsException.
		 */
		SigninService(File dir, String... settings) throws Exception
		{
			super(dir);
			// the program's own settings, none (the started service reads them from its store)
			getConfiguration().items = new Properties();
			for (int i = 0; i < settings.length; i += 2)
				BIAS.getConfiguration().setProperty(settings[i], settings[i + 1]);
			signin = new CompatibilityModeOptions(BIAS.getConfiguration(), SpatialType.valueOf("normal"), new TrafficServerLicense(this, null));
			broker = new TrafficServerSecurityBroker(this);
		}

		/**
		 * While PageService's constructor runs, signin is still null, so any call made then falls
		 * back to the superclass options.
		 */
		@Override
		public CompatibilityModeOptions getCompatibility()
		{
			// the page service's own broker is made before the settings are
			return signin != null ? signin : super.getCompatibility();
		}

		@Override
		public TrafficServerSecurityBroker getSecurityBroker()
		{
			return broker;
		}
	}

	/**
	 * The handler returns null for every method, so any HttpSession method with a primitive return
	 * type would throw NullPointerException.
	 */
	static HttpSession session()
	{
		return (HttpSession) Proxy.newProxyInstance(SOLVEDEXSigninTest.class.getClassLoader(), new Class<?>[] { HttpSession.class }, (p, m, a) -> null);
	}

	@Test
	void aSOLVEDEXAccountOfTheUsersDatabaseSignsInAsItsTrafficServerUser() throws Exception
	{
		// currentSchema makes the unqualified table names of the DDL and of the INSERT resolve
		// inside the test schema.
		String schemaURL = URL + "?currentSchema=" + SCHEMA;
		try (Connection c = DriverManager.getConnection(URL, "postgres", ""); Statement st = c.createStatement())
		{
			// Dropping first lets a schema left by an aborted run be replaced instead of failing
			// CREATE.
			st.execute("DROP SCHEMA IF EXISTS " + SCHEMA + " CASCADE");
			st.execute("CREATE SCHEMA " + SCHEMA);
		}
		try (InputStream in = PsBase.class.getResourceAsStream("wellalin-postgresql.sql");
			Connection c = DriverManager.getConnection(schemaURL, "postgres", "");
			PreparedStatement st = c.prepareStatement("INSERT INTO users (userid, email, pwhash, taid) VALUES (1001, ?, ?, ?)"))
		{
			// The whole DDL script is sent as one statement string, which the PostgreSQL driver
			// runs statement by statement.
			c.createStatement().execute(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			st.setString(1, "jane@example.org");
			// gensalt gives a random salt, so the stored hash differs on every run; only a bcrypt
			// check against the password can match it.
			st.setString(2, BCrypt.hashpw("s3cret", BCrypt.gensalt()));
			st.setString(3, "admin");
			st.execute();
		}
		SigninService svc = new SigninService(dir, "wellalin.signin.usegeocountsdb", "true");
		DataSourceManager.addJdbc(new JdbcManager("gcusers", "gcusers", JdbcManager.DBTYPE.postgresql, "org.postgresql.Driver", schemaURL, "postgres", null, 0, false));
		try
		{
			// The name is given in mixed case, and the expected result is the taid of the
			// lowercase row.
			assertEquals("admin", svc.getSecurityBroker().login("Jane@example.org", "s3cret", "127.0.0.1", session()).getName());
			assertThrows(Exception.class, () -> svc.getSecurityBroker().login("jane@example.org", "wrong", "127.0.0.1", session()));
		}
		finally
		{
			// The data source is unregistered before the schema it points at is dropped.
			DataSourceManager.removeJdbc("gcusers");
			try (Connection c = DriverManager.getConnection(URL, "postgres", ""); Statement st = c.createStatement())
			{
				st.execute("DROP SCHEMA " + SCHEMA + " CASCADE");
			}
		}
	}

	@Test
	void aSOLVEDEXAccountOfTheSigninServiceSignsInAsItsTrafficServerUser() throws Exception
	{
		File accounts = new File(dir, "accounts.properties");
		Files.writeString(accounts.toPath(), "jane@example.org.password = s3cret\njane@example.org.userid = 1001\n"
			+ "jane@example.org.orgid = 77\njane@example.org.project.12 = 2\njane@example.org.social.ta = admin\n");
		// The program path is relative, so it is resolved against the test's working directory.
		Process stub = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/solvedex-auth/SolvedexAuthStub.java", "0",
			accounts.getAbsolutePath()).redirectErrorStream(true).start();
		try
		{
			// This read blocks until the process prints its first line, or returns null if the
			// process ends first.
			String ready = new BufferedReader(new InputStreamReader(stub.getInputStream())).readLine();
			assertTrue(ready != null && ready.startsWith("listening on "), ready);
			// The text after the prefix becomes the service address the broker is configured with.
			SigninService svc = new SigninService(dir, "wellalin.signin.usegeocountsdb", "auth2", "solvedex.auth.url",
				ready.substring("listening on ".length()));
			assertEquals("admin", svc.getSecurityBroker().login("jane@example.org", "s3cret", "127.0.0.1", session()).getName());
			assertThrows(Exception.class, () -> svc.getSecurityBroker().login("jane@example.org", "wrong", "127.0.0.1", session()));
		}
		finally
		{
			// In finally, so the process is ended even when an assertion fails.
			stub.destroy();
		}
	}
}
