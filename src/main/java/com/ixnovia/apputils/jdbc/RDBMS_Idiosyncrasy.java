package com.ixnovia.apputils.jdbc;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.JDBCType;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * The SQL dialect of one kind of database: how to take the first rows of a query, take values
 * from a sequence, name column types and look at the schema. The defaults here follow standard
 * SQL (information_schema, FETCH FIRST); each database's subclass replaces what it does
 * differently. Table structure is read through JDBC's DatabaseMetaData, which every driver has.
 */
public abstract class RDBMS_Idiosyncrasy {

	/**
	 * The schema queries offered by the SQL viewer.
	 */
	public enum META_QUERY {
		/** the tables of the database */
		showtables,
		/** the columns of one table */
		showtable,
		/** the sequences (generators) */
		showgenerators,
		/** the indexes */
		showindexes,
		/** the keys (constraints) of one table */
		showkeys
	}

	/**
	 * Builds a query that returns only the first rows.
	 */
	public interface SelectTopSQLSyntax {
		/**
		 * @param fields the select list
		 * @param table the FROM clause
		 * @param where the condition, or null for none
		 * @param orderBy the ORDER BY list, or null for none
		 * @param top the number of rows to return
		 */
		String toSQL(String fields, String table, String where, String orderBy, int top);
	}

	public RDBMS_Idiosyncrasy() {
	}

	/**
	 * @return " FROM table [WHERE where] [ORDER BY orderBy]"
	 */
	protected static String fromWhereOrder(String table, String where, String orderBy) {
		StringBuilder sb = new StringBuilder(" FROM ").append(table);
		// A blank condition or order is left out, the same as null.
		if (where != null && where.trim().length() > 0) {
			sb.append(" WHERE ").append(where);
		}
		if (orderBy != null && orderBy.trim().length() > 0) {
			sb.append(" ORDER BY ").append(orderBy);
		}
		return sb.toString();
	}

	/**
	 * @return the text as a quoted SQL string literal, quotes doubled
	 */
	protected static String literal(String text) {
		// Through String.valueOf, a null gives the literal 'null'.
		return "'" + String.valueOf(text).replace("'", "''") + "'";
	}

	/**
	 * Standard SQL: "SELECT ... FETCH FIRST n ROWS ONLY".
	 */
	public SelectTopSQLSyntax getSelectTopSQL() {
		return (fields, table, where, orderBy, top) -> "SELECT " + fields + fromWhereOrder(table, where, orderBy) + " FETCH FIRST " + top + " ROWS ONLY";
	}

	/**
	 * @param queryindex the name of a META_QUERY
	 * @param param the table name, for the queries about one table
	 * @return the SQL of the schema query, or null when this database has no such thing
	 */
	public String getMetaSQL(String queryindex, String param) {
		// valueOf matches the constant name exactly and throws IllegalArgumentException for an
		// unknown name.
		return getMetaSQL_Exec(META_QUERY.valueOf(queryindex), param);
	}

	/**
	 * @param param the table name, for the queries about one table
	 * @return the SQL of the schema query, or null when this database has no such thing
	 */
	public String getMetaSQL_Exec(META_QUERY query, String param) {
		switch (query) {
			case showtables:
				return "SELECT table_schema, table_name FROM information_schema.tables WHERE table_type = 'BASE TABLE' ORDER BY table_schema, table_name";
			case showtable:
				// Both sides are lowered, so the table is found whatever case the database stored
				// its name in.
				return "SELECT column_name, data_type, character_maximum_length, is_nullable, column_default FROM information_schema.columns WHERE LOWER(table_name) = LOWER(" + literal(param) + ") ORDER BY ordinal_position";
			case showgenerators:
				return "SELECT sequence_schema, sequence_name FROM information_schema.sequences ORDER BY sequence_schema, sequence_name";
			case showkeys:
				// Joining on the table name as well keeps out constraints with the same name on
				// other tables.
				return "SELECT tc.constraint_name, tc.constraint_type, kcu.column_name FROM information_schema.table_constraints tc"
						+ " JOIN information_schema.key_column_usage kcu ON kcu.constraint_name = tc.constraint_name AND kcu.table_name = tc.table_name"
						+ " WHERE LOWER(tc.table_name) = LOWER(" + literal(param) + ") ORDER BY tc.constraint_name, kcu.ordinal_position";
			case showindexes:
			default:
				// information_schema has no standard view of indexes, so subclasses supply this
				// query where they can.
				return null;
		}
	}

