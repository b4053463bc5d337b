package com.ixnovia.apputils.jdbc;

import com.microsoft.sqlserver.RDBMS_SQLServer;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * A pool of connections to one database, known by its name (the alias under which
 * DataSourceManager keeps it). Connections are opened through java.sql.DriverManager when no
 * free one is left, and kept for reuse once released.
 */
public class JdbcManager {

	/**
	 * The kinds of database; the name of each is its JDBC sub-protocol ("jdbc:postgresql://...").
	 */
	public enum DBTYPE {
		interbase,
		firebirdsql,
		mysql,
		oracle,
		postgresql,
		sqlserver;

		/**
		 * @return a new dialect object for this kind of database
		 */
		public RDBMS_Idiosyncrasy createRDBMS() {
			// Every constant has a case. The default is reached only through postgresql.
			switch (this) {
				case interbase:
				case firebirdsql:
					return new RDBMS_Interbase();
				case mysql:
					return new RDBMS_MySQL();
				case oracle:
					return new RDBMS_Oracle();
				case sqlserver:
					return new RDBMS_SQLServer();
				case postgresql:
				default:
					return new RDBMS_PostgreSQL();
			}
		}
	}

	/**
	 * A free connection idle for longer than this is checked before it is handed out again.
	 */
	private static final long VALIDATE_AFTER_IDLE_MS = 60 * 1000L;
	/**
	 * This is in seconds, the unit Connection.isValid takes.
	 */
	private static final int VALIDATE_TIMEOUT_SEC = 5;

	private final String name;
	private final String description;
	private final DBTYPE dbType;
	private final String driver;
	private final String url;
	private final String userName;
	private final String password;
	private final long timeout;
	private final boolean readOnly;
	private final RDBMS_Idiosyncrasy rdbms;

	private final List<PooledConnection> free = new ArrayList<PooledConnection>();
	private final List<PooledConnection> used = new ArrayList<PooledConnection>();
	private int nextId = 1;
	/** set once the pool is removed from DataSourceManager; released connections are then closed */
	private boolean closed = false;

