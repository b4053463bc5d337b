/*
 * Runs DBTableSetup.resetVBV against a JDBC driver whose statements only record their SQL. It
 * checks 16 statements in all: a drop of the axles table first and of the vehicle files table at
 * index 7, then createAxles(7) at index 8 through createVehiclesTable(7) at index 15. The driver
 * and the named source are registered before the run and removed in finally.
 */
package com.wellalin.traffic;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ixnovia.apputils.jdbc.DataSourceManager;
import com.ixnovia.apputils.jdbc.JdbcManager;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

class DBTableSetupTest {

	/** A driver for "jdbc:dbtablesetuptest:" whose statements only record the SQL they are given. */
	static class RecordingDriver implements Driver {
		/**
		 * Holds the SQL in the order execute received it, shared by every connection this driver
		 * opens.
		 */
		final List<String> sql = new ArrayList<>();

		@Override
		public Connection connect(String url, Properties info) {
			// A null return for a URL the driver does not accept lets DriverManager try the other
			// registered drivers.
			if (!acceptsURL(url)) {
				return null;
			}
			// The Statement proxy appends the SQL given to each execute call and returns false;
			// every other method returns null.
			Statement stmt = (Statement) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Statement.class },
					(p, m, args) -> {
						if (m.getName().equals("execute")) {
							sql.add((String) args[0]);
							return false;
						}
						return null;
					});
			// Each createStatement call returns the same recording statement, isClosed reports
			// false, and anything else returns null.
			return (Connection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Connection.class },
					(p, m, args) -> m.getName().equals("createStatement") ? stmt : m.getName().equals("isClosed") ? false : null);
		}

		@Override
		public boolean acceptsURL(String url) {
			return url.startsWith("jdbc:dbtablesetuptest:");
		}

		@Override
		public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
			return new DriverPropertyInfo[0];
		}

		@Override
		public int getMajorVersion() {
			return 1;
		}

		@Override
		public int getMinorVersion() {
			return 0;
		}

		@Override
		public boolean jdbcCompliant() {
			return false;
		}

		@Override
		public Logger getParentLogger() {
			return null;
		}
	}

	@Test
	void resetWithCreateNewDropsAndCreatesTheTablesAgain() throws Exception {
		RecordingDriver driver = new RecordingDriver();
		// The JdbcManager entry under the name "dbtablesetuptest" uses the URL prefix this driver
		// accepts, so the setup's connections reach the recorder.
		DriverManager.registerDriver(driver);
		DataSourceManager.addJdbc(new JdbcManager("dbtablesetuptest", "dbtablesetuptest", JdbcManager.DBTYPE.sqlserver, null, "jdbc:dbtablesetuptest:", null, null, 0, false));
		try {
			DBTableSetup setup = new DBTableSetup();
			setup.setup(null, "dbtablesetuptest", null, null);

			setup.resetVBV(7, true, false);

			assertEquals("DROP TABLE VBV_7_AXLES", driver.sql.get(0));
			assertEquals("DROP TABLE VBV_7_VEHICLESFILES", driver.sql.get(7));
			// If the count differs, the message shows the whole list.
			assertEquals(16, driver.sql.size(), String.valueOf(driver.sql));
			assertEquals(setup.createAxles(7), driver.sql.get(8));
			assertEquals(setup.createVehiclesTable(7), driver.sql.get(15));
		}
		finally {
			DataSourceManager.removeJdbc("dbtablesetuptest");
			DriverManager.deregisterDriver(driver);
		}
	}
}
