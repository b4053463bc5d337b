package com.microsoft.sqlserver;

import com.ixnovia.apputils.jdbc.NonSpatialQueries;

import java.util.List;

/**
 * Spatial conditions for SQL Server geography columns (SRID 4326); with a latitude and a
 * longitude column instead, the plain arithmetic of NonSpatialQueries is used.
 */
public class SQLServerGeographySpatial extends NonSpatialQueries {

	private static final int SRID = 4326;

	public SQLServerGeographySpatial() {
	}

	@Override
	public String getInsideCircle_SQLWhereOperand(String[] fields, double lat, double lng, double radiusKm) {
		// One field is a geography column. Any other count means latitude and longitude columns,
		// which the parent handles.
		if (fields.length != 1) {
			return super.getInsideCircle_SQLWhereOperand(fields, lat, lng, radiusKm);
		}
		// geography::Point takes latitude first. STDistance measures in metres, so the radius in
		// km is multiplied by 1000, and 2.5 becomes 2500.0.
		return fields[0] + ".STDistance(geography::Point(" + lat + ", " + lng + ", " + SRID + ")) <= " + (radiusKm * 1000.0);
	}

	/**
	 * The ring is made counter-clockwise, as geography takes the area on the left of the ring to
	 * be the inside.
	 */
	@Override
	public String getInsidePolygon_SQLWhereOperand(String[] fields, List<double[]> vertices) {
		if (fields.length != 1) {
			return super.getInsidePolygon_SQLWhereOperand(fields, vertices);
		}
		// STIntersects returns a bit, hence "= 1". Points on the ring itself match too.
		return fields[0] + ".STIntersects(geography::STGeomFromText('POLYGON((" + toWKTCoordinates(toCounterClockwiseRing(vertices)) + "))', " + SRID + ")) = 1";
	}

	@Override
	public String getInsertLine(List<double[]> points) {
		return "geography::STGeomFromText('LINESTRING(" + toWKTCoordinates(points) + ")', " + SRID + ")";
	}
}
