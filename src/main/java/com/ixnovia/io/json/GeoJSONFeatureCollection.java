/*
 * Holds the features of a GeoJSON FeatureCollection in a public mutable list that callers fill
 * directly; iteration walks it in the order features were added.
 */
package com.ixnovia.io.json;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A GeoJSON FeatureCollection: its features in document order.
 */
public class GeoJSONFeatureCollection extends GeoJSONAbstractType implements Iterable<GeoJSONFeature> {

	public final List<GeoJSONFeature> features = new ArrayList<>();

	@Override
	public boolean featureOrCollection() {
		return false;
	}

	@Override
	public Iterator<GeoJSONFeature> iterator() {
		return features.iterator();
	}
}
