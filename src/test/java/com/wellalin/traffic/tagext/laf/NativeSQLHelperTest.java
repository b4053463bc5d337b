/*
 * Loads a query file holding only an SQL line and an alias line and checks that the delimiter and
 * the null value keep their defaults.
 */
package com.wellalin.traffic.tagext.laf;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NativeSQLHelperTest {

	@TempDir
	File dir;

	@Test
	void queryFileWithOnlySqlAndAliasKeepsDefaultDelimiterAndNullValue() throws Exception {
		File f = new File(dir, "q.sql");
		// No delimiter or null value lines follow the SQL and the alias.
		Files.writeString(f.toPath(), "SELECT 1\nwellalin\n");
		NativeSQLHelper.QueryFile qf = NativeSQLHelper.QueryFile.load(f);
		assertEquals(",", qf.delim);
		assertEquals(" ", qf.nullValue);
	}
}
