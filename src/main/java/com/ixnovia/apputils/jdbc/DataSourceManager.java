package com.ixnovia.apputils.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The registry of the application's database pools, each known by its alias (such as
 * "wellalin" or "tallies"). Pools are registered with addJdbc by whatever reads the database
 * settings.
 */
public final class DataSourceManager {

	private static final Map<String, JdbcManager> pools = new LinkedHashMap<String, JdbcManager>();

	private DataSourceManager() {
	}

	/**
	 * Registers the pool under its name, replacing (and closing) any pool registered under that name.
	 */
	public static void addJdbc(JdbcManager jdbc) {
		JdbcManager old;
		synchronized (pools) {
			// The map is changed under the lock, but the replaced pool is closed outside it, so a
			// slow close does not hold up lookups.
			old = pools.put(jdbc.getName(), jdbc);
		}
		// Registering the same object a second time must not close the pool that stays registered.
		if (old != null && old != jdbc) {
			old.close();
		}
	}

	/**
	 * @return the pool registered under the alias, or null when there is none
	 */
	public static JdbcManager getJdbc(String alias) {
		synchronized (pools) {
			return pools.get(alias);
		}
	}

	/**
	 * Unregisters the pool and closes its connections (those in use as they are released).
	 */
	public static void removeJdbc(String alias) {
		JdbcManager old;
		synchronized (pools) {
			old = pools.remove(alias);
		}
		if (old != null) {
			old.close();
		}
	}

	/**
	 * @return the registered aliases, in the order they were registered
	 */
	public static Iterator<String> getNames() {
		synchronized (pools) {
			// This returns a copy, so callers can iterate without the lock and are not affected by
			// later registrations.
			return new ArrayList<String>(pools.keySet()).iterator();
		}
	}

	/**
	 * Takes a connection from the pool of the alias.
	 * @param owner who takes the connection, shown in the pool's statistics
	 * @throws SQLException when no pool is registered under the alias, or no connection can be opened
	 */
	public static PooledConnection get(Object owner, String alias) throws SQLException {
		JdbcManager jdbc = getJdbc(alias);
		if (jdbc == null) {
			throw new SQLException("No database is registered under the alias " + alias);
		}
		return jdbc.get(owner);
	}

	/**
	 * Closes the result set and the statement, and gives the connection back to its pool; any of
	 * them may be null. Failures to close are ignored, so this can be called from finally blocks.
	 */
	public static void release(PooledConnection conn, Statement stmt, ResultSet rs) {
		if (rs != null) {
			try {
				rs.close();
			}
			catch (SQLException ex) {
				// closing only frees resources
			}
		}
		if (stmt != null) {
			try {
				stmt.close();
			}
			catch (SQLException ex) {
				// closing only frees resources
			}
		}
		if (conn != null) {
			// The connection goes back to the pool it came from, not to the pool now under its
			// alias. A pool that has been replaced or removed closes it instead of keeping it.
			conn.getPoolManager().release(conn);
		}
	}

	/**
	 * Closes the free connections of every pool; connections in use are left open.
	 */
	public static void closeFreeConnections() {
		ArrayList<JdbcManager> all;
		synchronized (pools) {
			// The pools are copied so that their connections are closed without holding the
			// registry lock.
			all = new ArrayList<JdbcManager>(pools.values());
		}
		for (JdbcManager jdbc : all) {
			try {
				jdbc.killConnections(true, false, true);
			}
			catch (SQLException ex) {
				// not thrown when quietly is true
			}
		}
	}
}
