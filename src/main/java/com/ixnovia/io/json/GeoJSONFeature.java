package com.ixnovia.io.json;

import java.util.HashMap;
import java.util.Map;

import com.ixnovia.apputils.LatLngPoint;

/**
 * A GeoJSON Feature: its id (as text, null when absent), geometry and properties.
 */
public class GeoJSONFeature extends GeoJSONAbstractType {

	public String id;
	public GeoJSONParser.Geometry geometry;
	public JSONObjectFacade properties;

	/**
	 * @param properties the feature's properties, or null for none
	 */
	public GeoJSONFeature(String id, GeoJSONParser.Geometry geometry, Map<String, ?> properties) {
		this.id = id;
		this.geometry = geometry;
		// Null properties become an empty map, so properties is never null.
		this.properties = new JSONObjectFacade(properties != null ? properties : new HashMap<String, Object>());
	}

	@Override
	public boolean featureOrCollection() {
		return true;
	}

	public String getID_AsString() {
		return id;
	}

	/** @throws NumberFormatException when the id is missing or not a whole number */
	public long getID_AsLong() {
		if (id == null) {
			throw new NumberFormatException("Feature has no id");
		}
		// Surrounding spaces are ignored. An id such as "12.5" throws NumberFormatException.
		return Long.parseLong(id.trim());
	}

	/** The centre of the geometry (see {@link GeoJSONParser.Geometry#getCenter()}). */
	public LatLngPoint getCenter() {
		// Throws NullPointerException for a feature parsed with a null geometry.
		return geometry.getCenter();
	}
}
