/*
 * Holds the DDL and statement texts for three stores, plus the helpers that open connections,
 * create tables and pick the next key. Each store's tables are created from its array by
 * createTables, and every statement names its table by name. Keys are not generated by the
 * database: an insert takes its id from nextId. Rows in one table refer to another by name, not by
 * id, as in user groups, permissions and user log rows.
 */
package com.caldelin.bias.impl;

import bias.app.BiasDatasourceException;

import com.ixnovia.apputils.jdbc.DataSourceManager;
import com.ixnovia.apputils.jdbc.JdbcManager;
import com.ixnovia.apputils.jdbc.PooledConnection;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The SQL of the framework's database stores: the realm (data source "logonservice"), the content
 * management service (data source "messages") and the application log (data source
 * "logservice"). Every statement takes its values as parameters.
 */
public class SQL {

	// ------------------------------------------------------------------ realm

	public static final String[] SECURITY_TABLES = {
		"CREATE TABLE IF NOT EXISTS bias_users (user_id INTEGER NOT NULL PRIMARY KEY, user_name VARCHAR(100) NOT NULL, password VARCHAR(100), "
			+ "firstname VARCHAR(100), lastname VARCHAR(100), email VARCHAR(255), phone VARCHAR(50), role VARCHAR(100), created BIGINT, ended BIGINT, active INTEGER)",
		"CREATE TABLE IF NOT EXISTS bias_userattributes (user_id INTEGER NOT NULL, attr_name VARCHAR(100) NOT NULL, attr_value TEXT)",
		"CREATE TABLE IF NOT EXISTS bias_groups (group_id INTEGER NOT NULL PRIMARY KEY, group_name VARCHAR(100) NOT NULL, description VARCHAR(255))",
		"CREATE TABLE IF NOT EXISTS bias_usergroups (user_name VARCHAR(100) NOT NULL, group_name VARCHAR(100) NOT NULL)",
		"CREATE TABLE IF NOT EXISTS bias_resources (resource_id INTEGER NOT NULL PRIMARY KEY, resource_name VARCHAR(255) NOT NULL, description VARCHAR(255))",
		"CREATE TABLE IF NOT EXISTS bias_permissions (resource_name VARCHAR(255) NOT NULL, group_name VARCHAR(100) NOT NULL, can_read INTEGER, can_write INTEGER)"
	};

	/**
	 * Shared column list: every user query returns these ten columns in this order, so a reader
	 * can map a row by index. SQL_GET_USERS_BYGROUP lists the same columns through the alias u.
	 */
	public static final String SQL_USER_COLUMNS = "SELECT user_id, user_name, firstname, lastname, email, phone, role, created, ended, active FROM bias_users";
	public static final String SQL_GET_USER = SQL_USER_COLUMNS + " WHERE user_name = ?";
	public static final String SQL_GET_USERS = SQL_USER_COLUMNS + " ORDER BY user_name";
	public static final String SQL_GET_USERS_BYGROUP = "SELECT u.user_id, u.user_name, u.firstname, u.lastname, u.email, u.phone, u.role, u.created, u.ended, u.active "
		+ "FROM bias_users u, bias_usergroups ug WHERE u.user_name = ug.user_name AND ug.group_name = ? ORDER BY u.user_name";
	public static final String SQL_GET_USER_BYEMAIL = SQL_USER_COLUMNS + " WHERE LOWER(email) = ?";
	/**
	 * The password column is not in SQL_USER_COLUMNS; this is the only query here that reads it.
	 */
	public static final String SQL_GET_PASSWORD = "SELECT password FROM bias_users WHERE user_name = ?";
	/**
	 * Eleven parameters in column order; user_id is supplied by the caller, for example from
	 * nextId on bias_users.user_id.
	 */
	public static final String SQL_ADD_USER = "INSERT INTO bias_users (user_id, user_name, password, firstname, lastname, email, phone, role, created, ended, active) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
	public static final String SQL_SET_USER_ACTIVE = "UPDATE bias_users SET active = ? WHERE user_name = ?";
	/**
	 * This update is keyed by user_id, whereas SQL_SET_USER_ACTIVE is keyed by user_name. It
	 * leaves the password, created, ended and active columns unchanged.
	 */
	public static final String SQL_UPDATE_USER = "UPDATE bias_users SET firstname = ?, lastname = ?, email = ?, phone = ?, role = ? WHERE user_id = ?";
	public static final String SQL_GET_ATTRIBUTES = "SELECT attr_name, attr_value FROM bias_userattributes WHERE user_id = ?";
	/**
	 * Removes every attribute of one user; with one SQL_ADD_ATTRIBUTE per name afterwards, the
	 * whole set can be rewritten.
	 */
	public static final String SQL_DELETE_ATTRIBUTES = "DELETE FROM bias_userattributes WHERE user_id = ?";
	public static final String SQL_ADD_ATTRIBUTE = "INSERT INTO bias_userattributes (user_id, attr_name, attr_value) VALUES (?, ?, ?)";

