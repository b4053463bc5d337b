package com.google.kml;

/**
 * A KML &lt;Placemark&gt;: a named feature with one geometry.
 */
public class Placemark {

	public String id;
	public String name;
	/** text or HTML shown in the placemark's balloon */
	public String description;
	/**
	 * the id of a style in the same document, e.g. "band_2"; written as "#band_2". A value that
	 * already holds a '#' (a URL with a fragment) is written as it is.
	 */
	public String styleUrl;
	/** the geometry: a {@link Point} or a {@link LineString} */
	public Object object;
}
