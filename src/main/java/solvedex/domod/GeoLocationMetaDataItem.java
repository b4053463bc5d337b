package solvedex.domod;

/**
 * One locally defined value of a geo location's metadata.
 */
public class GeoLocationMetaDataItem
{
	/**
	 * Any type, null allowed; fixed once made.
	 */
	private final Object value;

	public GeoLocationMetaDataItem(Object value)
	{
		this.value = value;
	}

	public Object getValue()
	{
		return value;
	}
}
