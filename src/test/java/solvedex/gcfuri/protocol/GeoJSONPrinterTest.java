/*
 * Prints one network segment as GeoJSON, parses the file back and checks the feature collection,
 * the id written as a string, and a line from origin to destination in longitude-latitude order.
 * It also checks the source id, count and owner properties.
 */
package solvedex.gcfuri.protocol;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ixnovia.io.json.SimpleJSONParser;

import solvedex.opengeodb.io.GCNetworkGeoJSON;
import solvedex.traffic.formats.LatLongCoordinate;
import solvedex.traffic.network.GCNetworkSegment;

class GeoJSONPrinterTest {

	@TempDir
	Path dir;

	@Test
	void segmentsAreWrittenAsAnRfc7946FeatureCollectionLongitudeFirst() throws Exception {
		GCNetworkSegment s = new GCNetworkSegment(42);
		s.sourceID = "M1:7";
		s.owner = 3;
		s.attributes.count.value = 12500;
		// The middle vertex is left out: the printer draws origin to destination.
		s.setPoints(new LatLongCoordinate(-37.5, 144.25), new LatLongCoordinate(-37.6, 144.3), new LatLongCoordinate(-37.75, 144.5));
		File f = dir.resolve("segments.geojson").toFile();

		new GCNetworkGeoJSON().printSegments(f, List.of(s));

		Map<String, Object> json = SimpleJSONParser.parseObject(f, "UTF-8");
		assertEquals("FeatureCollection", json.get("type"));
		List<?> features = (List<?>) json.get("features");
		assertEquals(1, features.size());
		Map<?, ?> feature = (Map<?, ?>) features.get(0);
		assertEquals("Feature", feature.get("type"));
		// The numeric segment id 42 is written as the string "42".
		assertEquals("42", feature.get("id"));
		Map<?, ?> geometry = (Map<?, ?>) feature.get("geometry");
		assertEquals("LineString", geometry.get("type"));
		// Each position is longitude first, so the point at latitude -37.5 and longitude 144.25
		// becomes [144.25, -37.5].
		assertEquals(List.of(List.of(144.25, -37.5), List.of(144.5, -37.75)), geometry.get("coordinates"));
		Map<?, ?> properties = (Map<?, ?>) feature.get("properties");
		assertEquals("M1:7", properties.get("sourceid"));
		// The parser returns whole numbers as Long, so the expected values are longs; the segment
		// count appears under the adt key.
		assertEquals(12500L, properties.get("adt"));
		assertEquals(3L, properties.get("owner"));
	}
}
