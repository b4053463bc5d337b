package com.mysql;

import com.ixnovia.apputils.jdbc.NonSpatialQueries;

import java.util.List;

/**
 * Spatial conditions for MySQL and MariaDB geometry columns. The MySQL Geometry spatial type
 * stores a position as a point without an SRID (x longitude, y latitude in degrees), so the values
 * here are made the same way; distances are measured on the sphere in metres
 * (ST_Distance_Sphere). Given a latitude and a longitude column instead, the conditions are those
 * of plain columns.
 */
public class MySQLGeometrySpatial extends NonSpatialQueries {

	public MySQLGeometrySpatial() {
	}

	@Override
	public String getInsideCircle_SQLWhereOperand(String[] fields, double lat, double lng, double radiusKm) {
		if (fields.length != 1) {
			return super.getInsideCircle_SQLWhereOperand(fields, lat, lng, radiusKm);
		}
		// WKT puts x before y, so longitude comes first here, the reverse of the arguments.
		// ST_Distance_Sphere measures in metres, so 1.5 km becomes 1500.0.
		return "ST_Distance_Sphere(" + fields[0] + ", ST_GeomFromText('POINT(" + lng + " " + lat + ")')) <= " + (radiusKm * 1000.0);
	}

	@Override
	public String getInsidePolygon_SQLWhereOperand(String[] fields, List<double[]> vertices) {
		if (fields.length != 1) {
			return super.getInsidePolygon_SQLWhereOperand(fields, vertices);
		}
		// This is checked before any SQL is built. Fewer than three vertices cannot enclose an
		// area.
		if (vertices.size() < 3) {
			throw new IllegalArgumentException("A polygon needs at least 3 vertices");
		}
		// The polygon comes first, so a row matches when the polygon contains the column's value.
		// Points exactly on the edge are not contained.
		return "ST_Contains(ST_GeomFromText('POLYGON((" + toWKTCoordinates(toCounterClockwiseRing(vertices)) + "))'), " + fields[0] + ")";
	}

	/**
	 * @return the line as a geometry value, ST_GeomFromText('LINESTRING(lng lat, ...)')
	 */
	@Override
	public String getInsertLine(List<double[]> points) {
		return "ST_GeomFromText('LINESTRING(" + toWKTCoordinates(points) + ")')";
	}
}
