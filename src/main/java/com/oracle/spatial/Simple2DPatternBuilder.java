package com.oracle.spatial;

import java.util.List;

/**
 * Builds two-dimensional Oracle Spatial geometries in longitude/latitude on WGS 84 (SRID 8307)
 * from {latitude, longitude} positions.
 */
public class Simple2DPatternBuilder {

	/** Oracle's SRID of longitude/latitude on WGS 84 */
	public static final int SRID_WGS84 = 8307;

	public Simple2DPatternBuilder() {
	}

	/**
	 * @return the point, with x the longitude and y the latitude
	 */
	public SDO_GEOMETRY Point2D(double latitude, double longitude) {
		// Oracle's x is the longitude and y the latitude, so the two arguments swap places.
		return new SDO_GEOMETRY(SDO_GEOMETRY.GTYPE_POINT, SRID_WGS84, new double[] { longitude, latitude }, null, null);
	}

	/**
	 * @param latLngs the line's points, {latitude, longitude}
	 */
	public SDO_GEOMETRY LineString2D(List<double[]> latLngs) {
		// {1, 2, 1} means the element starts at ordinate 1 and is a line string of straight
		// segments.
		return new SDO_GEOMETRY(SDO_GEOMETRY.GTYPE_LINE, SRID_WGS84, null, new int[] { 1, 2, 1 }, toOrdinates(latLngs));
	}

	/**
	 * @param ring the outer ring, {latitude, longitude}, closed and counter-clockwise
	 */
	public SDO_GEOMETRY Polygon2D(List<double[]> ring) {
		// {1, 1003, 1} means the element starts at ordinate 1 and is an exterior ring of straight
		// segments.
		return new SDO_GEOMETRY(SDO_GEOMETRY.GTYPE_POLYGON, SRID_WGS84, null, new int[] { 1, 1003, 1 }, toOrdinates(ring));
	}

	private static double[] toOrdinates(List<double[]> latLngs) {
		double[] result = new double[latLngs.size() * 2];
		int i = 0;
		for (double[] p : latLngs) {
			// Each {latitude, longitude} is written as longitude, latitude. For example, {-33.9,
			// 151.2} gives 151.2, -33.9.
			result[i++] = p[1];
			result[i++] = p[0];
		}
		return result;
	}
}
