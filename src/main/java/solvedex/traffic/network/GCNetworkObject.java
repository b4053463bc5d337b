package solvedex.traffic.network;

import solvedex.traffic.formats.CoordinateObject;

import java.util.Map;
import java.util.function.LongSupplier;

/**
 * An object of a road network store (a point, segment, route, area, or a list of them),
 * identified by the long it supplies.
 */
public interface GCNetworkObject extends LongSupplier, CoordinateObject {

	/**
	 * @return the ID of the organisation that owns the object, 0 when none
	 */
	long getOwner();

	/**
	 * @return the name or ID the object has in the data it was imported from
	 */
	String getSourceID();

	/**
	 * Every feature exports this value as its "level" GeoJSON property.
	 */
	int getLevel();

	/**
	 * @return creation time in UTC milliseconds
	 */
	long getCreated();

	/**
	 * @return the length in meters; 0 for objects without one
	 */
	long lengthM();

	/**
	 * @return extra attribute groups by name, each a map of values; null when none were loaded
	 */
	Map<String, Map<String, Object>> getAdditionalInfo();
}
