package solvedex.domod;

/**
 * Looks up geo locations by their geo location ID.
 */
public interface GetLocation
{
	/**
	 * @return the location, or null when none has the ID
	 */
	GeoLocation getLocation(long geolocid) throws Exception;
}