	public static final String SQL_GET_GROUP = "SELECT group_id, group_name, description FROM bias_groups WHERE group_name = ?";
	public static final String SQL_GET_GROUPS = "SELECT group_id, group_name, description FROM bias_groups ORDER BY group_name";
	/**
	 * Membership rows hold names, so groups are joined on group_name and filtered on user_name,
	 * then ordered by group name.
	 */
	public static final String SQL_GET_GROUPS_BYUSER = "SELECT g.group_id, g.group_name, g.description FROM bias_groups g, bias_usergroups ug "
		+ "WHERE g.group_name = ug.group_name AND ug.user_name = ? ORDER BY g.group_name";
	public static final String SQL_ADD_GROUP = "INSERT INTO bias_groups (group_id, group_name, description) VALUES (?, ?, ?)";
	/**
	 * One or more rows back means the user is in the group; an empty result means not.
	 */
	public static final String SQL_IS_MEMBER = "SELECT user_name FROM bias_usergroups WHERE user_name = ? AND group_name = ?";
	public static final String SQL_ADD_MEMBER = "INSERT INTO bias_usergroups (user_name, group_name) VALUES (?, ?)";

	public static final String SQL_GET_RESOURCE = "SELECT resource_id, resource_name, description FROM bias_resources WHERE resource_name = ?";
	public static final String SQL_GET_RESOURCES = "SELECT resource_id, resource_name, description FROM bias_resources ORDER BY resource_name";
	public static final String SQL_ADD_RESOURCE = "INSERT INTO bias_resources (resource_id, resource_name, description) VALUES (?, ?, ?)";
	public static final String SQL_UPDATE_RESOURCE = "UPDATE bias_resources SET description = ? WHERE resource_name = ?";
	/**
	 * Removes only the resource row; its permissions are a separate delete by the same name in
	 * SQL_DELETE_RESOURCE_PERMISSIONS.
	 */
	public static final String SQL_DELETE_RESOURCE = "DELETE FROM bias_resources WHERE resource_name = ?";
	public static final String SQL_DELETE_RESOURCE_PERMISSIONS = "DELETE FROM bias_permissions WHERE resource_name = ?";

	/**
	 * Returns the read and write flags of one resource and group pair, or no row when none were
	 * granted.
	 */
	public static final String SQL_GET_PERMISSION = "SELECT can_read, can_write FROM bias_permissions WHERE resource_name = ? AND group_name = ?";
	public static final String SQL_ADD_PERMISSION = "INSERT INTO bias_permissions (resource_name, group_name, can_read, can_write) VALUES (?, ?, ?, ?)";
	/**
	 * An UPDATE changes only an existing row; a pair without one must first be inserted with
	 * SQL_ADD_PERMISSION. The same holds for SQL_SET_WRITE.
	 */
	public static final String SQL_SET_READ = "UPDATE bias_permissions SET can_read = ? WHERE resource_name = ? AND group_name = ?";
	public static final String SQL_SET_WRITE = "UPDATE bias_permissions SET can_write = ? WHERE resource_name = ? AND group_name = ?";
	/**
	 * Returns one row for each of the user's groups that has a permission on the resource. A user
	 * in two groups granted (1,0) and (0,1) gets both rows, and the caller combines them.
	 */
	public static final String SQL_GET_USER_PERMISSIONS = "SELECT p.can_read, p.can_write FROM bias_permissions p, bias_usergroups ug "
		+ "WHERE p.group_name = ug.group_name AND ug.user_name = ? AND p.resource_name = ?";
	/**
	 * Ordered by resource, then group, so the export lists each resource's grants together.
	 */
	public static final String SQL_GET_PERMISSIONS = "SELECT resource_name, group_name, can_read, can_write FROM bias_permissions ORDER BY resource_name, group_name";

