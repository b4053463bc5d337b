package com.google.kml;

import java.util.ArrayList;
import java.util.List;

/**
 * A KML &lt;Document&gt;: a container that also holds the shared styles its placemarks refer to
 * by styleUrl.
 */
public class Document extends Container {

	/**
	 * Written after the name and before the features, in the order they were added.
	 */
	private final List<Style> styles = new ArrayList<>();

	public void addStyle(Style style) {
		styles.add(style);
	}

	List<Style> getStyles() {
		return styles;
	}
}
