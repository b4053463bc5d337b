/*
 * Runs the vehicle data step of Migrate11to12 on a local PostgreSQL schema built so that reading
 * the vehicle files fails. It then checks that the "tallies" source has no connection in use. The
 * schema is dropped and recreated first, and in finally both the schema and the registered source
 * are removed.
 */
package com.wellalin.traffic._migration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ixnovia.apputils.jdbc.DataSourceManager;
import com.ixnovia.apputils.jdbc.JdbcManager;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

/**
 * The vehicle data step of the migration to version 12, on the PostgreSQL of this machine.
 */
class Migrate11to12Test {

	static final String URL = "jdbc:postgresql://127.0.0.1:5432/test";
	static final String SCHEMA = "migrate11to12_test";

	@Test
	void theTallyConnectionIsGivenBackWhenTheStepFails() throws Exception {
		// currentSchema points unqualified table names at the test schema, both on the vbv
		// connection and on the tallies source.
		String schemaURL = URL + "?currentSchema=" + SCHEMA;
		try (Connection c = DriverManager.getConnection(URL, "postgres", ""); Statement st = c.createStatement()) {
			// IF EXISTS clears a schema left by an earlier run that did not reach its cleanup.
			st.execute("DROP SCHEMA IF EXISTS " + SCHEMA + " CASCADE");
			st.execute("CREATE SCHEMA " + SCHEMA);
			// no file columns, so reading the files fails
			st.execute("CREATE TABLE " + SCHEMA + ".veh_files (site_id INTEGER, site_ownerid VARCHAR(32), loc_id INTEGER)");
			st.execute("CREATE TABLE " + SCHEMA + ".vehicles (veh_id INTEGER CONSTRAINT vehicles_pk PRIMARY KEY)");
		}
		Migrate11to12 migration = new Migrate11to12();
		HashMap<Integer, StationRec> recs = new HashMap<>();
		recs.put(5, new StationRec());
		// locRecs is private, so reflection puts in a map holding one StationRec for id 5, the id
		// passed to doMigrateVBVData.
		Field locRecs = Migrate11to12.class.getDeclaredField("locRecs");
		locRecs.setAccessible(true);
		locRecs.set(migration, recs);
		DataSourceManager.addJdbc(new JdbcManager("tallies", "tallies", JdbcManager.DBTYPE.postgresql, "org.postgresql.Driver", schemaURL, "postgres", null, 0, false));
		try (Connection vbv = DriverManager.getConnection(schemaURL, "postgres", "")) {
			assertThrows(Exception.class, () -> migration.doMigrateVBVData(vbv, 5));
			// A use count of 0 means the step gave the tallies connection back even though it
			// threw.
			assertEquals(0, DataSourceManager.getJdbc("tallies").getUsed());
		}
		finally {
			DataSourceManager.removeJdbc("tallies");
			try (Connection c = DriverManager.getConnection(URL, "postgres", ""); Statement st = c.createStatement()) {
				st.execute("DROP SCHEMA " + SCHEMA + " CASCADE");
			}
		}
	}
}