	// ------------------------------------------------------------------ content

	public static final String[] CONTENT_TABLES = {
		"CREATE TABLE IF NOT EXISTS bias_topics (topic_id INTEGER NOT NULL PRIMARY KEY, app_name VARCHAR(100) NOT NULL, topic_name VARCHAR(100) NOT NULL, "
			+ "description VARCHAR(255), topic_type VARCHAR(20), searchable INTEGER)",
		"CREATE TABLE IF NOT EXISTS bias_topicprofile (topic_id INTEGER NOT NULL, part_name VARCHAR(100) NOT NULL, part_value TEXT)",
		"CREATE TABLE IF NOT EXISTS bias_messages (msg_id INTEGER NOT NULL PRIMARY KEY, app_name VARCHAR(100) NOT NULL, topic_id INTEGER NOT NULL, "
			+ "msgtime BIGINT, msg_name VARCHAR(255), owner VARCHAR(100), description TEXT, shouldindex INTEGER)",
		"CREATE TABLE IF NOT EXISTS bias_messagekeys (msg_id INTEGER NOT NULL, key_name VARCHAR(100) NOT NULL, key_value TEXT)"
	};

	/** app name, topic name: topic id */
	public static final String SQL_GETTOPICID_BYNAME = "SELECT topic_id FROM bias_topics WHERE app_name = ? AND topic_name = ?";
	/**
	 * Topic names are unique only within an application, so both app_name and topic_name are
	 * given.
	 */
	public static final String SQL_GET_TOPIC_BYNAME = "SELECT topic_id, topic_name, description, topic_type, searchable FROM bias_topics WHERE app_name = ? AND topic_name = ?";
	public static final String SQL_GET_TOPICPROFILE = "SELECT part_name, part_value FROM bias_topicprofile WHERE topic_id = ?";
	public static final String SQL_ADD_TOPIC = "INSERT INTO bias_topics (topic_id, app_name, topic_name, description, topic_type, searchable) VALUES (?, ?, ?, ?, ?, ?)";
	public static final String SQL_ADD_TOPICPROFILE = "INSERT INTO bias_topicprofile (topic_id, part_name, part_value) VALUES (?, ?, ?)";

	/** app name, topic id, from and to time: id, time, name, owner of each message */
	public static final String SQL_GET_TOPICMESSAGES_BYID = "SELECT msg_id, msgtime, msg_name, owner FROM bias_messages "
		+ "WHERE app_name = ? AND topic_id = ? AND msgtime >= ? AND msgtime <= ? ORDER BY msgtime, msg_id";
	/** message id: name and value of each key part */
	public static final String SQL_GET_TOPICMESSAGEKEY = "SELECT key_name, key_value FROM bias_messagekeys WHERE msg_id = ?";
	/**
	 * Ordered by time, then id, so messages with the same msgtime keep a stable order.
	 */
	public static final String SQL_GET_MESSAGES = "SELECT msg_id, msgtime, msg_name, owner, description FROM bias_messages WHERE app_name = ? AND topic_id = ? ORDER BY msgtime, msg_id";
	public static final String SQL_GET_MESSAGE = "SELECT msg_id, msgtime, msg_name, owner, description FROM bias_messages WHERE app_name = ? AND topic_id = ? AND msg_id = ?";
	public static final String SQL_ADD_MESSAGE = "INSERT INTO bias_messages (msg_id, app_name, topic_id, msgtime, msg_name, owner, description, shouldindex) VALUES (?, ?, ?, ?, ?, ?, ?, ?)";
	/**
	 * Eight parameters: the five new values first, then app name, topic id and message id as the
	 * key.
	 */
	public static final String SQL_UPDATE_MESSAGE = "UPDATE bias_messages SET msgtime = ?, msg_name = ?, owner = ?, description = ?, shouldindex = ? WHERE app_name = ? AND topic_id = ? AND msg_id = ?";
	/**
	 * Removes only the message row; its keys are deleted by msg_id with SQL_DELETE_MESSAGEKEYS.
	 */
	public static final String SQL_DELETE_MESSAGE = "DELETE FROM bias_messages WHERE app_name = ? AND topic_id = ? AND msg_id = ?";
	public static final String SQL_ADD_MESSAGEKEY = "INSERT INTO bias_messagekeys (msg_id, key_name, key_value) VALUES (?, ?, ?)";
	public static final String SQL_DELETE_MESSAGEKEYS = "DELETE FROM bias_messagekeys WHERE msg_id = ?";

