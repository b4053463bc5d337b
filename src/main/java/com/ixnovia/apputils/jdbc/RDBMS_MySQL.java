package com.ixnovia.apputils.jdbc;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * The dialect of MySQL and MariaDB. Sequences are those of MariaDB (10.3 and later).
 */
public class RDBMS_MySQL extends RDBMS_Idiosyncrasy {

	private static final int LOCK_TIMEOUT_SEC = 30;

	/**
	 * Takes the block under a named lock, so that no other GEN_ID can take a value between the
	 * NEXTVAL and the SETVAL.
	 */
	@Override
	protected long nextValue(Connection c, String sequence, int inc) throws SQLException {
		String lock = literal("GEN_ID " + sequence);
		// GET_LOCK gives 1 only when the lock is taken within the timeout; any other result
		// throws, and nothing is released.
		if (queryLong(c, "SELECT GET_LOCK(" + lock + ", " + LOCK_TIMEOUT_SEC + ")") != 1) {
			throw new SQLException("Timed out waiting for the lock on sequence " + sequence);
		}
		try {
			// A block of one needs no SETVAL, so NEXTVAL alone takes it.
			if (inc == 1) {
				return queryLong(c, "SELECT NEXTVAL(" + sequence + ")");
			}
			// With a sequence at 100 stepping by 1 and inc 10, NEXTVAL gives 101 and SETVAL moves
			// to 110 and returns it. The block is 101 to 110, ending at the result as with GEN_ID.
			return queryLong(c, "SELECT SETVAL(" + sequence + ", NEXTVAL(" + sequence + ") + " + inc + " - 1)");
		}
		finally {
			// Released in finally so a failed select does not leave the lock held by this session.
			queryLong(c, "SELECT RELEASE_LOCK(" + lock + ")");
		}
	}

	/**
	 * "SELECT ... LIMIT n"
	 */
	@Override
	public SelectTopSQLSyntax getSelectTopSQL() {
		return (fields, table, where, orderBy, top) -> "SELECT " + fields + fromWhereOrder(table, where, orderBy) + " LIMIT " + top;
	}

	@Override
	public String getMetaSQL_Exec(META_QUERY query, String param) {
		switch (query) {
			case showtables:
				return "SHOW TABLES";
			case showgenerators:
				return "SELECT table_name FROM information_schema.tables WHERE table_schema = DATABASE() AND table_type = 'SEQUENCE' ORDER BY table_name";
			case showindexes:
				return "SELECT table_name, index_name, column_name, non_unique FROM information_schema.statistics WHERE table_schema = DATABASE() ORDER BY table_name, index_name, seq_in_index";
			default:
				return super.getMetaSQL_Exec(query, param);
		}
	}
}
