package com.postgre;

import com.ixnovia.apputils.jdbc.NonSpatialQueries;

import java.util.List;

/**
 * Spatial conditions for PostgreSQL with PostGIS, where a position is kept in one geometry column
 * (SRID 4326, longitude then latitude). Distances are measured on the sphere in metres, so a
 * circle is the same size at every latitude. Given a latitude and a longitude column instead, the
 * conditions are those of plain columns.
 */
public class PostGISSpatial extends NonSpatialQueries {

	public static final int SRID = 4326;

	public PostGISSpatial() {
	}

	private static String point(double lat, double lng) {
		// ST_MakePoint takes x then y, so longitude comes first.
		return "ST_SetSRID(ST_MakePoint(" + lng + ", " + lat + "), " + SRID + ")";
	}

	@Override
	public String getInsideCircle_SQLWhereOperand(String[] fields, double lat, double lng, double radiusKm) {
		if (fields.length != 1) {
			return super.getInsideCircle_SQLWhereOperand(fields, lat, lng, radiusKm);
		}
		// Cast to geography, ST_DWithin measures in metres, so the radius is multiplied by 1000,
		// and 1.5 km becomes 1500.0.
		return "ST_DWithin(" + fields[0] + "::geography, " + point(lat, lng) + "::geography, " + (radiusKm * 1000.0) + ")";
	}

	@Override
	public String getInsidePolygon_SQLWhereOperand(String[] fields, List<double[]> vertices) {
		if (fields.length != 1) {
			return super.getInsidePolygon_SQLWhereOperand(fields, vertices);
		}
		// Fewer than three vertices cannot enclose an area, so no SQL is built.
		if (vertices.size() < 3) {
			throw new IllegalArgumentException("A polygon needs at least 3 vertices");
		}
		// The polygon comes first, so a row matches when the polygon contains the column's value.
		// Points on the boundary do not match.
		return "ST_Contains(ST_GeomFromText('POLYGON((" + toWKTCoordinates(toCounterClockwiseRing(vertices)) + "))', " + SRID + "), "
				+ fields[0] + ")";
	}

	/**
	 * @return the line as a geometry value, ST_GeomFromText('LINESTRING(lng lat, ...)', 4326)
	 */
	@Override
	public String getInsertLine(List<double[]> points) {
		return "ST_GeomFromText('LINESTRING(" + toWKTCoordinates(points) + ")', " + SRID + ")";
	}
}
