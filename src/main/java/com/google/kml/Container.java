package com.google.kml;

import java.util.ArrayList;
import java.util.List;

/**
 * A KML 2.2 feature that holds other features (placemarks and folders), in the order they are
 * added.
 */
public abstract class Container {

	/** the &lt;name&gt; of the container, or null */
	public String name;

	/**
	 * Holds only Placemark and Folder objects; KMLWriter casts every entry that is not a Placemark
	 * to Folder.
	 */
	private final List<Object> features = new ArrayList<>();

	/**
	 * Appends an empty placemark to this container and returns it to be filled in.
	 */
	public Placemark addPlacemark() {
		// Added before the caller fills it in; the list keeps the reference, so later changes to
		// it are written.
		Placemark result = new Placemark();
		features.add(result);
		return result;
	}

	/**
	 * Appends a placemark holding a point.
	 *
	 * @param description may be null
	 * @param styleUrl the id of a shared style, or null
	 * @param extrude whether the point is joined to the ground by a line
	 */
	public Placemark addPlacemarkPoint(String name, double latitude, double longitude, String id, String description, String styleUrl, boolean extrude) {
		Placemark result = addPlacemark();
		result.id = id;
		result.name = name;
		result.description = description;
		result.styleUrl = styleUrl;
		Point point = new Point();
		point.coordinate.setLatLng(latitude, longitude);
		point.extrude = extrude;
		result.object = point;
		return result;
	}

	/**
	 * Appends an empty folder with this name and returns it.
	 */
	public Folder addFolder(String name) {
		Folder result = new Folder();
		result.name = name;
		features.add(result);
		return result;
	}

	/** the placemarks and folders, in order */
	List<Object> getFeatures() {
		// The live list, not a copy.
		return features;
	}
}
