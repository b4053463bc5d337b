/*
 * Tests the Well-Known Text writers and parsers for points, line strings and polygons, which take
 * and return latitude-longitude arrays while the WKT text holds x then y.
 */
package org.ogc;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class SimpleFeaturesSQLTest {

	@Test
	void writesLongitudeFirstAndReadsBackInLatLngOrder() {
		List<double[]> latLng = Arrays.asList(new double[] { -33.8, 151.2, 12.0 }, new double[] { -33.85, 151.25, 0 });
		// WKT is x y: longitude then latitude; heights are not written; no exponent notation
		assertEquals("LINESTRING(151.2 -33.8,151.25 -33.85)", SimpleFeaturesSQL.LINESTRING.toString(latLng));
		// Latitude 0.00001 and longitude -120 print as -120 with no trailing .0 and 0.00001 with
		// no exponent.
		assertEquals("POINT(-120 0.00001)", SimpleFeaturesSQL.POINT.toString(0.00001, -120, false));

		// as PostGIS's ST_AsText gives it back
		List<double[]> read = SimpleFeaturesSQL.LINESTRING.parseLatLng("LINESTRING(151.2 -33.8,151.25 -33.85)");
		assertArrayEquals(new double[] { -33.8, 151.2 }, read.get(0));
		assertArrayEquals(new double[] { -33.85, 151.25 }, read.get(1));

		List<List<double[]>> lines = SimpleFeaturesSQL.MULTILINESTRING.parseLatLng(
				SimpleFeaturesSQL.MULTILINESTRING.toString(Arrays.asList(latLng, latLng.subList(1, 2))));
		assertEquals(2, lines.size());
		assertEquals(1, lines.get(1).size());
	}

	@Test
	void polygonsAreClosedAndTheParserFollowsTheType() {
		List<double[]> ring = Arrays.asList(new double[] { 0, 0 }, new double[] { 0, 1 }, new double[] { 1, 1 });
		// The lat-lng points (0,0), (0,1), (1,1) become x y pairs 0 0, 1 0, 1 1, and the first
		// point is repeated to close the ring.
		assertEquals("POLYGON((0 0,1 0,1 1,0 0))", SimpleFeaturesSQL.POLYGON.toString(ring));

		String multi = "MULTIPOLYGON(((0 0,1 0,1 1,0 0)),((5 5,6 5,6 6,5 5),(5.2 5.2,5.4 5.2,5.4 5.4,5.2 5.2)))";
		SimpleFeaturesSQL_IO<?> io = SimpleFeaturesSQL.getParser(multi);
		assertTrue(io instanceof MULTIPOLYGON_IO);
		List<List<double[]>> polygons = ((MULTIPOLYGON_IO) io).parseLatLng(multi);
		assertEquals(2, polygons.size());
		// only the outer ring of the second polygon, not its hole
		assertEquals(4, polygons.get(1).size());
		// Point 1 of the outer ring is x 6, y 5, which reads back as latitude 5, longitude 6.
		assertArrayEquals(new double[] { 5, 6 }, polygons.get(1).get(1));

		String z = "SRID=4326;POLYGON Z ((0 0 3,1 0 3,1 1 3,0 0 3))";
		assertTrue(SimpleFeaturesSQL.getParser(z) instanceof POLYGON_IO);
		// The SRID prefix and the Z tag are skipped and the third value is kept as height, so "1 0
		// 3" gives {0, 1, 3}.
		assertArrayEquals(new double[] { 0, 1, 3 }, SimpleFeaturesSQL.POLYGON.parseLatLng(z).get(1));

		// A geometry type with no parser gives null rather than an exception.
		assertNull(SimpleFeaturesSQL.getParser("GEOMETRYCOLLECTION(POINT(1 2))"));
		// A coordinate with only one value is malformed and must be rejected.
		assertThrows(IllegalArgumentException.class, () -> SimpleFeaturesSQL.LINESTRING.parseLatLng("LINESTRING(1 2,3)"));
	}
}
