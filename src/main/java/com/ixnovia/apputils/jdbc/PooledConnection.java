package com.ixnovia.apputils.jdbc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Properties;

/**
 * A database connection handed out by a JdbcManager. It records who holds it and what it last
 * ran, applies the pool's statement time limit, and hides the differences between databases
 * (sequences, dates, serialized properties). Give it back with DataSourceManager.release.
 */
public class PooledConnection {

	private final JdbcManager pool;
	private final int id;
	private final Connection connection;
	private final long created;

	private Object owner;
	private String lastOwner;
	private String lastSQL;
	private int numberOfStatements;
	private long lastReleased;

	PooledConnection(JdbcManager pool, int id, Connection connection) {
		this.pool = pool;
		this.id = id;
		this.connection = connection;
		this.created = System.currentTimeMillis();
		// A new connection counts as just released, so the first get after opening it skips
		// validation.
		this.lastReleased = this.created;
	}

	Connection getConnection() {
		return connection;
	}

	JdbcManager getPoolManager() {
		return pool;
	}

	synchronized void engage(Object newOwner) {
		// isEngaged tests owner for null, so a null owner is replaced. Otherwise a connection in
		// use would look free.
		this.owner = (newOwner == null) ? "unknown" : newOwner;
	}

	synchronized void disengage() {
		if (owner != null) {
			// Only the string is kept, so the owner object is not held after release.
			lastOwner = String.valueOf(owner);
		}
		owner = null;
		lastReleased = System.currentTimeMillis();
	}

	void closeConnection() {
		try {
			connection.close();
		}
		catch (SQLException ex) {
			// the connection is dropped either way
		}
	}

	private <T extends Statement> T track(T stmt, String sql) throws SQLException {
		synchronized (this) {
			numberOfStatements++;
			// createStatement passes no SQL, so the last prepared SQL stays visible.
			if (sql != null) {
				lastSQL = sql;
			}
		}
		long timeout = pool.getTimeout();
		if (timeout > 0) {
			// The pool counts in milliseconds and JDBC in whole seconds. The value is rounded down
			// but kept at least 1, because 0 would mean no limit: 2500 ms gives 2 s and 300 ms
			// gives 1 s.
			stmt.setQueryTimeout((int) Math.max(1, Math.min(Integer.MAX_VALUE, timeout / 1000L)));
		}
		return stmt;
	}

	public PreparedStatement prepareStatement(String sql) throws SQLException {
		return track(connection.prepareStatement(sql), sql);
	}

	public Statement createStatement() throws SQLException {
		return track(connection.createStatement(), null);
	}

	public void setAutoCommit(boolean autoCommit) throws SQLException {
		connection.setAutoCommit(autoCommit);
	}

	/**
	 * Commits the current transaction; in auto-commit mode every statement is already committed
	 * and nothing is done.
	 */
	public void commit() throws SQLException {
		// JDBC rejects commit and rollback in auto-commit mode, so both are skipped there.
		if (!connection.getAutoCommit()) {
			connection.commit();
		}
	}

	/**
	 * Undoes the current transaction; in auto-commit mode there is nothing to undo.
	 */
	public void rollback() throws SQLException {
		if (!connection.getAutoCommit()) {
			connection.rollback();
		}
	}

	/**
	 * Same as GEN_ID(sequence, 1).
	 */
	public long GEN_ID(String sequence) throws SQLException {
		return GEN_ID(sequence, 1);
	}

	/**
	 * Takes inc consecutive values from the named sequence.
	 * @return the last of the values taken, so they run from the result - inc + 1 to the result
	 */
	public long GEN_ID(String sequence, int inc) throws SQLException {
		synchronized (this) {
			// This is recorded before the call, so it still shows when the sequence call fails.
			lastSQL = "GEN_ID(" + sequence + ", " + inc + ")";
		}
		return pool.getRDBMS().nextValue(connection, sequence, inc);
	}

	/**
	 * Binds the day of the time as an SQL DATE.
	 * @param time milliseconds since 1970
	 */
	public void setDate(PreparedStatement ps, int index, long time) throws SQLException {
		// java.sql.Date takes the day in the JVM's default time zone.
		ps.setDate(index, new java.sql.Date(time));
	}

	/**
	 * Binds the day of the date as an SQL DATE, or NULL when date is null.
	 */
	public void setDate(PreparedStatement ps, int index, java.util.Date date) throws SQLException {
		if (date == null) {
			ps.setNull(index, Types.DATE);
		}
		else {
			setDate(ps, index, date.getTime());
		}
	}

	public void setLong(PreparedStatement ps, int index, long value) throws SQLException {
		ps.setLong(index, value);
	}

	/**
	 * Binds the properties as bytes in the java.util.Properties file format, as read back with
	 * Properties.load(ResultSet.getBinaryStream(index)); null binds NULL.
	 */
	public void setBlob(PreparedStatement ps, int index, Properties props) throws SQLException {
		if (props == null) {
			ps.setNull(index, Types.VARBINARY);
			return;
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			// Even with null comments, store writes a date comment line, which load skips.
			props.store(bytes, null);
		}
		catch (IOException ex) {
			// a ByteArrayOutputStream does not fail
			throw new SQLException(ex);
		}
		ps.setBytes(index, bytes.toByteArray());
	}

	public JdbcManager.DBTYPE getDBType() {
		return pool.getDBType();
	}

	/**
	 * @return the name of the pool (the database alias) this connection belongs to
	 */
	public String getPool() {
		return pool.getName();
	}

	public int getId() {
		return id;
	}

	/**
	 * @return when the connection was opened, in milliseconds since 1970
	 */
	public long getCreated() {
		return created;
	}

	/**
	 * @return true while the connection is handed out
	 */
	public synchronized boolean isEngaged() {
		return owner != null;
	}

	/**
	 * @return true when the database connection is closed
	 */
	public boolean isDead() {
		try {
			// isClosed reports only a close, not a broken link. That is why get also checks idle
			// connections with isValid.
			return connection.isClosed();
		}
		catch (SQLException ex) {
			return true;
		}
	}

	/**
	 * @return milliseconds since the connection was last released (or opened)
	 */
	public synchronized long getTimeSinceLastReleased() {
		return System.currentTimeMillis() - lastReleased;
	}

	/**
	 * @return who holds the connection now, or null when it is free
	 */
	public synchronized String getOwner() {
		return owner == null ? null : String.valueOf(owner);
	}

	/**
	 * @return who held the connection before, or null
	 */
	public synchronized String getLastOwner() {
		return lastOwner;
	}

	public synchronized int getNumberOfStatements() {
		return numberOfStatements;
	}

	public synchronized String getLastSQL() {
		return lastSQL;
	}

	@Override
	public String toString() {
		return pool.getName() + "#" + id;
	}
}