	/**
	 * Takes inc consecutive values from the named sequence, as one block that no other session
	 * can take values from.
	 * @return the last value taken
	 */
	protected abstract long nextValue(Connection c, String sequence, int inc) throws SQLException;

	/**
	 * @return the value of the first row's first column of the query
	 */
	protected static long queryLong(Connection c, String sql) throws SQLException {
		// Both the result set and the statement are closed, including when no row is returned.
		try (java.sql.Statement st = c.createStatement(); ResultSet rs = st.executeQuery(sql)) {
			if (!rs.next()) {
				throw new SQLException("No value returned by " + sql);
			}
			return rs.getLong(1);
		}
	}

	/**
	 * @return the standard SQL name of the java.sql.Types type
	 */
	static String standardTypeName(int sqlType) {
		switch (sqlType) {
			// JDBC's FLOAT is a double-precision type, so it gets the same name as DOUBLE.
			case Types.DOUBLE:
			case Types.FLOAT:
				return "DOUBLE PRECISION";
			default:
				try {
					return JDBCType.valueOf(sqlType).getName();
				}
				catch (IllegalArgumentException ex) {
					// Type codes that JDBCType does not know are named OTHER.
					return "OTHER";
				}
		}
	}

	/**
	 * @return the type name with "(length)" added when asked for and the type takes a length
	 */
	static String addLength(String typeName, int sqlType, int length, boolean withLength) {
		if (!withLength || length <= 0) {
			return typeName;
		}
		switch (sqlType) {
			case Types.CHAR:
			case Types.VARCHAR:
			case Types.NCHAR:
			case Types.NVARCHAR:
			case Types.BINARY:
			case Types.VARBINARY:
				return typeName + "(" + length + ")";
			default:
				return typeName;
		}
	}

	/**
	 * @return this database's name of the java.sql.Types type
	 */
	protected String typeName(int sqlType) {
		return standardTypeName(sqlType);
	}

	/**
	 * @param sqlType a java.sql.Types type
	 * @param length the column length, 0 or less for none
	 * @param withLength add the length, as in "VARCHAR(128)", to the types that take one
	 * @return the type as written in this database's DDL
	 */
	public String getTypeName(int sqlType, int length, boolean withLength) {
		return addLength(typeName(sqlType), sqlType, length, withLength);
	}

	/**
	 * @return the schema whose tables are listed, or null for all
	 */
	protected String getSchema(Connection c) throws SQLException {
		return null;
	}

	/**
	 * @return the names of the tables of the database
	 */
	public ArrayList<String> getTableNames(PooledConnection conn) throws SQLException {
		Connection c = conn.getConnection();
		ArrayList<String> result = new ArrayList<String>();
		// "%" matches every name, and only the type TABLE is asked for, so views are not listed.
		try (ResultSet rs = c.getMetaData().getTables(null, getSchema(c), "%", new String[] { "TABLE" })) {
			while (rs.next()) {
				result.add(rs.getString("TABLE_NAME"));
			}
		}
		return result;
	}

