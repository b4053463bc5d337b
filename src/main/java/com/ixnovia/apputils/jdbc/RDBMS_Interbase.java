/*
 * Supplies the InterBase and Firebird SQL behind the inherited dialect operations. nextValue
 * reserves a block of inc generator values with one GEN_ID query run through queryLong.
 * getSelectTopSQL puts the row limit right after SELECT. getMetaSQL_Exec builds catalog queries
 * over the RDB$ system tables and returns null for any other query.
 */
package com.ixnovia.apputils.jdbc;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * The dialect of InterBase and Firebird, whose generators give blocks of values with GEN_ID and
 * whose schema is kept in the RDB$ system tables.
 */
public class RDBMS_Interbase extends RDBMS_Idiosyncrasy {

	@Override
	protected long nextValue(Connection c, String sequence, int inc) throws SQLException {
		// GEN_ID adds inc to the generator and returns the new value, which is the last of the
		// block: from 10 with inc 5 it returns 15. RDB$DATABASE has one row, so one value comes
		// back.
		return queryLong(c, "SELECT GEN_ID(" + sequence + ", " + inc + ") FROM RDB$DATABASE");
	}

	/**
	 * "SELECT FIRST n ..."
	 */
	@Override
	public SelectTopSQLSyntax getSelectTopSQL() {
		// With fields "id, name" and top 10 the query starts "SELECT FIRST 10 id, name".
		return (fields, table, where, orderBy, top) -> "SELECT FIRST " + top + " " + fields + fromWhereOrder(table, where, orderBy);
	}

	@Override
	public String getMetaSQL_Exec(META_QUERY query, String param) {
		switch (query) {
			case showtables:
				// A system flag of 0 keeps user tables only, and a null view BLR leaves out views.
				return "SELECT RDB$RELATION_NAME FROM RDB$RELATIONS WHERE RDB$SYSTEM_FLAG = 0 AND RDB$VIEW_BLR IS NULL ORDER BY RDB$RELATION_NAME";
			case showtable:
				// Unquoted names are stored in upper case, so the quoted parameter is upper-cased
				// to match.
				return "SELECT rf.RDB$FIELD_NAME, f.RDB$FIELD_TYPE, f.RDB$FIELD_LENGTH, rf.RDB$NULL_FLAG FROM RDB$RELATION_FIELDS rf"
						+ " JOIN RDB$FIELDS f ON f.RDB$FIELD_NAME = rf.RDB$FIELD_SOURCE"
						+ " WHERE rf.RDB$RELATION_NAME = UPPER(" + literal(param) + ") ORDER BY rf.RDB$FIELD_POSITION";
			case showgenerators:
				// User generators may have a null system flag, so both cases count.
				return "SELECT RDB$GENERATOR_NAME FROM RDB$GENERATORS WHERE RDB$SYSTEM_FLAG IS NULL OR RDB$SYSTEM_FLAG = 0 ORDER BY RDB$GENERATOR_NAME";
			case showindexes:
				return "SELECT RDB$RELATION_NAME, RDB$INDEX_NAME, RDB$UNIQUE_FLAG FROM RDB$INDICES WHERE RDB$SYSTEM_FLAG = 0 ORDER BY RDB$RELATION_NAME, RDB$INDEX_NAME";
			case showkeys:
				return "SELECT rc.RDB$CONSTRAINT_NAME, rc.RDB$CONSTRAINT_TYPE, s.RDB$FIELD_NAME FROM RDB$RELATION_CONSTRAINTS rc"
						+ " JOIN RDB$INDEX_SEGMENTS s ON s.RDB$INDEX_NAME = rc.RDB$INDEX_NAME"
						+ " WHERE rc.RDB$RELATION_NAME = UPPER(" + literal(param) + ") ORDER BY rc.RDB$CONSTRAINT_NAME, s.RDB$FIELD_POSITION";
			default:
				return null;
		}
	}
}
