package com.ixnovia.apputils.jdbc;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;

/**
 * The dialect of Oracle (12c and later, for FETCH FIRST); the schema is read from the USER_
 * dictionary views.
 */
public class RDBMS_Oracle extends RDBMS_Idiosyncrasy {

	/**
	 * Oracle sequences give one value at a time, so only blocks of one value can be taken.
	 */
	@Override
	protected long nextValue(Connection c, String sequence, int inc) throws SQLException {
		// NEXTVAL moves by the sequence's own increment, so no block larger than one can be
		// reserved. Zero or negative inc is rejected too.
		if (inc != 1) {
			throw new SQLFeatureNotSupportedException("An Oracle sequence cannot give a block of " + inc + " values: " + sequence);
		}
		// DUAL has one row, so one value comes back.
		return queryLong(c, "SELECT " + sequence + ".NEXTVAL FROM DUAL");
	}

	@Override
	public String getMetaSQL_Exec(META_QUERY query, String param) {
		switch (query) {
			case showtables:
				return "SELECT table_name FROM user_tables ORDER BY table_name";
			case showtable:
				// UPPER matches names that were created unquoted; names created quoted in mixed
				// case do not match.
				return "SELECT column_name, data_type, data_length, nullable, data_default FROM user_tab_columns WHERE table_name = UPPER(" + literal(param) + ") ORDER BY column_id";
			case showgenerators:
				return "SELECT sequence_name, last_number FROM user_sequences ORDER BY sequence_name";
			case showindexes:
				return "SELECT table_name, index_name, uniqueness FROM user_indexes ORDER BY table_name, index_name";
			case showkeys:
				return "SELECT c.constraint_name, c.constraint_type, cc.column_name FROM user_constraints c"
						+ " JOIN user_cons_columns cc ON cc.constraint_name = c.constraint_name"
						+ " WHERE c.table_name = UPPER(" + literal(param) + ") ORDER BY c.constraint_name, cc.position";
			default:
				// Null means this dialect has no SQL for the query.
				return null;
		}
	}
}
