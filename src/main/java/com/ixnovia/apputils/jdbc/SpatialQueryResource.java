package com.ixnovia.apputils.jdbc;

import java.util.List;

/**
 * Writes the spatial parts of SQL for one kind of database. Implementations are loaded by class
 * name, so each has a public no-argument constructor. Coordinates are {latitude, longitude, ...}
 * in decimal degrees.
 */
public interface SpatialQueryResource {

	/**
	 * @param fields one geometry column, or the latitude column and the longitude column
	 * @return a WHERE condition that holds for the rows within radiusKm kilometres of the point
	 */
	String getInsideCircle_SQLWhereOperand(String[] fields, double lat, double lng, double radiusKm);

	/**
	 * @param fields one geometry column, or the latitude column and the longitude column
	 * @param vertices the polygon's corners, {latitude, longitude}; the last joins the first
	 * @return a WHERE condition that holds for the rows inside the polygon
	 */
	String getInsidePolygon_SQLWhereOperand(String[] fields, List<double[]> vertices);

	/**
	 * @param points the line's points, {latitude, longitude}
	 * @return the SQL value of a line through the points, to be stored in a geometry column
	 */
	String getInsertLine(List<double[]> points);
}