	/**
	 * @param name the alias of the database
	 * @param description shown with the pool's statistics
	 * @param dbType the kind of database
	 * @param driver the JDBC driver class, loaded when no registered driver accepts the url; may be null
	 * @param url the JDBC url
	 * @param userName null to connect without credentials
	 * @param password the user's password
	 * @param timeout the longest time a statement may run, in milliseconds; 0 or less for no limit
	 * @param readOnly true to open the connections read-only
	 */
	public JdbcManager(String name, String description, DBTYPE dbType, String driver, String url, String userName, String password, long timeout, boolean readOnly) {
		this.name = name;
		this.description = description;
		this.dbType = dbType;
		this.driver = driver;
		this.url = url;
		this.userName = userName;
		this.password = password;
		this.timeout = timeout;
		this.readOnly = readOnly;
		this.rdbms = dbType.createRDBMS();
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public String getUrl() {
		return url;
	}

	public DBTYPE getDBType() {
		return dbType;
	}

	/**
	 * @return the dialect of this database
	 */
	public RDBMS_Idiosyncrasy getRDBMS() {
		return rdbms;
	}

	/**
	 * @return the statement time limit in milliseconds
	 */
	long getTimeout() {
		return timeout;
	}

	/**
	 * Hands out a free connection, or opens a new one when none is free. The connection must be
	 * given back with release (or DataSourceManager.release).
	 * @param owner who takes the connection; its toString() is shown in the pool's statistics
	 */
	public PooledConnection get(Object owner) throws SQLException {
		while (true) {
			PooledConnection candidate;
			synchronized (this) {
				// Connections are taken from the end, so the most recently released one is reused
				// first and is the most likely to skip validation.
				candidate = free.isEmpty() ? null : free.remove(free.size() - 1);
			}
			if (candidate == null) {
				break;
			}
			// Validation runs outside the lock because isValid may wait up to
			// VALIDATE_TIMEOUT_SEC. An unusable connection is closed, and the loop tries the next
			// free one.
			if (isUsable(candidate)) {
				return engage(candidate, owner);
			}
			candidate.closeConnection();
		}
		// opened outside the lock, so a slow database does not hold up the other callers
		Connection c = open();
		int id;
		synchronized (this) {
			// The id is taken only after open succeeds, so a failed open uses up no id. Ids start
			// at 1 and are unique within the pool.
			id = nextId++;
		}
		return engage(new PooledConnection(this, id, c), owner);
	}

	private synchronized PooledConnection engage(PooledConnection conn, Object owner) {
		conn.engage(owner);
		used.add(conn);
		return conn;
	}

	private static boolean isUsable(PooledConnection conn) {
		if (conn.isDead()) {
			return false;
		}
		// A connection released less than a minute ago is handed out without a round trip to the
		// database.
		if (conn.getTimeSinceLastReleased() < VALIDATE_AFTER_IDLE_MS) {
			return true;
		}
		try {
			return conn.getConnection().isValid(VALIDATE_TIMEOUT_SEC);
		}
		catch (SQLException ex) {
			return false;
		}
	}

	private Connection open() throws SQLException {
		// An empty driver name counts as none. The class is loaded only when
		// DriverManager.getDriver finds no registered driver for the url.
		if (driver != null && driver.length() > 0) {
			try {
				DriverManager.getDriver(url);
			}
			catch (SQLException noDriverForUrl) {
				try {
					// registers itself with DriverManager
					Class.forName(driver);
				}
				catch (ClassNotFoundException ex) {
					throw new SQLException("JDBC driver " + driver + " for " + name + " is not available", ex);
				}
			}
		}
		// Without a user name the password is not passed.
		Connection result = (userName == null) ? DriverManager.getConnection(url) : DriverManager.getConnection(url, userName, password);
		if (readOnly) {
			// This is set once, when the connection is opened. Reused connections keep it.
			result.setReadOnly(true);
		}
		return result;
	}

	/**
	 * Takes back a connection handed out by get. A connection that is dead, or that this pool no
	 * longer holds (after killConnections), is closed instead of kept.
	 */
	public void release(PooledConnection conn) {
		if (conn == null) {
			return;
		}
		boolean keep;
		synchronized (this) {
			// A connection is kept only if it was in use here, the pool is not closed and the
			// connection is still open. disengage runs in every case, so the last owner is
			// recorded either way.
			keep = used.remove(conn) && !closed && !conn.isDead();
			conn.disengage();
			if (keep) {
				free.add(conn);
			}
		}
		if (!keep) {
			// The close happens outside the lock, because it may wait on the database.
			conn.closeConnection();
		}
	}

	/**
	 * @return the number of free connections
	 */
	public synchronized int getFree() {
		return free.size();
	}

	/**
	 * @return the number of connections handed out and not yet released
	 */
	public synchronized int getUsed() {
		return used.size();
	}

	public synchronized List<PooledConnection> getFreeConnections() {
		return new ArrayList<PooledConnection>(free);
	}

	public synchronized List<PooledConnection> getUsedConnections() {
		return new ArrayList<PooledConnection>(used);
	}

	/**
	 * Closes connections of this pool. Closed connections that are in use stay with their owner
	 * until released, and are then dropped.
	 * @param freeOnes close the free connections
	 * @param usedOnes close the connections in use
	 * @param quietly ignore failures to close; when false the first failure is thrown once all are closed
	 */
	public void killConnections(boolean freeOnes, boolean usedOnes, boolean quietly) throws SQLException {
		// Connections are collected under the lock and closed after it. Closed connections in use
		// stay in used until their owner releases them; release then finds them dead and drops
		// them.
		List<PooledConnection> toClose = new ArrayList<PooledConnection>();
		synchronized (this) {
			if (freeOnes) {
				toClose.addAll(free);
				free.clear();
			}
			if (usedOnes) {
				toClose.addAll(used);
			}
		}
		SQLException failure = null;
		for (PooledConnection conn : toClose) {
			try {
				// This closes directly rather than through closeConnection, so that failures can
				// be collected.
				conn.getConnection().close();
			}
			catch (SQLException ex) {
				if (failure == null) {
					failure = ex;
				}
			}
		}
		if (failure != null && !quietly) {
			throw failure;
		}
	}

	/**
	 * Closes the free connections and makes the pool close the others as they are released.
	 */
	void close() {
		synchronized (this) {
			// closed is set before the free list is emptied. A release that comes first adds to
			// the list and is then closed by killConnections. A release that comes after sees
			// closed and closes the connection itself. Either way no connection stays open in the
			// list.
			closed = true;
		}
		try {
			killConnections(true, false, true);
		}
		catch (SQLException ex) {
			// not thrown when quietly is true
		}
	}

	@Override
	public String toString() {
		return name + " (" + url + ")";
	}
}