	/**
	 * Reads the columns, primary key and indexes of a table. The name is matched as given, then in
	 * upper and in lower case, as databases keep unquoted names in one case or the other.
	 * @return the table, or null when the database has no such table
	 */
	public SQLTable getTable(PooledConnection conn, String tableName) throws SQLException {
		Connection c = conn.getConnection();
		DatabaseMetaData md = c.getMetaData();
		String schema = getSchema(c);
		String name = null;
		String remarks = null;
		String catalog = null;
		// The name as given is tried first. When it is already in one case, the same name is
		// simply tried twice.
		for (String candidate : new String[] { tableName, tableName.toUpperCase(), tableName.toLowerCase() }) {
			try (ResultSet rs = md.getTables(null, schema, candidate, null)) {
				while (name == null && rs.next()) {
					// the name is a LIKE pattern, so '_' may have matched another character
					if (candidate.equals(rs.getString("TABLE_NAME"))) {
						name = candidate;
						remarks = rs.getString("REMARKS");
						// read the rest from the schema where the table was found
						catalog = rs.getString("TABLE_CAT");
						// The schema is replaced by the one where the table was found, so columns,
						// keys and indexes come from that schema.
						schema = rs.getString("TABLE_SCHEM");
					}
				}
			}
			if (name != null) {
				break;
			}
		}
		if (name == null) {
			return null;
		}

		SQLTable result = new SQLTable(name);
		result.setComment(remarks);
		try (ResultSet rs = md.getColumns(catalog, schema, name, null)) {
			while (rs.next()) {
				// The name is passed as a LIKE pattern again, so only exact matches are kept.
				if (!name.equals(rs.getString("TABLE_NAME"))) {
					continue;
				}
				SQLTable.SQLTableColumn col = result.addCol(rs.getString("COLUMN_NAME"), rs.getInt("DATA_TYPE"), rs.getInt("COLUMN_SIZE"), rs.getString("COLUMN_DEF"), rs.getString("REMARKS"), null, 0);
				col.setNativeTypeName(rs.getString("TYPE_NAME"));
				if (rs.getInt("NULLABLE") == DatabaseMetaData.columnNoNulls) {
					col.notNull();
				}
			}
		}

		String pkName = null;
		// Keyed by KEY_SEQ, so the columns come out in key order whatever order the driver returns
		// them in.
		TreeMap<Integer, String> pkColumns = new TreeMap<Integer, String>();
		try (ResultSet rs = md.getPrimaryKeys(catalog, schema, name)) {
			while (rs.next()) {
				pkName = rs.getString("PK_NAME");
				pkColumns.put(rs.getInt("KEY_SEQ"), rs.getString("COLUMN_NAME"));
			}
		}
		if (!pkColumns.isEmpty()) {
			result.setPrimaryKey(pkName, pkColumns.values().toArray(new String[pkColumns.size()]));
		}

		Map<String, TreeMap<Integer, String>> indexColumns = new LinkedHashMap<String, TreeMap<Integer, String>>();
		Map<String, Boolean> indexUnique = new LinkedHashMap<String, Boolean>();
		// false asks for all indexes, not only unique ones. true lets the driver return statistics
		// that may not be current.
		try (ResultSet rs = md.getIndexInfo(catalog, schema, name, false, true)) {
			while (rs.next()) {
				String indexName = rs.getString("INDEX_NAME");
				// Rows without an index name, statistic rows and the primary key's own index are
				// skipped. The key is already recorded by setPrimaryKey.
				if (indexName == null || rs.getShort("TYPE") == DatabaseMetaData.tableIndexStatistic || indexName.equals(pkName)) {
					continue;
				}
				indexColumns.computeIfAbsent(indexName, k -> new TreeMap<Integer, String>()).put((int) rs.getShort("ORDINAL_POSITION"), rs.getString("COLUMN_NAME"));
				// NON_UNIQUE is the same on every row of one index, so the last row's value is
				// enough.
				indexUnique.put(indexName, !rs.getBoolean("NON_UNIQUE"));
			}
		}
		for (Map.Entry<String, TreeMap<Integer, String>> e : indexColumns.entrySet()) {
			// The LinkedHashMap keeps the indexes in the order the driver first returned them.
			result.addIndex(e.getKey(), String.join(", ", e.getValue().values()), indexUnique.get(e.getKey()));
		}
		return result;
	}
}
