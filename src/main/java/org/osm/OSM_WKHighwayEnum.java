package org.osm;

/**
 * The well-known values of the OpenStreetMap "highway" key for ways, as the OSM map features list
 * them.
 */
public enum OSM_WKHighwayEnum {
	// roads
	motorway, trunk, primary, secondary, tertiary, unclassified, residential,
	// link roads
	motorway_link, trunk_link, primary_link, secondary_link, tertiary_link,
	// special road types
	living_street, service, pedestrian, track, bus_guideway, escape, raceway, road, busway,
	// paths
	footway, bridleway, steps, corridor, path, cycleway,
	// lifecycle
	construction, proposed;

	/**
	 * @return the constant for a highway tag value, or null when the value is missing or not a
	 *         well-known one
	 */
	static OSM_WKHighwayEnum fromTag(String value) {
		if (value == null) {
			return null;
		}
		for (OSM_WKHighwayEnum v : values()) {
			// The match is on the constant's name and is case sensitive, so renaming a constant
			// breaks lookup of its tag, and "Primary" gives null.
			if (v.name().equals(value.trim())) {
				return v;
			}
		}
		return null;
	}
}
