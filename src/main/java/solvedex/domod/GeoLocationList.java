package solvedex.domod;

import java.util.ArrayList;

/**
 * Geo locations in the order they were read.
 */
public class GeoLocationList extends ArrayList<GeoLocation>
{
	/**
	 * Fixed because ArrayList, and so this list, is Serializable.
	 */
	private static final long serialVersionUID = 1L;
}
