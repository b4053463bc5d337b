package com.wellalin.traffic.common;

/**
 * The geometry of a recognized structure: a point, a line or an area.
 */
public enum ShapeType {
	/**
	 * Constant names are lowercase, and name() and valueOf() use them as written.
	 */
	point,
	line,
	area
}
