/*
 * Gives the shared JDBC layer SQL Server's dialect: drawing sequence values, writing top-n
 * selects, listing indexes and naming column types, with anything not overridden falling back to
 * RDBMS_Idiosyncrasy.
 */
package com.microsoft.sqlserver;

import com.ixnovia.apputils.jdbc.RDBMS_Idiosyncrasy;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;

/**
 * The dialect of Microsoft SQL Server (2012 and later, for sequences).
 */
public class RDBMS_SQLServer extends RDBMS_Idiosyncrasy {

	public RDBMS_SQLServer() {
	}

	/**
	 * One value with NEXT VALUE FOR; a block with sp_sequence_get_range, which takes it at once.
	 */
	@Override
	protected long nextValue(Connection c, String sequence, int inc) throws SQLException {
		if (inc == 1) {
			return queryLong(c, "SELECT NEXT VALUE FOR " + sequence);
		}
		// The procedure reserves inc values at once and the query returns the block's last value,
		// so a first value of 101 with inc 10 gives 110. NOCOUNT keeps row-count messages from
		// coming before the result, and the cast makes the sql_variant usable in the sum.
		return queryLong(c, "SET NOCOUNT ON; DECLARE @first sql_variant;"
				+ " EXEC sys.sp_sequence_get_range @sequence_name = " + literal(sequence) + ", @range_size = " + inc + ", @range_first_value = @first OUTPUT;"
				+ " SELECT CAST(@first AS bigint) + " + inc + " - 1");
	}

	/**
	 * "SELECT TOP n ..."
	 */
	@Override
	public SelectTopSQLSyntax getSelectTopSQL() {
		// With top 5 and fields "a, b" the text starts "SELECT TOP 5 a, b".
		return (fields, table, where, orderBy, top) -> "SELECT TOP " + top + " " + fields + fromWhereOrder(table, where, orderBy);
	}

	@Override
	public String getMetaSQL_Exec(META_QUERY query, String param) {
		if (query == META_QUERY.showindexes) {
			return "SELECT t.name AS table_name, i.name AS index_name, i.is_unique FROM sys.indexes i"
					+ " JOIN sys.tables t ON t.object_id = i.object_id WHERE i.name IS NOT NULL ORDER BY t.name, i.name";
		}
		return super.getMetaSQL_Exec(query, param);
	}

	@Override
	protected String typeName(int sqlType) {
		// SQL Server's FLOAT is double precision by default, so DOUBLE and FLOAT share it; types
		// not listed keep the base mapping.
		switch (sqlType) {
			case Types.DOUBLE:
			case Types.FLOAT:
				return "FLOAT";
			case Types.BOOLEAN:
				return "BIT";
			case Types.TIMESTAMP:
				return "DATETIME2";
			case Types.LONGVARBINARY:
			case Types.BLOB:
				return "VARBINARY(MAX)";
			case Types.LONGVARCHAR:
			case Types.CLOB:
				return "VARCHAR(MAX)";
			default:
				return super.typeName(sqlType);
		}
	}
}
