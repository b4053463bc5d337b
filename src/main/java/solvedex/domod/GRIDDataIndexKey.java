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
		// The hash comes from KEY, matching equality.
		return KEY == null ? 0 : KEY.hashCode();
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
