package com.ixnovia.io.shp;

import com.ixnovia.io.shp.shapes.Point;

/**
 * Creates shapes from geographic positions.
 */
public final class ShapeFactory {

	private ShapeFactory() {
	}

	/**
	 * A Point at the position (x = longitude, y = latitude) with the given record number.
	 */
	public static ShapefileRecord newPointShape(int number, double latitude, double longitude) {
		// Point takes x before y, so the longitude goes first, the reverse of this method's
		// parameters.
		Point result = new Point(longitude, latitude);
		result.setNumber(number);
		return result;
	}
}
