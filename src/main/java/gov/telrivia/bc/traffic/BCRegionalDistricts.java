/*
 * Defines a single-level hierarchy of 29 regional districts, held in an array that the constructor
 * fills once. Each district is stored at slot regionIndex - 1 with only its area set, and lookups
 * by region index read the same slot. Because of that, the region indices 1 to 29 and the array
 * size have to agree. The level-index arguments are ignored because there is only one level.
 */
package gov.telrivia.bc.traffic;

import com.wellalin.traffic.common.RegionalHierarchy;

public class BCRegionalDistricts extends RegionalHierarchy {
	/**
	 * Sized for exactly the 29 districts added below; a region index above 29 throws
	 * ArrayIndexOutOfBoundsException when stored or looked up.
	 */
	private BCRegionalDistrict regDist[] = new BCRegionalDistrict[29];
	
	public BCRegionalDistricts() {
		addRegionalDistrict(  1, "Alberni-Clayoquot",       6588);
		addRegionalDistrict(  2, "Bulkley-Nechako",        73361);
		addRegionalDistrict(  3, "Capital",                 2340);
		addRegionalDistrict(  4, "Cariboo",                80609);
		addRegionalDistrict(  5, "Central Coast",          24492);
		addRegionalDistrict(  6, "Central Kootenay",       22095);
		addRegionalDistrict(  7, "Central Okanagan",        2905);
		addRegionalDistrict(  8, "Columbia-Shuswap",       28929);
		addRegionalDistrict(  9, "Comox Valley",            1701);
		addRegionalDistrict( 10, "Cowichan Valley",         3475);
		addRegionalDistrict( 11, "East Kootenay",          27543);
		addRegionalDistrict( 12, "Fraser Valley",          13335);
		addRegionalDistrict( 13, "Fraser-Fort George",     50676);
		addRegionalDistrict( 14, "Metro Vancouver",         2883);
		addRegionalDistrict( 15, "Kitimat-Stikine",       104461);
		addRegionalDistrict( 16, "Kootenay Boundary",       8082);
		addRegionalDistrict( 17, "Mount Waddington",       20244);
		addRegionalDistrict( 18, "Nanaimo",                 2038);
		addRegionalDistrict( 19, "North Okanagan",          7503);
		addRegionalDistrict( 20, "Northern Rockies",       85111);
		addRegionalDistrict( 21, "Okanagan-Similkameen",   10414);
		addRegionalDistrict( 22, "Peace River",           117391);
		addRegionalDistrict( 23, "Powell River",            5075);
		addRegionalDistrict( 24, "Skeena-Queen Charlotte", 19781);
		addRegionalDistrict( 25, "Squamish-Lillooet",       1631);
		addRegionalDistrict( 26, "Stikine Region",        118663);
		addRegionalDistrict( 27, "Strathcona",             18278);
		addRegionalDistrict( 28, "Sunshine Coast",          3777);
		addRegionalDistrict( 29, "Thompson-Nicola",        44448);
	}
	
	private void addRegionalDistrict(int regionIndex, String name, int areaSqKm) {
		regDist[regionIndex - 1] = new BCRegionalDistrict(this, regionIndex, name);
		// Area is the only statistic supplied; every other statistics position is passed as -1.
		regDist[regionIndex - 1].setupStatistics(-1, -1, areaSqKm, -1, -1, -1, -1, -1);
		
	}
	
	@Override public String getStateCode() {
		return "BC";
	}
	
	@Override public int numberOfRegionalLevels() {
		return 1;
	}
	
	@Override public int getPrimaryRegionalLevel() {
		return 0;
	}
	
	@Override public String getRegionLevelName(int levelIndex) {
		return "Regional District";
	}
	
	@Override public int getNumberOfRegions(int levelIndex) {
		return regDist.length;
	}
	
	/**
	 * Region indices are 1-based: index 1 reads slot 0 (Alberni-Clayoquot) and index 29 reads slot
	 * 28 (Thompson-Nicola). A negative index returns null.
	 */
	@Override public RegionDefinition getDefinition(int levelIndex, int regionIndex) {
		if (regionIndex < 0)
			return null;
		return regDist[regionIndex - 1];
	}
	
	/**
	 * Non-static inner class with a private constructor, so districts are created only by the
	 * enclosing hierarchy, which also passes itself explicitly as the parent to the inherited
	 * setup.
	 */
	public class BCRegionalDistrict extends RegionDefinition {
		private BCRegionalDistrict(BCRegionalDistricts parent, int regionIndex, String name) {
			super.setup(parent, 0, regionIndex, name, -1);
		}
	}
}
