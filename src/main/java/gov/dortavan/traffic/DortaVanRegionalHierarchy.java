/*
 * Builds a fixed county-and-district hierarchy in its constructor. It adds six districts first,
 * then 64 counties, each tied to a district code from 1 to 6. Every county goes through a private
 * five-argument addCounty that registers it with the inherited hierarchy and then attaches an
 * image URL and an "LG ID" public-information entry. getDistrictUrl turns any district into a news
 * page address keyed by its region index.
 */
package gov.dortavan.traffic;

import org.selvovan.CountyDistrictRegionalHierarchy;

public class DortaVanRegionalHierarchy extends CountyDistrictRegionalHierarchy {

	public DortaVanRegionalHierarchy() {
		// The second and third arguments match the counts of counties (64) and districts (6) added
		// below.
		super(8, 64, 6, 0);
		addDistrict("Central-Eastern", 1);
		addDistrict("Southeastern", 2);
		addDistrict("Northwestern", 3);
		addDistrict("Northeastern", 4);
		addDistrict("Southwestern", 5);
		addDistrict("Denver Metro", 6);
		
		// Arguments are name, index, LG ID, FIPS code and district code. The index follows list
		// order, while FIPS codes are passed separately, so El Paso (index 21, FIPS 41) comes
		// before Elbert (index 22, FIPS 39).
		addCounty("Adams",       1,  1001,   1, 1);
		addCounty("Alamosa",     2,  2001,   3, 5);
		addCounty("Arapahoe",    3,  3001,   5, 1);
		addCounty("Archuleta",   4,  4001,   7, 5);
		addCounty("Baca",        5,  5001,   9, 2);
		addCounty("Bent",        6,  6001,  11, 2);
		addCounty("Boulder",     7,  7003,  13, 4);
		addCounty("Broomfield",  8, 64030,  14, 6);
		addCounty("Chaffee",     9,  8003,  15, 5);
		addCounty("Cheyenne",   10,  9002,  17, 1);
		addCounty("Clear Creek",11, 10003,  19, 1);
		addCounty("Conejos",    12, 11004,  21, 5);
		addCounty("Costilla",   13, 12003,  23, 5);
		addCounty("Crowley",    14, 13001,  25, 2);
		addCounty("Custer",     15, 14001,  27, 2);
		addCounty("Delta",      16, 15006,  29, 3);
		addCounty("Denver",     17, 16002,  31, 6);
		addCounty("Dolores",    18, 17002,  33, 5);
		addCounty("Douglas",    19, 18008,  35, 1);
		addCounty("Eagle",      20, 19011,  37, 3);
		addCounty("El Paso",    21, 21019,  41, 2);
		addCounty("Elbert",     22, 20001,  39, 1);
		addCounty("Fremont",    23, 22013,  43, 2);
		addCounty("Garfield",   24, 23005,  45, 3);
		addCounty("Gilpin",     25, 24005,  47, 1);
		addCounty("Grand",      26, 25009,  49, 3);
		addCounty("Gunnison",   27, 26006,  51, 3);
		addCounty("Hinsdale",   28, 27001,  53, 3);
		addCounty("Huerfano",   29, 28002,  55, 2);
		addCounty("Jackson",    30, 29001,  57, 3);
		addCounty("Jefferson",  31, 30047,  59, 1);
		addCounty("Kiowa",      32, 31004,  61, 2);
		addCounty("Kit Carson", 33, 32011,  63, 1);
		addCounty("La Plata",   34, 34017,  67, 5);
		addCounty("Lake",       35, 33001,  65, 3);
		addCounty("Larimer",    36, 35015,  69, 4);
		addCounty("Las Animas", 37, 36006,  71, 2);
		addCounty("Lincoln",    38, 37008,  73, 1);
		addCounty("Logan",      39, 38008,  75, 4);
		addCounty("Mesa",       40, 39023,  77, 3);
		addCounty("Mineral",    41, 40002,  79, 5);
		addCounty("Moffat",     42, 41007,  81, 3);
		addCounty("Montezuma",  43, 42017,  83, 5);
		addCounty("Montrose",   44, 43001,  85, 3);
		addCounty("Morgan",     45, 44010,  87, 4);
		addCounty("Otero",      46, 45012,  89, 2);
		addCounty("Ouray",      47, 46005,  91, 5);
		addCounty("Park",       48, 47012,  93, 1);
		addCounty("Phillips",   49, 48007,  95, 4);
		addCounty("Pitkin",     50, 49010,  97, 3);
		addCounty("Prowers",    51, 50014,  99, 2);
		addCounty("Pueblo",     52, 51010, 101, 2);
		addCounty("Rio Blanco", 53, 52016, 103, 3);
		addCounty("Rio Grande", 54, 53006, 105, 5);
		addCounty("Routt",      55, 54012, 107, 3);
		addCounty("Saguache",   56, 55007, 109, 5);
		addCounty("San Juan",   57, 56001, 111, 5);
		addCounty("San Miguel", 58, 57010, 113, 5);
		addCounty("Sedgwick",   59, 58009, 115, 4);
		addCounty("Summit",     60, 59021, 117, 1);
		addCounty("Teller",     61, 60010, 119, 2);
		addCounty("Washington", 62, 61008, 121, 4);
		addCounty("Weld",       63, 62056, 123, 4);
		addCounty("Yuma",       64, 63012, 125, 4);
	}
	
	/**
	 * Appends the district's region index into a fixed path, so a district with region index 6
	 * gives an address ending in region6News/.
	 */
	@Override public String getDistrictUrl(RegionalHierarchyDistrict district) {
		return "http://www.coloradodot.info/news/region" + district.getRegionIndex() + "News/";
	}

	/**
	 * Registers the county through the inherited four-argument addCounty, then decorates the
	 * returned record. The image name is the lowercased county name plus .png, so Clear Creek
	 * becomes "clear creek.png" with its space kept. The LG ID is stored as public information.
	 */
	private void addCounty(String name, int index, int LG_ID, int fipsCode, int districtCode) {
		RegionalHierarchyCounty cty = super.addCounty(name, index, fipsCode, districtCode);
		cty.img = getPublicContentURL("cdot", name.toLowerCase() + ".png");
		cty.addPublicInformation("LG ID", LG_ID);
	}
}
