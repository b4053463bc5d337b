/*
 * Runs the JDBC layer against a live PostgreSQL, registering one pool under ALIAS before all tests
 * and removing it after them. Each test borrows a PooledConnection with DataSourceManager.get and
 * hands it back with release in a finally block, so a failed assertion still returns it to the
 * pool. The tests cover sequence blocks and pool reuse, binding of Properties blobs and dates,
 * printed DDL read back as a table, and circle and polygon WHERE operands built without spatial
 * types.
 */
package com.ixnovia.apputils.jdbc;

import static org.junit.jupiter.api.Assertions.*;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Runs the JDBC layer against the PostgreSQL of this machine (database "test"; the url, user and
 * password can be set with the system properties test.jdbc.url, test.jdbc.user, test.jdbc.password).
 */
class PostgreSQLJdbcTest {

	private static final String ALIAS = "jdbctest";

	@BeforeAll
	static void register() {
		// The url, user and password fall back to the defaults shown when the system properties
		// are unset.
		DataSourceManager.addJdbc(new JdbcManager(ALIAS, "test database", JdbcManager.DBTYPE.postgresql, "org.postgresql.Driver",
				System.getProperty("test.jdbc.url", "jdbc:postgresql://127.0.0.1:5432/test"),
				System.getProperty("test.jdbc.user", "postgres"), System.getProperty("test.jdbc.password", ""), 60000L, false));
	}

	@AfterAll
	static void unregister() {
		DataSourceManager.removeJdbc(ALIAS);
	}

	/**
	 * try-with-resources closes the statement, while the connection stays open for the caller.
	 */
	private static void exec(PooledConnection conn, String sql) throws Exception {
		try (Statement st = conn.createStatement()) {
			st.execute(sql);
		}
	}

	@Test
	void genIdReservesConsecutiveBlocksAndConnectionsAreReused() throws Exception {
		PooledConnection conn = DataSourceManager.get(this, ALIAS);
		try {
			exec(conn, "DROP SEQUENCE IF EXISTS jdbctest_gen");
			exec(conn, "CREATE SEQUENCE jdbctest_gen");
			// a block of 5 is 1..5, and the result is its last value
			assertEquals(5, conn.GEN_ID("jdbctest_gen", 5));
			// A single value follows the block, so the fresh sequence gives 6.
			assertEquals(6, conn.GEN_ID("jdbctest_gen"));
			PooledConnection other = DataSourceManager.get("other", ALIAS);
			try {
				// A second connection with another owner shares the sequence, so its block of 3 is
				// 7..9 and the result is 9.
				assertEquals(9, other.GEN_ID("jdbctest_gen", 3));
			}
			finally {
				DataSourceManager.release(other, null, null);
			}
			// in auto-commit mode a commit does nothing rather than fail
			conn.commit();
			exec(conn, "DROP SEQUENCE jdbctest_gen");
		}
		finally {
			DataSourceManager.release(conn, null, null);
		}
		assertFalse(conn.isEngaged());
		JdbcManager jdbc = DataSourceManager.getJdbc(ALIAS);
		int free = jdbc.getFree();
		// Both conn and other have been released, so at least two connections are free.
		assertTrue(free >= 2);
		// a released connection is handed out again rather than a new one opened
		PooledConnection again = DataSourceManager.get(this, ALIAS);
		try {
			// Taking one connection back lowers the free count by exactly one.
			assertEquals(free - 1, jdbc.getFree());
			assertEquals(ALIAS, again.getPool());
		}
		finally {
			DataSourceManager.release(again, null, null);
		}
		// An alias that was never registered fails with SQLException.
		assertThrows(java.sql.SQLException.class, () -> DataSourceManager.get(this, "no_such_alias"));
	}

