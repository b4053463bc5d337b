/*
 * Builds a fixed hierarchy of 7 districts and 67 counties in its constructor, and each county is
 * given a district code from 1 to 7. Every county is registered through a private addCounty that
 * also sets a geographic location ID on it. Two local counters run alongside the calls: the
 * location ID starts at 441 and the county index at 1. Both are post-incremented on every call, so
 * each county's values depend on its position in the list.
 */
package gov.privavik.traffic;

import org.selvovan.CountyDistrictRegionalHierarchy;

public class FloridaRegionalHierarchy extends CountyDistrictRegionalHierarchy {
	public FloridaRegionalHierarchy() {
		// The second and third arguments match the counts of counties (67) and districts (7) added
		// below.
		super(12, 67, 7, 0);

		// Location IDs are consecutive from here: Alachua gets 441, Baker 442, and the 67th
		// county, Washington, gets 507.
		long geocountsid = 441;

		addDistrict("Southwest", 1);
		addDistrict("Northeast", 2);
		addDistrict("Northwest", 3);
		addDistrict("Southeast", 4);
		addDistrict("Central", 5);
		addDistrict("South", 6);
		addDistrict("West Central", 7);

		// Post-incremented with each county, so the index equals the county's position in call
		// order, from Alachua 1 to Washington 67. Inserting a county mid-list shifts both the
		// index and the location ID of every county after it.
		int idx = 1;

		// Argument order is location ID, district code, name, index, FIPS code, population,
		// population year and area. FIPS codes are given explicitly rather than derived from the
		// index, so they need not be consecutive: Columbia has 23, the next county, DeSoto, has
		// 27, and Miami-Dade's 86 sits between Martin's 85 and Monroe's 87.
		addCounty(geocountsid++, 2, "Alachua", idx++, 1, 249365, 2012, 874);
		addCounty(geocountsid++, 2, "Baker", idx++, 3, 27154, 2012, 585);
		addCounty(geocountsid++, 3, "Bay", idx++, 5, 169856, 2012, 764);
		addCounty(geocountsid++, 2, "Bradford", idx++, 7, 28255, 2012, 293);
		addCounty(geocountsid++, 5, "Brevard", idx++, 9, 543566, 2012, 1018);
		addCounty(geocountsid++, 4, "Broward", idx++, 11, 1780172, 2012, 1209);
		addCounty(geocountsid++, 3, "Calhoun", idx++, 13, 14750, 2012, 567);
		addCounty(geocountsid++, 1, "Charlotte", idx++, 15, 160511, 2012, 694);
		addCounty(geocountsid++, 7, "Citrus", idx++, 17, 140031, 2012, 584);
		addCounty(geocountsid++, 2, "Clay", idx++, 19, 192370, 2012, 601);
		addCounty(geocountsid++, 1, "Collier", idx++, 21, 328134, 2012, 2026);
		addCounty(geocountsid++, 2, "Columbia", idx++, 23, 67485, 2012, 797);
		addCounty(geocountsid++, 1, "DeSoto", idx++, 27, 34894, 2012, 637);
		addCounty(geocountsid++, 2, "Dixie", idx++, 29, 16486, 2012, 704);
		addCounty(geocountsid++, 2, "Duval", idx++, 31, 870709, 2012, 774);
		addCounty(geocountsid++, 3, "Escambia", idx++, 33, 299114, 2012, 664);
		addCounty(geocountsid++, 5, "Flagler", idx++, 35, 97376, 2012, 485);
		addCounty(geocountsid++, 3, "Franklin", idx++, 37, 11596, 2012, 534);
		addCounty(geocountsid++, 3, "Gadsden", idx++, 39, 46151, 2012, 516);
		addCounty(geocountsid++, 2, "Gilchrist", idx++, 41, 17004, 2012, 349);
		addCounty(geocountsid++, 1, "Glades", idx++, 43, 12635, 2012, 774);
		addCounty(geocountsid++, 3, "Gulf", idx++, 45, 15844, 2012, 565);
		addCounty(geocountsid++, 2, "Hamilton", idx++, 47, 14671, 2012, 515);
		addCounty(geocountsid++, 1, "Hardee", idx++, 49, 27887, 2012, 637);
		addCounty(geocountsid++, 1, "Hendry", idx++, 51, 39089, 2012, 1153);
		addCounty(geocountsid++, 7, "Hernando", idx++, 53, 173094, 2012, 478);
		addCounty(geocountsid++, 1, "Highlands", idx++, 55, 98630, 2012, 1028);
		addCounty(geocountsid++, 7, "Hillsborough", idx++, 57, 1267775, 2012,
				1051);
		addCounty(geocountsid++, 3, "Holmes", idx++, 59, 19873, 2012, 482);
		addCounty(geocountsid++, 4, "Indian River", idx++, 61, 138894, 2012,
				503);
		addCounty(geocountsid++, 3, "Jackson", idx++, 63, 49292, 2012, 916);
		addCounty(geocountsid++, 3, "Jefferson", idx++, 65, 14658, 2012, 598);
		addCounty(geocountsid++, 2, "Lafayette", idx++, 67, 8942, 2012, 543);
		addCounty(geocountsid++, 5, "Lake", idx++, 69, 301019, 2012, 953);
		addCounty(geocountsid++, 1, "Lee", idx++, 71, 631330, 2012, 804);
		addCounty(geocountsid++, 3, "Leon", idx++, 73, 277971, 2012, 667);
		addCounty(geocountsid++, 2, "Levy", idx++, 75, 40156, 2012, 1118);
		addCounty(geocountsid++, 3, "Liberty", idx++, 77, 8314, 2012, 836);
		addCounty(geocountsid++, 2, "Madison", idx++, 79, 19115, 2012, 692);
		addCounty(geocountsid++, 1, "Manatee", idx++, 81, 327142, 2012, 741);
		addCounty(geocountsid++, 5, "Marion", idx++, 83, 332529, 2012, 1579);
		addCounty(geocountsid++, 4, "Martin", idx++, 85, 147495, 2012, 556);
		addCounty(geocountsid++, 6, "Miami-Dade", idx++, 86, 2554766, 2012, 1945);
		addCounty(geocountsid++, 6, "Monroe", idx++, 87, 73873, 2012, 997);
		addCounty(geocountsid++, 2, "Nassau", idx++, 89, 74195, 2012, 652);
		addCounty(geocountsid++, 3, "Okaloosa", idx++, 91, 183482, 2012, 936);
		addCounty(geocountsid++, 1, "Okeechobee", idx++, 93, 40140, 2012, 774);
		addCounty(geocountsid++, 5, "Orange", idx++, 95, 1169107, 2012, 908);
		addCounty(geocountsid++, 5, "Osceola", idx++, 97, 276163, 2012, 1322);
		addCounty(geocountsid++, 4, "Palm Beach", idx++, 99, 1335187, 2012,
				2034);
		addCounty(geocountsid++, 7, "Pasco", idx++, 101, 466457, 2012, 745);
		addCounty(geocountsid++, 7, "Pinellas", idx++, 103, 917398, 2012, 280);
		addCounty(geocountsid++, 1, "Polk", idx++, 105, 609492, 2012, 1875);
		addCounty(geocountsid++, 2, "Putnam", idx++, 107, 74041, 2012, 722);
		addCounty(geocountsid++, 2, "St. Johns", idx++, 109, 195823, 2012, 609);
		addCounty(geocountsid++, 4, "St. Lucie", idx++, 111, 280379, 2012, 572);
		addCounty(geocountsid++, 3, "Santa Rosa", idx++, 113, 154104, 2012, 1016);
		addCounty(geocountsid++, 1, "Sarasota", idx++, 115, 382213, 2012, 572);
		addCounty(geocountsid++, 5, "Seminole", idx++, 117, 425071, 2012, 308);
		addCounty(geocountsid++, 5, "Sumter", idx++, 119, 97756, 2012, 546);
		addCounty(geocountsid++, 2, "Suwannee", idx++, 121, 41972, 2012, 688);
		addCounty(geocountsid++, 2, "Taylor", idx++, 123, 22691, 2012, 1042);
		addCounty(geocountsid++, 2, "Union", idx++, 125, 15388, 2012, 240);
		addCounty(geocountsid++, 5, "Volusia", idx++, 127, 494804, 2012, 1106);
		addCounty(geocountsid++, 3, "Wakulla", idx++, 129, 30978, 2012, 607);
		addCounty(geocountsid++, 3, "Walton", idx++, 131, 55793, 2012, 1058);
		addCounty(geocountsid++, 3, "Washington", idx++, 133, 24935, 2012, 580);
	}

	/**
	 * Maps its arguments onto the inherited four-argument addCounty, moving the district code from
	 * second to last position, then sets the location ID on the returned county.
	 */
	private void addCounty(long geocountsid, int stateDistrictCode, String name, int index, int fipsCode, int population, int populationYear, int areaSqKm) {
		RegionalHierarchyCounty county = super.addCounty(name, index, fipsCode, stateDistrictCode);
		county.setGeoLocationID(geocountsid);
	}
}
