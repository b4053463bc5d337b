package com.google.kml;

import solvedex.traffic.formats.LatLongCoordinate;

/**
 * A KML &lt;Point&gt;, written as longitude,latitude,altitude.
 */
public class Point {

	public String id;
	/**
	 * Final: set the position in place, as with setLatLng.
	 */
	public final LatLongCoordinate coordinate = new LatLongCoordinate();
	/** joins the point to the ground with a line */
	public boolean extrude;
}
