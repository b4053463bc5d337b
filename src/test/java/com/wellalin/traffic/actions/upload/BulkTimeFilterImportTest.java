package com.wellalin.traffic.actions.upload;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import bias.security.User;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The time filter rules of an uploaded CSV file, as the import reads them.
 */
class BulkTimeFilterImportTest {

	@Test
	void eachGroupHoldsTheObjectsOfItsOwnRules(@TempDir File dir) throws Exception {
		File csv = new File(dir, "filters.csv");
		Files.writeString(csv.toPath(),
				",101,roadworks,2023/03/01 00:00,1,true,\"resurfacing\",2023/03/02 00:00\n"
				+ ",102,holidays,2023/12/25 00:00,2,true,\"christmas\",2023/12/26 00:00\n");
		BulkTimeFilterImport data = new BulkTimeFilterImport(csv, null, new User("admin"));
		try {
			// the old rules of these objects are cleared in each group before the new ones go in
			assertArrayEquals(new String[] { "101" }, data.getObjectIds("roadworks"));
			assertArrayEquals(new String[] { "102" }, data.getObjectIds("holidays"));
		} finally {
			data.doClose();
		}
	}
}
