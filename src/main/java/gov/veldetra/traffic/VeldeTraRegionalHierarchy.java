/*
 * Builds a hierarchy of twelve districts and 88 counties and links each district to web pages. The
 * constructor registers the districts first, each with an image path, and then the counties, each
 * with a district code, a short ID and an area. Private helpers wrap the inherited add methods to
 * fill in these extras. The two overrides turn a district's code into a page URL and an image URL,
 * each zero-padded to two digits.
 */
package gov.veldetra.traffic;

import org.selvovan.CountyDistrictRegionalHierarchy;

public class VeldeTraRegionalHierarchy extends CountyDistrictRegionalHierarchy
{
	public VeldeTraRegionalHierarchy() {
		// The values 88 and 12 equal the county indices (1 to 88) and district codes (1 to 12)
		// added below, so keep them in step with those lists.
		super(39, 88, 12, 0);
		
		// Each image string is stored as given and later appended after the district's
		// PublishingImages folder. Entries that carry folders, such as district 2 or the relative
		// path of district 11, therefore end up as that whole path below the folder.
		addDistrict("Lima", 1, "D1.gif");
		addDistrict("Bowling Green", 2, "Graphics_Logos/District_County%20Maps/D-2.gif");
		addDistrict("Ashland", 3, "D-3.gif");
		addDistrict("Akron", 4, "D-4.gif");
		addDistrict("Jacksontown", 5, "D5.gif");
		addDistrict("Delaware", 6, "D6.gif");
		addDistrict("Sidney", 7, "D7.gif");
		addDistrict("Lebanon", 8, "D8.gif");
		addDistrict("Chillicothe", 9, "D9.gif");
		addDistrict("Marietta", 10, "D10.gif");
		addDistrict("New Philadelphia", 11, "../../../SiteCollectionImages/D11.gif");
		addDistrict("Cleveland", 12, "D-12.gif");
		
		// The arguments are the name, the short ID (or null for the default), the district code
		// from the list above, the county index and the area.
		addOhCounty("Adams", null, 9, 1, 1512);
		addOhCounty("Allen", null, 1, 2, 1047);
		addOhCounty("Ashland", "ASD", 3, 3, 1099);
		addOhCounty("Ashtabula", "ATB", 4, 4, 1819);
		addOhCounty("Athens", null, 10, 5, 1313);
		addOhCounty("Auglaize", null, 7, 6, 1039);
		addOhCounty("Belmont", null, 11, 7, 1392);
		addOhCounty("Brown", null, 9, 8, 1274);
		addOhCounty("Butler", null, 8, 9, 1210);
		addOhCounty("Carroll", null, 11, 10, 1022);
		addOhCounty("Champaign", "CHP", 7, 11, 1110);
		addOhCounty("Clark", null, 7, 12, 1036);
		addOhCounty("Clermont", null, 8, 13, 1171);
		addOhCounty("Clinton", null, 8, 14, 1064);
		addOhCounty("Columbiana", null, 11, 15, 1379);
		addOhCounty("Coshocton", null, 5, 16, 1461);
		addOhCounty("Crawford", null, 3, 17, 1041);
		addOhCounty("Cuyahoga", null, 12, 18, 1187);
		addOhCounty("Darke", null, 7, 19, 1553);
		addOhCounty("Defiance", null, 1, 20, 1065);
		addOhCounty("Delaware", null, 6, 21, 1146);
		addOhCounty("Erie", null, 3, 22, 660);
		addOhCounty("Fairfield", null, 5, 23, 1308);
		addOhCounty("Fayette", null, 6, 24, 1053);
		addOhCounty("Franklin", null, 6, 25, 1398);
		addOhCounty("Fulton", null, 2, 26, 1054);
		addOhCounty("Gallia", null, 10, 27, 1214);
		addOhCounty("Geauga", null, 12, 28, 1045);
		addOhCounty("Greene", null, 8, 29, 1075);
		addOhCounty("Guernsey", null, 5, 30, 1352);
		addOhCounty("Hamilton", null, 8, 31, 1055);
		addOhCounty("Hancock", null, 1, 32, 1376);
		addOhCounty("Hardin", null, 1, 33, 1218);
		// An explicit short ID keeps codes apart where three-letter prefixes collide: Harrison
		// would default to HAR, which Hardin already gets. Ashland/Ashtabula, Monroe/Montgomery
		// and Morgan/Morrow are likewise set explicitly.
		addOhCounty("Harrison", "HAS", 11, 34, 1045);
		addOhCounty("Henry", null, 2, 35, 1079);
		addOhCounty("Highland", null, 9, 36, 1433);
		addOhCounty("Hocking", null, 10, 37, 1095);
		addOhCounty("Holmes", null, 11, 38, 1096);
		addOhCounty("Huron", null, 3, 39, 1276);
		addOhCounty("Jackson", null, 9, 40, 1089);
		addOhCounty("Jefferson", null, 11, 41, 1061);
		addOhCounty("Knox", null, 5, 42, 1365);
		addOhCounty("Lake", null, 12, 43, 591);
		addOhCounty("Lawrence", null, 9, 44, 1178);
		addOhCounty("Licking", null, 5, 45, 1778);
		addOhCounty("Logan", null, 7, 46, 1187);
		addOhCounty("Lorain", null, 3, 47, 1276);
		addOhCounty("Lucas", null, 2, 48, 882);
		addOhCounty("Madison", null, 6, 49, 1205);
		addOhCounty("Mahoning", null, 4, 50, 1075);
		addOhCounty("Marion", null, 6, 51, 1046);
		addOhCounty("Medina", null, 3, 52, 1092);
		addOhCounty("Meigs", "MEG", 10, 53, 1112);
		addOhCounty("Mercer", null, 7, 54, 1200);
		addOhCounty("Miami", null, 7, 55, 1054);
		addOhCounty("Monroe", "MOE", 10, 56, 1180);
		addOhCounty("Montgomery", "MOT", 7, 57, 1196);
		addOhCounty("Morgan", "MRG", 10, 58, 1082);
		addOhCounty("Morrow", "MRW", 6, 59, 1052);
		addOhCounty("Muskingum", null, 5, 60, 1721);
		addOhCounty("Noble", null, 10, 61, 1033);
		addOhCounty("Ottawa", null, 2, 62, 660);
		addOhCounty("Paulding", null, 1, 63, 1078);
		addOhCounty("Perry", null, 5, 64, 1061);
		addOhCounty("Pickaway", null, 6, 65, 1300);
		addOhCounty("Pike", null, 9, 66, 1143);
		addOhCounty("Portage", null, 4, 67, 1275);
		addOhCounty("Preble", null, 8, 68, 1100);
		addOhCounty("Putnam", null, 1, 69, 1253);
		addOhCounty("Richland", null, 3, 70, 1287);
		addOhCounty("Ross", null, 9, 71, 1783);
		addOhCounty("Sandusky", null, 2, 72, 1060);
		addOhCounty("Scioto", null, 9, 73, 1586);
		addOhCounty("Seneca", null, 2, 74, 1426);
		addOhCounty("Shelby", null, 7, 75, 1060);
		addOhCounty("Stark", null, 4, 76, 1492);
		addOhCounty("Summit", null, 4, 77, 1069);
		addOhCounty("Trumbull", null, 4, 78, 1597);
		addOhCounty("Tuscarawas", null, 11, 79, 1470);
		addOhCounty("Union", null, 6, 80, 1131);
		addOhCounty("Van Wert", null, 1, 81, 1062);
		addOhCounty("Vinton", null, 10, 82, 1072);
		addOhCounty("Warren", null, 8, 83, 1035);
		addOhCounty("Washington", null, 10, 84, 1645);
		addOhCounty("Wayne", null, 3, 85, 1438);
		addOhCounty("Williams", null, 2, 86, 1092);
		addOhCounty("Wood", null, 2, 87, 1599);
		addOhCounty("Wyandot", null, 1, 88, 1051);
	}
	