	// ------------------------------------------------------------------ application log

	public static final String[] LOG_TABLES = {
		"CREATE TABLE IF NOT EXISTS applog (app_name VARCHAR(100) NOT NULL, user_name VARCHAR(100), logtime BIGINT NOT NULL, info TEXT, category VARCHAR(100))"
	};
	/**
	 * user_name may be null; the log queries below tell user rows from application rows by IS
	 * NULL.
	 */
	public static final String SQL_ADD_LOG = "INSERT INTO applog (app_name, user_name, logtime, info, category) VALUES (?, ?, ?, ?, ?)";
	/** app name, from time: the user log (rows with a user) in time order */
	public static final String SQL_GET_USERLOG = "SELECT user_name, logtime, info, category FROM applog WHERE app_name = ? AND user_name IS NOT NULL AND logtime >= ? ORDER BY logtime";
	/** app name, from time: the application log (rows without a user) in time order */
	public static final String SQL_GET_APPLOG = "SELECT user_name, logtime, info, category FROM applog WHERE app_name = ? AND user_name IS NULL AND logtime >= ? ORDER BY logtime";
	/** app name, from time: both logs in time order */
	public static final String SQL_GET_BOTHLOGS = "SELECT user_name, logtime, info, category FROM applog WHERE app_name = ? AND logtime >= ? ORDER BY logtime";

	// ------------------------------------------------------------------ helpers

	/**
	 * Takes a connection of the data source; a data source that cannot be reached is reported as
	 * a BiasDatasourceException naming its server.
	 */
	public static PooledConnection connect(Object owner, String dataSource) throws BiasDatasourceException {
		try {
			return DataSourceManager.get(owner, dataSource);
		} catch (SQLException ex) {
			JdbcManager jdbc = DataSourceManager.getJdbc(dataSource);
			// When no JdbcManager is registered for the alias, the server is reported as "?"; the
			// SQLException is kept as the cause.
			throw new BiasDatasourceException(jdbc == null ? "?" : server(jdbc.getUrl()), dataSource, ex);
		}
	}

	/**
	 * The host (and port) of a JDBC URL such as jdbc:postgresql://host:5432/db, else the URL.
	 */
	static String server(String url) {
		int start = url.indexOf("//");
		if (start < 0)
			return url;
		int end = url.indexOf('/', start + 2);
		return end < 0 ? url.substring(start + 2) : url.substring(start + 2, end);
	}

	/**
	 * Creates the tables of one store in the data source if they do not exist yet.
	 */
	public static void createTables(Object owner, String dataSource, String[] ddl) throws Exception {
		PooledConnection pc = connect(owner, dataSource);
		try {
			// Statements run in array order, so a table is created before any later statement that
			// relies on it. The first failure stops the rest, and IF NOT EXISTS makes a rerun
			// harmless.
			for (String statement : ddl) {
				PreparedStatement ps = pc.prepareStatement(statement);
				try {
					ps.execute();
				} finally {
					// Each statement is closed in its own finally, so a failing CREATE still
					// closes its statement before the exception leaves.
					ps.close();
				}
			}
		} finally {
			// Statements are already closed, so only the connection is passed, with nulls for
			// statement and result set.
			DataSourceManager.release(pc, null, null);
		}
	}

	/**
	 * The next free value of an integer key column: one above the largest in use, 1 for an empty
	 * table. Callers hold the lock of their store while they insert with it.
	 */
	public static int nextId(PooledConnection pc, String table, String column) throws Exception {
		// Table and column are joined into the text because JDBC placeholders stand only for
		// values, not for names.
		PreparedStatement ps = pc.prepareStatement("SELECT MAX(" + column + ") FROM " + table);
		ResultSet rs = null;
		try {
			rs = ps.executeQuery();
			// MAX over an empty table gives one row holding NULL; getInt returns 0 for it, so the
			// result is 1. A largest id of 41 gives 42.
			return rs.next() ? rs.getInt(1) + 1 : 1;
		} finally {
			// rs stays null when executeQuery throws, so only the statement is closed then.
			if (rs != null)
				rs.close();
			ps.close();
		}
	}
}
