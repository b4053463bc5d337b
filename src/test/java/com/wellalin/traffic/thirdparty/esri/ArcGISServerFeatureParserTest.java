/*
 * Checks that JSON coordinates written as whole numbers, such as 320000, are read as doubles like
 * the decimal ones. This holds both for a point geometry's x and for the vertices of a path.
 */
package com.wellalin.traffic.thirdparty.esri;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ArcGISServerFeatureParserTest {

	@Test
	void wholeNumberCoordinatesAreRead() throws Exception {
		// projected coordinates in metres, two of them whole numbers
		ArcGISServerFeatureParser.ArcFeature f = new ArcGISServerFeatureParser().convertJSONFeature(
				"{\"attributes\": {\"OBJECTID\": 1}, \"geometry\": {\"x\": 320000, \"y\": 5810000, \"paths\": [[[320000, 5810000.5], [320100.5, 5810100]]]}}");
		assertEquals(320000.0, f.geometry.x);
		ArcGISServerFeatureParser.ArcPath path = f.geometry.paths.get(0);
		assertEquals(320000.0, path.vertices.get(0).x);
		// The second vertex has a whole-number y, 5810100, while its x is decimal.
		assertEquals(5810100.0, path.vertices.get(1).y);
	}
}
