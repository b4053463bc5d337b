package solvedex.domod;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Facts about a geo location beyond its name and position; zero or null means unknown. Other,
 * locally defined values are held as entries of the map, by name.
 */
public class GeoLocationMetaData extends LinkedHashMap<String, GeoLocationMetaDataItem>
{
	private static final long serialVersionUID = 1L;

	/**
	 * Square kilometres; 0 when unknown.
	 */
	public double areaTotal_km2;
	/**
	 * Fraction of the area that is water, 0..1.
	 */
	public double waterFraction;
	/**
	 * 0 when unknown, like the other numbers.
	 */
	public int createdYear;
	public double lengthKm;
	public double elevationM;
	public String demonym;
	public String demonymPlural;

	/**
	 * @return the locally defined items, in the order they were added
	 */
	public Set<Map.Entry<String, GeoLocationMetaDataItem>> localEntries()
	{
		// The map's own entry set, live: removing an entry removes the item from this metadata.
		return entrySet();
	}
}
