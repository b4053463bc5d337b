/*
 * Turns per-station file counts into a GeoJSON map and checks that a station becomes a point
 * feature even when its summary holds no counts.
 */
package com.wellalin.traffic.tagext.laf;

import static org.junit.jupiter.api.Assertions.*;

import bias.security.User;

import com.wellalin.traffic.tagext.laf.DatasourceFileInfoLink.FileCountSummary;
import com.wellalin.traffic.tagext.laf.DatasourceFileInfoLink.PrintTableResult;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The data source's station summary: its files per station as GeoJSON points.
 */
class DatasourceStationSummaryTableTest {

	@Test
	void everyStationBecomesAPoint() {
		PrintTableResult files = new PrintTableResult() {
			@Override
			public Map<String, FileCountSummary> getFileCountByStation() {
				// One station with an empty summary.
				return Map.of("st1", new FileCountSummary());
			}
		};

		Map<String, Object> json = new DatasourceStationSummaryTable(new User("admin")).toGeoJSON(files);

		// The station's empty summary still produces a feature.
		assertEquals(1, ((List<?>) json.get("features")).size());
	}
}
