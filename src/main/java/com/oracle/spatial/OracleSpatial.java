package com.oracle.spatial;

import com.ixnovia.apputils.jdbc.NonSpatialQueries;

import java.util.List;

/**
 * Spatial conditions for Oracle Spatial geometry columns (SDO_WITHIN_DISTANCE, SDO_RELATE); with a
 * latitude and a longitude column instead, the plain arithmetic of NonSpatialQueries is used.
 */
public class OracleSpatial extends NonSpatialQueries {

	/**
	 * The builder turns {latitude, longitude} into longitude/latitude geometries on SRID 8307.
	 */
	private final Simple2DPatternBuilder builder = new Simple2DPatternBuilder();

	public OracleSpatial() {
	}

	@Override
	public String getInsideCircle_SQLWhereOperand(String[] fields, double lat, double lng, double radiusKm) {
		if (fields.length != 1) {
			return super.getInsideCircle_SQLWhereOperand(fields, lat, lng, radiusKm);
		}
		// The radius stays in kilometres and is labelled with unit=KM rather than turned into
		// metres.
		return "SDO_WITHIN_DISTANCE(" + fields[0] + ", " + builder.Point2D(lat, lng) + ", 'distance=" + radiusKm + " unit=KM') = 'TRUE'";
	}

	@Override
	public String getInsidePolygon_SQLWhereOperand(String[] fields, List<double[]> vertices) {
		if (fields.length != 1) {
			return super.getInsidePolygon_SQLWhereOperand(fields, vertices);
		}
		// ANYINTERACT also matches geometries that only touch the edge. The operators return the
		// string 'TRUE'.
		return "SDO_RELATE(" + fields[0] + ", " + builder.Polygon2D(toCounterClockwiseRing(vertices)) + ", 'mask=ANYINTERACT') = 'TRUE'";
	}

	@Override
	public String getInsertLine(List<double[]> points) {
		// toString writes the geometry as the SQL that constructs it.
		return builder.LineString2D(points).toString();
	}
}