	/**
	 * Passes the index as both codes with -1 last, then stores the image path on the returned
	 * district for getDistrictImg.
	 */
	private void addDistrict(String name, int index, String imgOffset) {
		RegionalHierarchyDistrict district = 
			super.addDistrict(name, index, index, -1);
		district.img = imgOffset;
	}
	
	private void addOhCounty(String name, String shortID, int stateDistrictCode, int countyIndex, int areaKm) {
		// default short ID is the first three letters of the name
		if (shortID == null) {
			// For example, Adams becomes ADA. A name shorter than three characters would make
			// substring throw, and every listed name is longer.
			shortID = name.toUpperCase().substring(0, 3);
		}
		
		// The second code is twice the index minus one: Adams 1 gives 1, and Wyandot 88 gives 175.
		RegionalHierarchyCounty county = 
			super.addCounty(name, countyIndex, countyIndex * 2 - 1, stateDistrictCode);
		
		// Only the area comes from the caller, and every other statistic is zero.
		county.setupStatistics(
			0,
			0,
			areaKm, // area (km2)
			0.0, 0.0, 0.0, 0.0, 0);
		
		county.addPublicInformation("Short ID", shortID);
	}
	
	@Override
	public String getDistrictUrl(RegionalHierarchyDistrict district) {
		StringBuilder result = new StringBuilder("http://www.dot.state.oh.us/districts/d");
		// Pads single-digit codes, so code 7 yields d07 and code 12 yields d12.
		if (district.getCode() < 10) {
			result.append(0);
		}
		result.append(district.getCode());
		result.append("/Pages/");
		
		return result.toString();
	}
	
	@Override
	public String getDistrictImg(RegionalHierarchyDistrict rd) {
		StringBuilder result = new StringBuilder("http://www.dot.state.oh.us/districts/D");
		
		// Uses the same padding with an uppercase D, so district 5 gives D05, then
		// /PublishingImages/D5.gif.
		if (rd.getCode() < 10) {
			result.append('0');
		}
		result.append(rd.getCode());
		result.append("/PublishingImages/");
		result.append(rd.img);
		
		return result.toString();
	}
}
