package com.ixnovia.io.json;

/**
 * A parsed GeoJSON document: a single {@link GeoJSONFeature} or a
 * {@link GeoJSONFeatureCollection}.
 */
public abstract class GeoJSONAbstractType {

	/** true for a Feature, false for a FeatureCollection. */
	public abstract boolean featureOrCollection();
}
