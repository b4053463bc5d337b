package solvedex.domod;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Facts about a geo location beyond its name and position; zero or null means unknown.
 */
public class GeoLocationMetaData
{
	public double areaTotal_km2;
	/**
	 * Fraction of the area that is water, 0..1.
	 */
	public double waterFraction;
	public int createdYear;
	public double lengthKm;
	public double elevationM;
	public String demonym;
	public String demonymPlural;

	private final Map<String, GeoLocationMetaDataItem> local = new LinkedHashMap<>();

	/**
	 * @return the locally defined items, in the order they were added
	 */
	public Set<Map.Entry<String, GeoLocationMetaDataItem>> localEntries()
	{
		return local.entrySet();
	}
}
