package solvedex.domod;

/**
 * A key tuple into a GRID, linking a key to a GeoLocation.
 *
 */
public class GRIDDataIndexKey implements Comparable<GRIDDataIndexKey>
{
	public final GRIDData GRID;
	public final String KEY;
	public GeoLocation LOCATION;
	public Object RELATIONSHIPTYPE;

	public void _resetGeoloc(GeoLocation gl) { LOCATION = gl; }
	protected GRIDDataIndexKey(GRIDData parent, String keyID, GeoLocation location)
	{
		this.KEY = keyID;
		this.LOCATION = location;
		this.GRID = parent;
	}
	
	@Override
	public int hashCode()
	{
		// The hash comes from the location ID while equality uses KEY, so keys that are equal can
		// still hash differently.
		return ((Long)LOCATION.getGeoLocID()).hashCode();
	}
	
	@Override
	public boolean equals(Object o)
	{
		if (o instanceof GRIDDataIndexKey) {
			GRIDDataIndexKey o2 = (GRIDDataIndexKey)o;
			return KEY.equals(o2.KEY);
		}
		return false;
	}
	
	@Override
	public int compareTo(GRIDDataIndexKey o)
	{
		return this.KEY.compareTo(o.KEY);
	}
}
