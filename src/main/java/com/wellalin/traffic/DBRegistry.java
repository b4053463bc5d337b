/*
 * Holds the connection settings for one registered database: driver, credentials, server, type,
 * pool size, timeout and the database file, whose path is built from a directory and a name.
 * getIBUrl combines the type, server and file path into a JDBC URL. isLocal checks the server name
 * against two loopback spellings.
 */
package com.wellalin.traffic;

import com.ixnovia.apputils.jdbc.JdbcManager;

import java.io.File;

public class DBRegistry {

	public static final String LOCAL_127 = "127.0.0.1";
	public static final String LOCAL_HOST = "localhost";


	private String driver;
	private String userName;
	private String password;
	private JdbcManager.DBTYPE jdbcType;
	private String serverName;
	private File IBFile; // The database file
	private String name;
	private String description;
	
	private int maxConnections;
	private long timeout = 30 * 60 * 1000; // 30 minutes

	public DBRegistry(final JdbcManager.DBTYPE jdbcType) {
		this.jdbcType = jdbcType;
	}

	public String getName() {
		return name;
	}

	public void setServerName(final String newServerName) {
		serverName = newServerName;
	}

	public String getServerName() {
		return serverName;
	}

	/**
	 * The file becomes <directory>/<name>.GDB, so directory /data and name 42 give /data/42.GDB.
	 * getDirectory, getIBFile and getIBUrl depend on this having been called.
	 */
	public void setDirectory(final String newDirectory, final String name) {
		this.name = name;
		IBFile = new File(new File(newDirectory), name + ".GDB");
	}

	public String getDirectory() {
		return IBFile.getParentFile().getAbsolutePath();
	}

	public String getIBUrl() {
		return "jdbc:" + jdbcType.toString() + "://" + getServerName() + "/" + IBFile.getAbsolutePath();
	}

	public File getIBFile() {
		return IBFile;
	}
	
	public JdbcManager.DBTYPE getDBType() {
		return jdbcType;
	}

	public void setDescription(final String newDescription) {
		description = newDescription;
	}

	public String getDescription() {
		return description;
	}

	public boolean isLocal()
	{
		if (LOCAL_127.equals(serverName)) { return true; }
		if (LOCAL_HOST.equals(serverName)) { return true; }

		return false;
	}

	public void setDriver(final String newDriver) {
		driver = newDriver;
	}

	public String getDriver() {
		return driver;
	}

	public void setUserName(final String newUserName) {
		userName = newUserName;
	}

	public String getUserName() {
		return userName;
	}

	public void setPassword(final String newPassword) {
		password = newPassword;
	}

	public String getPassword() {
		return password;
	}

	public void setMaxConnections(final int newMaxConnections) {
		maxConnections = newMaxConnections;
	}

	public int getMaxConnections() {
		return maxConnections;
	}

	public void setTimeout(final long newTimeout) {
		timeout = newTimeout;
	}

	public long getTimeout() {
		return timeout;
	}
}
