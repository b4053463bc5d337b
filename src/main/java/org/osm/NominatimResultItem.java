package org.osm;

import com.ixnovia.apputils.LatLngPoint;

/**
 * One place that the Nominatim geocoder found.
 */
public class NominatimResultItem {

	/** the id of the OSM node, way or relation of the place */
	public long osm_id;
	/** the place's full address, as Nominatim writes it */
	public String display_name;
	/** the place's position */
	public final LatLngPoint point = new LatLngPoint();
}
