package com.wellalin.traffic.tagext.laf;

import static org.junit.jupiter.api.Assertions.*;

import bias.security.User;

import com.wellalin.traffic.report.util.MapReportResult;

import java.io.StringWriter;

import org.junit.jupiter.api.Test;

/**
 * The vehicle pattern by class table, as the report output page prints it.
 */
class VehiclePatternByClassDisplayTest {

	@Test
	void defaultOptionsShowPatternsWithVehicles() {
		MapReportResult result = new MapReportResult();
		result.put("2-2", "0 3 1");
		StringWriter out = new StringWriter();

		new VehiclePatternByClassDisplay().print(out, new User("tester"), result);

		// The '>' and '<' around the pattern show it as the whole text of a cell.
		assertTrue(out.toString().contains(">2-2<"), out.toString());
	}
}
