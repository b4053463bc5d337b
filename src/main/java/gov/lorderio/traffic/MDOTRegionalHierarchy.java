/*
 * Builds a fixed county, district and region hierarchy for Mississippi inside the constructor by
 * feeding literal entries into the inherited CountyDistrictRegionalHierarchy. Each county goes
 * through the private addCounty overload. That overload registers the county with the superclass,
 * stores the result of Wikipedia.getUploadThumb for its relative image path, and sets its
 * population and area statistics. getCountyUrl later derives a per-county map document link from
 * the stored county name. The class holds no state of its own beyond what the superclass keeps.
 */
package gov.lorderio.traffic;

import com.wellalin.traffic.thirdparty.wikipedia.Wikipedia;

import org.selvovan.CountyDistrictRegionalHierarchy;

/**
 * All content is fixed at construction; the class declares no fields and relies on the superclass
 * to hold every region, district and county.
 */
@SuppressWarnings({ "unchecked", "rawtypes" })
public class MDOTRegionalHierarchy extends CountyDistrictRegionalHierarchy {

	// Populates everything in one pass, so an instance is complete as soon as the constructor
	// returns and needs no further setup call.
	public MDOTRegionalHierarchy() {
		// The second, third and fourth arguments equal the numbers of counties (82), districts (6)
		// and regions (3) added below; adding or removing an entry leaves the matching count no
		// longer agreeing with the list.
		super(28, 82, 6, 3);
		// The region term is set before any region is added.
		super.setRegionTerm("Commissioner");
		// Regions are numbered 1 to 3, and these numbers are what the last argument of each
		// addDistrict call refers to.
		this.addRegion("Northern", 1);
		this.addRegion("Central", 2);
		this.addRegion("Southern", 3);
        // Each district call passes a name, a value running 1 to 6 in call order, a district
        // number equal to the name, and a region number. The district numbers skip 4 (1, 2, 3, 5,
        // 6, 7), so from the fourth call on the running value and the number differ: district "5"
        // has running value 4. Districts 1 and 2 fall in region 1, 3 and 5 in region 2, 6 and 7 in
        // region 3.
        this.addDistrict("1", 1, 1, 1);
        this.addDistrict("2", 2, 2, 1);
        this.addDistrict("3", 3, 3, 2);
        this.addDistrict("5", 4, 5, 2);
        this.addDistrict("6", 5, 6, 3);
        this.addDistrict("7", 6, 7, 3);
        // Each county passes a name, an index running 1 to 82 in alphabetical order, and a
        // fipsCode equal to 2 × index − 1 (Adams 1 → 1, Yazoo 82 → 163). It then passes a district
        // number, population, area and an image path. The district number matches the district
        // number of addDistrict, not its running value: Adams passes 7, the district added sixth,
        // in region 3.
        this.addCounty("Adams", 1, 1, 7, 32297, 1259, 
        		"/9/96/Map_of_Mississippi_highlighting_Adams_County.svg/80px-Map_of_Mississippi_highlighting_Adams_County.svg.png");
        this.addCounty("Alcorn", 2, 3, 1, 37057, 1039, 
        		"/e/e3/Map_of_Mississippi_highlighting_Alcorn_County.svg/80px-Map_of_Mississippi_highlighting_Alcorn_County.svg.png");
        this.addCounty("Amite", 3, 5, 7, 13131, 1895, 
        		"/c/c6/Map_of_Mississippi_highlighting_Amite_County.svg/80px-Map_of_Mississippi_highlighting_Amite_County.svg.png");
        this.addCounty("Attala", 4, 7, 2, 19564, 1909, 
        		"/f/fd/Map_of_Mississippi_highlighting_Attala_County.svg/80px-Map_of_Mississippi_highlighting_Attala_County.svg.png");
        this.addCounty("Benton", 5, 9, 2, 8729, 1058, 
        		"/8/84/Map_of_Mississippi_highlighting_Benton_County.svg/80px-Map_of_Mississippi_highlighting_Benton_County.svg.png");
        this.addCounty("Bolivar", 6, 11, 3, 34145, 2346, 
        		"/3/35/Map_of_Mississippi_highlighting_Bolivar_County.svg/80px-Map_of_Mississippi_highlighting_Bolivar_County.svg.png");
        this.addCounty("Calhoun", 7, 13, 2, 14962, 1523, 
        		"/a/a6/Map_of_Mississippi_highlighting_Calhoun_County.svg/80px-Map_of_Mississippi_highlighting_Calhoun_County.svg.png");
        this.addCounty("Carroll", 8, 15, 2, 10597, 1643, 
        		"/1/1d/Map_of_Mississippi_highlighting_Carroll_County.svg/80px-Map_of_Mississippi_highlighting_Carroll_County.svg.png");
        this.addCounty("Chickasaw", 9, 17, 1, 17392, 1306, 
        		"/1/16/Map_of_Mississippi_highlighting_Chickasaw_County.svg/80px-Map_of_Mississippi_highlighting_Chickasaw_County.svg.png");
        this.addCounty("Choctaw", 10, 19, 1, 8547, 1087, 
        		"/1/11/Map_of_Mississippi_highlighting_Choctaw_County.svg/80px-Map_of_Mississippi_highlighting_Choctaw_County.svg.png");
        this.addCounty("Claiborne", 11, 21, 3, 9604, 1299, 
        		"/5/5f/Map_of_Mississippi_highlighting_Claiborne_County.svg/80px-Map_of_Mississippi_highlighting_Claiborne_County.svg.png");
        // Clarke passes district 6, the district added fifth, which lies in region 3.
        this.addCounty("Clarke", 12, 23, 6, 16732, 1796, 
        		"/9/93/Map_of_Mississippi_highlighting_Clarke_County.svg/80px-Map_of_Mississippi_highlighting_Clarke_County.svg.png");
        this.addCounty("Clay", 13, 25, 1, 20634, 1077, 
        		"/f/f0/Map_of_Mississippi_highlighting_Clay_County.svg/80px-Map_of_Mississippi_highlighting_Clay_County.svg.png");
        this.addCounty("Coahoma", 14, 27, 2, 26151, 1510, 
        		"/4/48/Map_of_Mississippi_highlighting_Coahoma_County.svg/80px-Map_of_Mississippi_highlighting_Coahoma_County.svg.png");
        this.addCounty("Copiah", 15, 29, 3, 29449, 2019, 
        		"/5/5d/Map_of_Mississippi_highlighting_Copiah_County.svg/80px-Map_of_Mississippi_highlighting_Copiah_County.svg.png");
        this.addCounty("Covington", 16, 31, 7, 19568, 1075, 
        		"/b/b7/Map_of_Mississippi_highlighting_Covington_County.svg/80px-Map_of_Mississippi_highlighting_Covington_County.svg.png");
        // The name is stored as written, inner capital included, and getCountyUrl appends it
        // unchanged, so this spelling is what the map link uses.
        this.addCounty("DeSoto", 17, 33, 2, 161252, 1287, 
        		"/d/da/Map_of_Mississippi_highlighting_DeSoto_County.svg/80px-Map_of_Mississippi_highlighting_DeSoto_County.svg.png");
        this.addCounty("Forrest", 18, 35, 6, 74934, 1218, 
        		"/0/0f/Map_of_Mississippi_highlighting_Forrest_County.svg/80px-Map_of_Mississippi_highlighting_Forrest_County.svg.png");
        this.addCounty("Franklin", 19, 37, 7, 8118, 1468, 
        		"/f/fb/Map_of_Mississippi_highlighting_Franklin_County.svg/80px-Map_of_Mississippi_highlighting_Franklin_County.svg.png");
        this.addCounty("George", 20, 39, 6, 22578, 1253, 
        		"/9/98/Map_of_Mississippi_highlighting_George_County.svg/80px-Map_of_Mississippi_highlighting_George_County.svg.png");
        this.addCounty("Greene", 21, 41, 6, 14400, 1861,
        		"/4/46/Map_of_Mississippi_highlighting_Greene_County.svg/80px-Map_of_Mississippi_highlighting_Greene_County.svg.png");
        this.addCounty("Grenada", 22, 43, 2, 21906, 1164,
        		"/6/62/Map_of_Mississippi_highlighting_Grenada_County.svg/80px-Map_of_Mississippi_highlighting_Grenada_County.svg.png");
        this.addCounty("Hancock", 23, 45, 6, 43929, 1431,
        		"/c/c3/Map_of_Mississippi_highlighting_Hancock_County.svg/80px-Map_of_Mississippi_highlighting_Hancock_County.svg.png");
        this.addCounty("Harrison", 24, 47, 6, 187105, 2528,
        		"/f/f6/Map_of_Mississippi_highlighting_Harrison_County.svg/80px-Map_of_Mississippi_highlighting_Harrison_County.svg.png");
        // Hinds passes district 5, added fourth with running value 4 and in region 2; its index 25
        // gives fipsCode 2 × 25 − 1 = 49.
        this.addCounty("Hinds", 25, 49, 5, 245285, 2272, 
        		"/c/c3/Map_of_Mississippi_highlighting_Hinds_County.svg/80px-Map_of_Mississippi_highlighting_Hinds_County.svg.png");
        this.addCounty("Holmes", 26, 51, 3, 19198, 1979,
        		"/a/ad/Map_of_Mississippi_highlighting_Holmes_County.svg/80px-Map_of_Mississippi_highlighting_Holmes_County.svg.png");
        this.addCounty("Humphreys", 27, 53, 3, 9375, 1117,
        		"/a/a9/Map_of_Mississippi_highlighting_Humphreys_County.svg/80px-Map_of_Mississippi_highlighting_Humphreys_County.svg.png");
        // Populations are plain ints passed straight to setupStatistics; across the list they
        // range from 1406 here (Issaquena) to 245285 (Hinds).
        this.addCounty("Issaquena", 28, 55, 3, 1406, 1143,
        		"/f/f0/Map_of_Mississippi_highlighting_Issaquena_County.svg/80px-Map_of_Mississippi_highlighting_Issaquena_County.svg.png");
        this.addCounty("Itawamba", 29, 57, 1, 23401, 1400,
        		"/f/f3/Map_of_Mississippi_highlighting_Itawamba_County.svg/80px-Map_of_Mississippi_highlighting_Itawamba_County.svg.png");
        this.addCounty("Jackson", 30, 59, 6, 139668, 2702,
        		"/b/bf/Map_of_Mississippi_highlighting_Jackson_County.svg/80px-Map_of_Mississippi_highlighting_Jackson_County.svg.png");
        this.addCounty("Jasper", 31, 61, 6, 17062, 1755,
        		"/2/2a/Map_of_Mississippi_highlighting_Jasper_County.svg/80px-Map_of_Mississippi_highlighting_Jasper_County.svg.png");
        this.addCounty("Jefferson", 32, 63, 3, 7726, 1365,
        		"/a/a7/Map_of_Mississippi_highlighting_Jefferson_County.svg/80px-Map_of_Mississippi_highlighting_Jefferson_County.svg.png");
        // Multi-word names keep their space, while the image path spells it with an underscore;
        // getCountyUrl uses the name with the space as it stands.
        this.addCounty("Jefferson Davis", 33, 65, 7, 12487, 1060,
        		"/2/2b/Map_of_Mississippi_highlighting_Jefferson_Davis_County.svg/80px-Map_of_Mississippi_highlighting_Jefferson_Davis_County.svg.png");
        this.addCounty("Jones", 34, 67, 6, 67761, 1812,
        		"/5/5e/Map_of_Mississippi_highlighting_Jones_County.svg/80px-Map_of_Mississippi_highlighting_Jones_County.svg.png");
        this.addCounty("Kemper", 35, 69, 5, 10456, 1987,
        		"/5/5a/Map_of_Mississippi_highlighting_Kemper_County.svg/80px-Map_of_Mississippi_highlighting_Kemper_County.svg.png");
        this.addCounty("Lafayette", 36, 71, 2, 47351, 1759,
        		"/5/5a/Map_of_Mississippi_highlighting_Lafayette_County.svg/80px-Map_of_Mississippi_highlighting_Lafayette_County.svg.png");
        this.addCounty("Lamar", 37, 73, 6, 55658, 1296,
        		"/3/30/Map_of_Mississippi_highlighting_Lamar_County.svg/80px-Map_of_Mississippi_highlighting_Lamar_County.svg.png");
        this.addCounty("Lauderdale", 38, 75, 5, 80261, 1853,
        		"/0/02/Map_of_Mississippi_highlighting_Lauderdale_County.svg/80px-Map_of_Mississippi_highlighting_Lauderdale_County.svg.png");
        this.addCounty("Lawrence", 39, 77, 7, 12929, 1129,
        		"/8/82/Map_of_Mississippi_highlighting_Lawrence_County.svg/80px-Map_of_Mississippi_highlighting_Lawrence_County.svg.png");
        this.addCounty("Leake", 40, 79, 5, 23805, 1516,
        		"/c/c1/Map_of_Mississippi_highlighting_Leake_County.svg/80px-Map_of_Mississippi_highlighting_Leake_County.svg.png");
        this.addCounty("Lee", 41, 81, 1, 82910, 1174,
        		"/4/46/Map_of_Mississippi_highlighting_Lee_County.svg/80px-Map_of_Mississippi_highlighting_Lee_County.svg.png");
        this.addCounty("Leflore", 42, 83, 2, 32317, 1570,
        		"/8/84/Map_of_Mississippi_highlighting_Leflore_County.svg/80px-Map_of_Mississippi_highlighting_Leflore_County.svg.png");
        this.addCounty("Lincoln", 43, 85, 7, 34869, 1523,
        		"/2/22/Map_of_Mississippi_highlighting_Lincoln_County.svg/80px-Map_of_Mississippi_highlighting_Lincoln_County.svg.png");
        this.addCounty("Lowndes", 44, 87, 1, 59779, 1338,
        		"/6/63/Map_of_Mississippi_highlighting_Lowndes_County.svg/80px-Map_of_Mississippi_highlighting_Lowndes_County.svg.png");
        this.addCounty("Madison", 45, 89, 5, 95203, 1922,
        		"/4/4d/Map_of_Mississippi_highlighting_Madison_County.svg/80px-Map_of_Mississippi_highlighting_Madison_County.svg.png");
        this.addCounty("Marion", 46, 91, 7, 27088, 1421,
        		"/2/23/Map_of_Mississippi_highlighting_Marion_County.svg/80px-Map_of_Mississippi_highlighting_Marion_County.svg.png");
        this.addCounty("Marshall", 47, 93, 2, 37144, 1838,
        		"/8/89/Map_of_Mississippi_highlighting_Marshall_County.svg/80px-Map_of_Mississippi_highlighting_Marshall_County.svg.png");
        this.addCounty("Monroe", 48, 95, 1, 36989, 2000,
        		"/f/f8/Map_of_Mississippi_highlighting_Monroe_County.svg/80px-Map_of_Mississippi_highlighting_Monroe_County.svg.png");
        this.addCounty("Montgomery", 49, 97, 2, 10925, 1056,
        		"/0/0d/Map_of_Mississippi_highlighting_Montgomery_County.svg/80px-Map_of_Mississippi_highlighting_Montgomery_County.svg.png");
        this.addCounty("Neshoba", 50, 99, 5, 29676, 1481,
        		"/4/41/Map_of_Mississippi_highlighting_Neshoba_County.svg/80px-Map_of_Mississippi_highlighting_Neshoba_County.svg.png");
        this.addCounty("Newton", 51, 101, 5, 21720, 1501,
        		"/5/50/Map_of_Mississippi_highlighting_Newton_County.svg/80px-Map_of_Mississippi_highlighting_Newton_County.svg.png");
        this.addCounty("Noxubee", 52, 103, 5, 11545, 1813,
        		"/b/bb/Map_of_Mississippi_highlighting_Noxubee_County.svg/80px-Map_of_Mississippi_highlighting_Noxubee_County.svg.png");
        this.addCounty("Oktibbeha", 53, 105, 1, 47671, 1196,
        		"/0/04/Map_of_Mississippi_highlighting_Oktibbeha_County.svg/80px-Map_of_Mississippi_highlighting_Oktibbeha_County.svg.png");
        this.addCounty("Panola", 54, 107, 2, 34707, 1826,
        		"/2/27/Map_of_Mississippi_highlighting_Panola_County.svg/80px-Map_of_Mississippi_highlighting_Panola_County.svg.png");
        this.addCounty("Pearl River", 55, 109, 6, 55834, 2121,
        		"/d/df/Map_of_Mississippi_highlighting_Pearl_River_County.svg/80px-Map_of_Mississippi_highlighting_Pearl_River_County.svg.png");
        this.addCounty("Perry", 56, 111, 6, 12250, 1684,
        		"/1/17/Map_of_Mississippi_highlighting_Perry_County.svg/80px-Map_of_Mississippi_highlighting_Perry_County.svg.png");
        this.addCounty("Pike", 57, 113, 7, 40404, 1064,
        		"/e/e2/Map_of_Mississippi_highlighting_Pike_County.svg/80px-Map_of_Mississippi_highlighting_Pike_County.svg.png");
        this.addCounty("Pontotoc", 58, 115, 1, 29957, 1298,
        		"/0/0c/Map_of_Mississippi_highlighting_Pontotoc_County.svg/80px-Map_of_Mississippi_highlighting_Pontotoc_County.svg.png");
        this.addCounty("Prentiss", 59, 117, 1, 25276, 1083,
        		"/a/a2/Map_of_Mississippi_highlighting_Prentiss_County.svg/80px-Map_of_Mississippi_highlighting_Prentiss_County.svg.png");
        this.addCounty("Quitman", 60, 119, 2, 8223, 1053,
        		"/2/2d/Map_of_Mississippi_highlighting_Quitman_County.svg/80px-Map_of_Mississippi_highlighting_Quitman_County.svg.png");
        this.addCounty("Rankin", 61, 121, 5, 141617, 2088,
        		"/9/90/Map_of_Mississippi_highlighting_Rankin_County.svg/80px-Map_of_Mississippi_highlighting_Rankin_County.svg.png");
        this.addCounty("Scott", 62, 123, 5, 28264, 1581,
        		"/0/07/Map_of_Mississippi_highlighting_Scott_County.svg/80px-Map_of_Mississippi_highlighting_Scott_County.svg.png");
        this.addCounty("Sharkey", 63, 125, 3, 4916, 1126,
        		"/0/05/Map_of_Mississippi_highlighting_Sharkey_County.svg/80px-Map_of_Mississippi_highlighting_Sharkey_County.svg.png");
        this.addCounty("Simpson", 64, 127, 7, 27503, 1529,
        		"/f/f0/Map_of_Mississippi_highlighting_Simpson_County.svg/80px-Map_of_Mississippi_highlighting_Simpson_County.svg.png");
        this.addCounty("Smith", 65, 129, 7, 16491, 1651,
        		"/6/67/Map_of_Mississippi_highlighting_Smith_County.svg/80px-Map_of_Mississippi_highlighting_Smith_County.svg.png");
        this.addCounty("Stone", 66, 131, 6, 17786, 1161,
        		"/0/0c/Map_of_Mississippi_highlighting_Stone_County.svg/80px-Map_of_Mississippi_highlighting_Stone_County.svg.png");
        this.addCounty("Sunflower", 67, 133, 3, 29450, 1832,
        		"/c/ca/Map_of_Mississippi_highlighting_Sunflower_County.svg/80px-Map_of_Mississippi_highlighting_Sunflower_County.svg.png");
        this.addCounty("Tallahatchie", 68, 135, 2, 15378, 1689,
        		"/1/17/Map_of_Mississippi_highlighting_Tallahatchie_County.svg/80px-Map_of_Mississippi_highlighting_Tallahatchie_County.svg.png");
        this.addCounty("Tate", 69, 137, 2, 28886, 1064,
        		"/9/9d/Map_of_Mississippi_highlighting_Tate_County.svg/80px-Map_of_Mississippi_highlighting_Tate_County.svg.png");
        this.addCounty("Tippah", 70, 139, 1, 22232, 1191,
        		"/7/76/Map_of_Mississippi_highlighting_Tippah_County.svg/80px-Map_of_Mississippi_highlighting_Tippah_County.svg.png");
        this.addCounty("Tishomingo", 71, 141, 1, 19593, 1151,
        		"/b/b8/Map_of_Mississippi_highlighting_Tishomingo_County.svg/80px-Map_of_Mississippi_highlighting_Tishomingo_County.svg.png");
        this.addCounty("Tunica", 72, 143, 2, 10778, 1245,
        		"/c/cc/Map_of_Mississippi_highlighting_Tunica_County.svg/80px-Map_of_Mississippi_highlighting_Tunica_County.svg.png");
        this.addCounty("Union", 73, 145, 1, 27134, 1080,
        		"/0/05/Map_of_Mississippi_highlighting_Union_County.svg/80px-Map_of_Mississippi_highlighting_Union_County.svg.png");
        this.addCounty("Walthall", 74, 147, 7, 15443, 1047,
        		"/a/a2/Map_of_Mississippi_highlighting_Walthall_County.svg/80px-Map_of_Mississippi_highlighting_Walthall_County.svg.png");
        this.addCounty("Warren", 75, 149, 3, 48773, 1603,
        		"/d/d7/Map_of_Mississippi_highlighting_Warren_County.svg/80px-Map_of_Mississippi_highlighting_Warren_County.svg.png");
        this.addCounty("Washington", 76, 151, 3, 51137, 1972,
        		"/4/45/Map_of_Mississippi_highlighting_Washington_County.svg/80px-Map_of_Mississippi_highlighting_Washington_County.svg.png");
        this.addCounty("Wayne", 77, 153, 6, 20747, 2107,
        		"/d/de/Map_of_Mississippi_highlighting_Wayne_County.svg/80px-Map_of_Mississippi_highlighting_Wayne_County.svg.png");
        this.addCounty("Webster", 78, 155, 1, 10253, 1096,
        		"/6/69/Map_of_Mississippi_highlighting_Webster_County.svg/80px-Map_of_Mississippi_highlighting_Webster_County.svg.png");
        this.addCounty("Wilkinson", 79, 157, 7, 9878, 1781,
        		"/f/f1/Map_of_Mississippi_highlighting_Wilkinson_County.svg/80px-Map_of_Mississippi_highlighting_Wilkinson_County.svg.png");
        this.addCounty("Winston", 80, 159, 1, 19198, 1580,
        		"/f/f3/Map_of_Mississippi_highlighting_Winston_County.svg/80px-Map_of_Mississippi_highlighting_Winston_County.svg.png");
        this.addCounty("Yalobusha", 81, 161, 2, 12678, 1282,
        		"/1/18/Map_of_Mississippi_highlighting_Yalobusha_County.svg/80px-Map_of_Mississippi_highlighting_Yalobusha_County.svg.png");
        // Last of the 82 counties. A new county would take index 83 and fipsCode 165 under the
        // same pattern, and the county count passed to super would need to rise with it.
        this.addCounty("Yazoo", 82, 163, 3, 28065, 2419,
        		"/6/63/Map_of_Mississippi_highlighting_Yazoo_County.svg/80px-Map_of_Mississippi_highlighting_Yazoo_County.svg.png");
	}
	
