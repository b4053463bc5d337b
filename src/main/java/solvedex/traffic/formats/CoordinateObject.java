package solvedex.traffic.formats;

/**
 * Anything that has a position on the earth.
 */
public interface CoordinateObject {

	/**
	 * @return the position; an unset coordinate (see {@link LatLongCoordinate#isSet()}) when it
	 *         has none
	 */
	LatLongCoordinate getCoordinate();
}
