package com.ixnovia.apputils;

/**
 * A point on a plane, such as a pixel position; new points come from PointXYMath.newPointXY.
 */
public interface PointXY {

	double getX();

	double getY();

	/**
	 * Replaces both coordinates together; there are no single-axis setters.
	 */
	void set(double x, double y);
}
