package com.google.kml;

/**
 * A KML &lt;LineString&gt;. Vertex i is lat[i], lon[i] and, when the height array is set, height[i]
 * in meters.
 */
public class LineString {

	/**
	 * The writer reads lon[i] for every i below lat.length.
	 */
	public double[] lat;
	public double[] lon;
	/** may be null, for heights of 0 */
	public double[] height;
	/** follows the terrain between vertices */
	public boolean tessellate;
	/** joins the line to the ground */
	public boolean extrude;
	/** clampToGround, relativeToGround or absolute; null leaves the KML default (clampToGround) */
	public String altitudeMode;

	/**
	 * Makes new, zeroed coordinate arrays for this many vertices.
	 */
	public void setNumberOfPoint(int count) {
		// Replaces all three arrays, so earlier values are lost.
		lat = new double[count];
		lon = new double[count];
		height = new double[count];
	}
}
