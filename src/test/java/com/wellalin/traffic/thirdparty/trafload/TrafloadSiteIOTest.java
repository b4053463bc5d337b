/*
 * Formats a station as one comma-separated line under the German default locale, where numbers use
 * decimal commas. The line must still split into exactly 56 fields, so decimal commas must not add
 * fields.
 */
package com.wellalin.traffic.thirdparty.trafload;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.wellalin.traffic.report.ReportTestService;

import java.util.Locale;

import org.junit.jupiter.api.Test;

class TrafloadSiteIOTest {

	@Test
	void aServerWithDecimalCommasWritesTheRecordsFields() {
		// The default locale is saved first so that the finally block can restore it for later
		// tests, even if the assertion fails.
		Locale locale = Locale.getDefault();
		Locale.setDefault(Locale.GERMANY);
		try {
			String line = new TrafloadSiteIO().toString(ReportTestService.station());
			// 56 fields, with doubles such as 0.00
			assertEquals(56, line.split(",", -1).length, line);
		} finally {
			Locale.setDefault(locale);
		}
	}
}
