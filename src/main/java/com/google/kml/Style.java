package com.google.kml;

/**
 * A shared KML &lt;Style&gt;, referred to from placemarks by its id.
 */
public class Style {

	/**
	 * Written as the id attribute; placemarks point to it as "#" + id.
	 */
	public String id;
	/** may be null */
	public IconStyle iconStyle;
	/** may be null */
	public LineStyle lineStyle;
}