	@Test
	void blobPropertiesAndDatesRoundTrip() throws Exception {
		PooledConnection conn = DataSourceManager.get(this, ALIAS);
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			exec(conn, "CREATE TEMPORARY TABLE jdbctest_blob (props BYTEA, day DATE)");
			Properties p = new Properties();
			p.setProperty("colour", "red");
			ps = conn.prepareStatement("INSERT INTO jdbctest_blob (props, day) VALUES (?, ?)");
			// The Properties blob is stored so that Properties.load on the read-back bytes gives
			// an equal set.
			conn.setBlob(ps, 1, p);
			conn.setDate(ps, 2, java.sql.Date.valueOf("2024-02-29"));
			ps.executeUpdate();
			ps.close();
			// getLastSQL gives the text of the last prepared statement.
			assertEquals("INSERT INTO jdbctest_blob (props, day) VALUES (?, ?)", conn.getLastSQL());

			ps = conn.prepareStatement("SELECT props, day FROM jdbctest_blob");
			rs = ps.executeQuery();
			assertTrue(rs.next());
			Properties read = new Properties();
			read.load(rs.getBinaryStream(1));
			assertEquals(p, read);
			assertEquals(java.sql.Date.valueOf("2024-02-29"), rs.getDate(2));
		}
		finally {
			// ps and rs are handed to release along with the connection rather than closed here.
			DataSourceManager.release(conn, ps, rs);
		}
	}

	@Test
	void printedDDLCreatesTheTableThatIsReadBack() throws Exception {
		SQLTable table = new SQLTable("jdbctest_segments");
		table.addCol("segment_id", Types.VARCHAR, 64, null, "Segment", null, 1).notNull();
		table.addCol("year", Types.SMALLINT, -1, null, "Year", null, 1).notNull();
		table.addCol("aadt", Types.DOUBLE, -1, null, "Traffic", null, 1);
		table.setPrimaryKey("jdbctest_segments_pk", new String[] { "segment_id", "year" });
		table.addIndex("jdbctest_segments_idx1", "aadt", false);
		RDBMS_Idiosyncrasy rdbms = JdbcManager.DBTYPE.postgresql.createRDBMS();
		StringWriter ddl = new StringWriter();
		// print_SQL writes statements ending in ';', and the loop below splits on that character
		// and skips the empty piece after the last one.
		new PrintSchema(new PrintWriter(ddl), false, rdbms).print_SQL(table);

		PooledConnection conn = DataSourceManager.get(this, ALIAS);
		try {
			exec(conn, "DROP TABLE IF EXISTS jdbctest_segments");
			for (String sql : ddl.toString().split(";")) {
				if (sql.trim().length() > 0) {
					exec(conn, sql);
				}
			}
			assertTrue(rdbms.getTableNames(conn).contains("jdbctest_segments"));
			// The upper-case name still finds jdbctest_segments.
			SQLTable read = rdbms.getTable(conn, "JDBCTEST_SEGMENTS");
			StringBuilder cols = new StringBuilder();
			for (Iterator<SQLTable.SQLTableColumn> it = read.getColumns(); it.hasNext();) {
				SQLTable.SQLTableColumn col = it.next();
				cols.append(col.getName()).append(' ').append(col.getTypeName(rdbms, true)).append(col.isNotNull() ? " NN" : "").append(';');
			}
			// Types come back under PostgreSQL's own names, with SMALLINT as int2 and DOUBLE as
			// float8, while VARCHAR keeps its length of 64.
			assertEquals("segment_id varchar(64) NN;year int2 NN;aadt float8;", cols.toString());
			assertArrayEquals(new String[] { "segment_id", "year" }, read.getPrimaryKey());
			assertEquals(1, read.getIndexes().size());
			assertEquals("aadt", read.getIndexes().get(0).columns);
			// A missing table gives null, not an exception.
			assertNull(rdbms.getTable(conn, "jdbctest_no_such_table"));
			exec(conn, "DROP TABLE jdbctest_segments");
		}
		finally {
			DataSourceManager.release(conn, null, null);
		}
	}

	/**
	 * Wraps one point in a one-row VALUES table aliased s(lat, lng) so that operands on s.lat and
	 * s.lng resolve, and returns true when that row passes the operand.
	 */
	private static boolean matches(PooledConnection conn, String operand, double lat, double lng) throws Exception {
		try (PreparedStatement ps = conn.prepareStatement("SELECT COUNT(*) FROM (VALUES (" + lat + ", " + lng + ")) AS s(lat, lng) WHERE " + operand);
				ResultSet rs = ps.executeQuery()) {
			rs.next();
			return rs.getInt(1) == 1;
		}
	}

	@Test
	void nonSpatialCircleAndPolygonSelectTheRightPoints() throws Exception {
		SpatialQueryResource spatial = new NonSpatialQueries();
		// These names must match the alias and columns that matches builds.
		String[] fields = { "s.lat", "s.lng" };
		// 10 km around Sydney: 0.08 degrees of latitude is about 8.9 km, 0.1 about 11.1 km
		String circle = spatial.getInsideCircle_SQLWhereOperand(fields, -33.87, 151.21, 10.0);
		// a U shape open to the north: its notch (lat 1..2, lng 1..2) is outside
		List<double[]> u = Arrays.asList(new double[] { 0, 0 }, new double[] { 0, 3 }, new double[] { 2, 3 }, new double[] { 2, 2 },
				new double[] { 1, 2 }, new double[] { 1, 1 }, new double[] { 2, 1 }, new double[] { 2, 0 });
		String polygon = spatial.getInsidePolygon_SQLWhereOperand(fields, u);
		PooledConnection conn = DataSourceManager.get(this, ALIAS);
		try {
			assertTrue(matches(conn, circle, -33.87 + 0.08, 151.21));
			assertFalse(matches(conn, circle, -33.87 - 0.10, 151.21));
			// The lower bar, left arm and right arm of the U are inside, while the notch and a
			// point past lat 2 are not.
			assertTrue(matches(conn, polygon, 0.5, 1.5));
			assertTrue(matches(conn, polygon, 1.5, 0.5));
			assertTrue(matches(conn, polygon, 1.5, 2.5));
			assertFalse(matches(conn, polygon, 1.5, 1.5));
			assertFalse(matches(conn, polygon, 2.5, 0.5));
		}
		finally {
			DataSourceManager.release(conn, null, null);
		}
	}
}
