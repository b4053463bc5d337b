package com.sun.glf;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * The point of a rectangle by which it is placed: each anchor is given as a fraction of the width
 * and of the height from the rectangle's top left corner.
 */
public enum Anchor {
	TOP_LEFT(0, 0);

	private final double fx;
	private final double fy;

	Anchor(double fx, double fy) {
		this.fx = fx;
		this.fy = fy;
	}

	/** the anchor's point on the rectangle */
	Point2D pointOn(Rectangle2D r) {
		// fx 0 and fy 0 give (minX, minY), the top left corner. Values of 1 would give the bottom
		// right.
		return new Point2D.Double(r.getMinX() + fx * r.getWidth(), r.getMinY() + fy * r.getHeight());
	}
}
