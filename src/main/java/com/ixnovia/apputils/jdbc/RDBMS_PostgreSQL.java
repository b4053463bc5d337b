/*
 * Adapts the shared dialect to PostgreSQL. nextValue runs one prepared statement that locks,
 * advances and sets the sequence. getMetaSQL_Exec replaces only the index listing. getSchema reads
 * the connection's current schema, and typeName maps the JDBC types that PostgreSQL names
 * differently, passing the rest to the base class.
 */
package com.ixnovia.apputils.jdbc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

/**
 * The dialect of PostgreSQL.
 */
public class RDBMS_PostgreSQL extends RDBMS_Idiosyncrasy {

	/**
	 * Takes the block under a transaction-level advisory lock keyed by the sequence, so that no
	 * other GEN_ID can take a value between the nextval and the setval.
	 */
	private static final String NEXT_VALUES = "SELECT setval(q.seq, nextval(q.seq) + ? - 1)"
			+ " FROM (SELECT s.seq, pg_advisory_xact_lock(s.seq::oid::bigint) FROM (SELECT CAST(? AS regclass) AS seq) s) q";

	/**
	 * The advisory lock is a transaction-level lock, so it is held until the transaction ends.
	 */
	@Override
	protected long nextValue(Connection c, String sequence, int inc) throws SQLException {
		try (PreparedStatement ps = c.prepareStatement(NEXT_VALUES)) {
			ps.setInt(1, inc);
			// The name is bound, not spliced, and cast to regclass, so the server resolves it; an
			// unknown sequence fails the query.
			ps.setString(2, sequence);
			try (ResultSet rs = ps.executeQuery()) {
				// The FROM is a one-row subquery, so this row always exists. With the sequence at
				// 10 and inc 5, nextval gives 11, setval sets and returns 15, the block's last
				// value.
				rs.next();
				return rs.getLong(1);
			}
		}
	}

	@Override
	public String getMetaSQL_Exec(META_QUERY query, String param) {
		if (query == META_QUERY.showindexes) {
			return "SELECT tablename, indexname, indexdef FROM pg_indexes WHERE schemaname = current_schema() ORDER BY tablename, indexname";
		}
		return super.getMetaSQL_Exec(query, param);
	}

	@Override
	protected String getSchema(Connection c) throws SQLException {
		return c.getSchema();
	}

	@Override
	protected String typeName(int sqlType) {
		switch (sqlType) {
			// PostgreSQL has no TINYINT, so the next wider integer is used.
			case Types.TINYINT:
				return "SMALLINT";
			case Types.BINARY:
			case Types.VARBINARY:
			case Types.LONGVARBINARY:
			case Types.BLOB:
				return "BYTEA";
			case Types.LONGVARCHAR:
			case Types.CLOB:
				return "TEXT";
			default:
				return super.typeName(sqlType);
		}
	}
}