	// Overloads the inherited four-argument addCounty. It registers the county through the
	// superclass, then sets the image and statistics on the returned county. It relies on
	// super.addCounty returning the new county, since cty is used without a check.
	private void addCounty(String name, 
    		int countyIndex, 
    		int fipsCode, 
    		int districtCode, 
    		int pop, int areaSqKm, 
    		String imgUrlThumb) {
    	RegionalHierarchyCounty cty;
    	// Only the name, index, fipsCode and district number reach the superclass; population,
    	// area and image are applied to the returned county afterwards.
    	cty = super.addCounty(name, 
    			countyIndex, 
    			fipsCode, 
    			districtCode)
    			;
    	// A null path skips the image step and leaves cty.img as the superclass set it; every call
    	// in the constructor passes a path, so all 82 counties take this branch.
    	if(imgUrlThumb != null) {
        	// A fresh Wikipedia helper is built for each county, so 82 are created during
        	// construction.
        	Wikipedia wk = new Wikipedia();
    		cty.img = wk.getUploadThumb(imgUrlThumb);
    	}
    	// Population goes into the first slot and area into the third. The second argument is a
    	// fixed constant, and the last five are zeros, so those statistics are not supplied here.
    	cty.setupStatistics(
    			pop, 
    			2010, 
    			areaSqKm, 
    			0.0d, 0.0d, 
    			0.0d, 0.0d, 0);
    }
	
	// Builds the link by concatenating a fixed base path, the county name from getName and a .pdf
	// suffix; the name is appended without any encoding.
	@Override
	public String getCountyUrl(RegionalHierarchyCounty county) {
		return "http://sp.mdot.ms.gov/Office%20of%20Highways/Planning/Maps/County%20Highway%20Maps/"+county.getName()+".pdf";
	}

}
