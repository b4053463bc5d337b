package com.google.kml;

/**
 * A KML &lt;IconStyle&gt;: the icon image drawn for points.
 */
public class IconStyle {

	/** the icon image's file name or URL */
	public String href;
}
