/*
 * Builds a fixed regional hierarchy of ten districts and fifty-five counties, registering each
 * through the base class and also keeping its own map from three-letter county code to county. The
 * constructor adds the districts first, then the counties grouped by district, and for each county
 * records a 2010 population, an area in square kilometres and a map image reference obtained from
 * a Wikipedia helper. The two overrides turn a district into image and page URLs on a fixed
 * transportation web site: the image by region index, the page by the district code spelled out as
 * a word.
 */
package gov.miteza.traffic;

import com.wellalin.traffic.thirdparty.wikipedia.Wikipedia;

import java.util.HashMap;

import org.selvovan.CountyDistrictRegionalHierarchy;

/**
 * Represents the Regional Hierarchy of MITEZA
 */
public class MITEZARegionalHierarchy extends CountyDistrictRegionalHierarchy {
	/**
	 * Shared instance, created when the class is first initialised, so the whole constructor,
	 * including every thumbnail lookup, runs at that point; the constructor is public, so further
	 * separate instances can still be built.
	 */
	public static final MITEZARegionalHierarchy instance = new MITEZARegionalHierarchy();
	
	/**
	 * Filled only by addCounty, with keys stored exactly as given; because lookups upper-case
	 * their argument, a key containing lower-case letters could never be found, and every code
	 * shown is upper-case.
	 */
	private HashMap<String,RegionalHierarchyCounty>		countyBy3DigitName = new HashMap<String,RegionalHierarchyCounty>();
	
	
	
	public MITEZARegionalHierarchy() {
		super(54,55,10,0);

		// Each district is registered with its number as both name and index; the counties below
		// name these numbers 1 to 10 as their district.
		addDistrict(1);
		addDistrict(2);
		addDistrict(3);
		addDistrict(4);
		addDistrict(5);
		addDistrict(6);
		addDistrict(7);
		addDistrict(8);
		addDistrict(9);
		addDistrict(10);
		
		// Arguments are name, three-letter code, FIPS code, district number, 2010 population, area
		// in square kilometres and an upload path for the map image; a 0 in the population or area
		// slot is passed on unchanged as a statistic.
		addCounty("Boone", "BOO", 5, 1, 24629, 1303, "/a/ab/Map_of_West_Virginia_highlighting_Boone_County.svg/100px-Map_of_West_Virginia_highlighting_Boone_County.svg.png");
		addCounty("Clay", "CLA", 15, 1, 0, 886, "/d/d7/Map_of_West_Virginia_highlighting_Clay_County.svg/100px-Map_of_West_Virginia_highlighting_Clay_County.svg.png");
		addCounty("Kanawha", "KAN", 39, 1, 193063, 2339, "/6/6f/Map_of_West_Virginia_highlighting_Kanawha_County.svg/100px-Map_of_West_Virginia_highlighting_Kanawha_County.svg.png");
		addCounty("Mason", "MAS", 53, 1, 0, 1119, "/b/b2/Map_of_West_Virginia_highlighting_Mason_County.svg/100px-Map_of_West_Virginia_highlighting_Mason_County.svg.png");
		addCounty("Putnam", "PUT", 79, 1, 0, 896, "/8/80/Map_of_West_Virginia_highlighting_Putnam_County.svg/100px-Map_of_West_Virginia_highlighting_Putnam_County.svg.png");

		
		addCounty("Cabell", "CAB", 11, 2, 96319, 730, "/5/59/Map_of_West_Virginia_highlighting_Cabell_County.svg/100px-Map_of_West_Virginia_highlighting_Cabell_County.svg.png");
		addCounty("Lincoln", "LIN", 43, 2, 21720, 1134, "/b/bf/Map_of_West_Virginia_highlighting_Lincoln_County.svg/100px-Map_of_West_Virginia_highlighting_Lincoln_County.svg.png");
		addCounty("Logan", "LOG", 45, 2, 0, 0, "/a/a5/Map_of_West_Virginia_highlighting_Logan_County.svg/100px-Map_of_West_Virginia_highlighting_Logan_County.svg.png");
		addCounty("Mingo", "MNG", 59, 2, 0, 0, "/d/d3/Map_of_West_Virginia_highlighting_Mingo_County.svg/100px-Map_of_West_Virginia_highlighting_Mingo_County.svg.png");
		addCounty("Wayne", "WAY", 99, 2, 0, 0, "/7/7b/Map_of_West_Virginia_highlighting_Wayne_County.svg/100px-Map_of_West_Virginia_highlighting_Wayne_County.svg.png");

		
		addCounty("Calhoun", "CAL", 13, 3, 0, 0, "/3/36/Map_of_West_Virginia_highlighting_Calhoun_County.svg/100px-Map_of_West_Virginia_highlighting_Calhoun_County.svg.png");
		addCounty("Jackson", "JAC", 35, 3, 0, 0, "/a/a7/Map_of_West_Virginia_highlighting_Jackson_County.svg/100px-Map_of_West_Virginia_highlighting_Jackson_County.svg.png");
		addCounty("Pleasants", "PLE", 73, 3, 0, 0, "/b/b3/Map_of_West_Virginia_highlighting_Pleasants_County.svg/100px-Map_of_West_Virginia_highlighting_Pleasants_County.svg.png");
		addCounty("Ritchie", "RIT", 85, 3, 0, 0, "/6/6c/Map_of_West_Virginia_highlighting_Ritchie_County.svg/100px-Map_of_West_Virginia_highlighting_Ritchie_County.svg.png");
		addCounty("Roane", "ROA", 87, 3, 0, 0, "/a/ab/Map_of_West_Virginia_highlighting_Roane_County.svg/100px-Map_of_West_Virginia_highlighting_Roane_County.svg.png");
		addCounty("Wirt", "WIR", 105, 3, 0, 0, "/3/38/Map_of_West_Virginia_highlighting_Wirt_County.svg/100px-Map_of_West_Virginia_highlighting_Wirt_County.svg.png");
		addCounty("Wood", "WOO", 107, 3, 0, 0, "/8/8c/Map_of_West_Virginia_highlighting_Wood_County.svg/100px-Map_of_West_Virginia_highlighting_Wood_County.svg.png");
				
		addCounty("Doddridge", "DOD", 17, 4, 0, 0, "/2/28/Map_of_West_Virginia_highlighting_Doddridge_County.svg/100px-Map_of_West_Virginia_highlighting_Doddridge_County.svg.png");
		addCounty("Harrison", "HRR", 33, 4, 0, 0, "/f/f5/Map_of_West_Virginia_highlighting_Harrison_County.svg/100px-Map_of_West_Virginia_highlighting_Harrison_County.svg.png");
		addCounty("Marion", "MRN", 49, 4, 0, 0, "/a/a3/Map_of_West_Virginia_highlighting_Marion_County.svg/100px-Map_of_West_Virginia_highlighting_Marion_County.svg.png");
		addCounty("Monongalia", "MGL", 61, 4, 0, 0, "/9/9d/Map_of_West_Virginia_highlighting_Monongalia_County.svg/100px-Map_of_West_Virginia_highlighting_Monongalia_County.svg.png");
		addCounty("Preston", "PRE", 77, 4, 0, 0, "/1/11/Map_of_West_Virginia_highlighting_Preston_County.svg/100px-Map_of_West_Virginia_highlighting_Preston_County.svg.png");
		addCounty("Taylor", "TAY", 91, 4, 0, 0, "/f/fa/Map_of_West_Virginia_highlighting_Taylor_County.svg/100px-Map_of_West_Virginia_highlighting_Taylor_County.svg.png");
		
		addCounty("Berkeley", "BER", 3, 5, 0, 0, "/5/50/Map_of_West_Virginia_highlighting_Berkeley_County.svg/100px-Map_of_West_Virginia_highlighting_Berkeley_County.svg.png");
		addCounty("Grant", "GRA", 23, 5, 0, 0, "/b/bb/Map_of_West_Virginia_highlighting_Grant_County.svg/100px-Map_of_West_Virginia_highlighting_Grant_County.svg.png");
		addCounty("Hampshire", "HAM", 27, 5, 0, 0, "/e/e1/Map_of_West_Virginia_highlighting_Hampshire_County.svg/100px-Map_of_West_Virginia_highlighting_Hampshire_County.svg.png");
		addCounty("Hardy", "HRD", 31, 5, 0, 0, "/3/3e/Map_of_West_Virginia_highlighting_Hardy_County.svg/100px-Map_of_West_Virginia_highlighting_Hardy_County.svg.png");
		addCounty("Jefferson", "JEF", 37, 5, 0, 0, "/d/d4/Map_of_West_Virginia_highlighting_Jefferson_County.svg/100px-Map_of_West_Virginia_highlighting_Jefferson_County.svg.png");
		addCounty("Mineral", "MRL", 57, 5, 0, 0, "/3/34/Map_of_West_Virginia_highlighting_Mineral_County.svg/100px-Map_of_West_Virginia_highlighting_Mineral_County.svg.png");
		addCounty("Morgan", "MOR", 65, 5, 0, 0, "/4/46/Map_of_West_Virginia_highlighting_Morgan_County.svg/100px-Map_of_West_Virginia_highlighting_Morgan_County.svg.png");

		
		addCounty("Brooke", "BRO", 9, 6, 0, 0, "/5/53/Map_of_West_Virginia_highlighting_Brooke_County.svg/100px-Map_of_West_Virginia_highlighting_Brooke_County.svg.png");
		addCounty("Hancock", "HAN", 29, 6, 0, 0, "/8/8d/Map_of_West_Virginia_highlighting_Hancock_County.svg/100px-Map_of_West_Virginia_highlighting_Hancock_County.svg.png");
		addCounty("Marshall", "MRS", 51, 6, 0, 0, "/a/af/Map_of_West_Virginia_highlighting_Marshall_County.svg/100px-Map_of_West_Virginia_highlighting_Marshall_County.svg.png");
		addCounty("Ohio", "OHI", 69, 6, 0, 0, "/d/d4/Map_of_West_Virginia_highlighting_Ohio_County.svg/100px-Map_of_West_Virginia_highlighting_Ohio_County.svg.png");
		addCounty("Tyler", "TYL", 95, 6, 0, 0, "/9/98/Map_of_West_Virginia_highlighting_Tyler_County.svg/100px-Map_of_West_Virginia_highlighting_Tyler_County.svg.png");
		addCounty("Wetzel", "WET", 103, 6, 0, 0, "/e/e1/Map_of_West_Virginia_highlighting_Wetzel_County.svg/100px-Map_of_West_Virginia_highlighting_Wetzel_County.svg.png");

		
		addCounty("Barbour", "BAR", 1, 7, 0, 0, "/8/88/Map_of_West_Virginia_highlighting_Barbour_County.svg/100px-Map_of_West_Virginia_highlighting_Barbour_County.svg.png");
		addCounty("Braxton", "BRA", 7, 7, 0, 0, "/2/29/Map_of_West_Virginia_highlighting_Braxton_County.svg/100px-Map_of_West_Virginia_highlighting_Braxton_County.svg.png");
		addCounty("Gilmer", "GIL", 21, 7, 0, 0, "/e/e9/Map_of_West_Virginia_highlighting_Gilmer_County.svg/100px-Map_of_West_Virginia_highlighting_Gilmer_County.svg.png");
		addCounty("Lewis", "LEW", 41, 7, 0, 0, "/f/ff/Map_of_West_Virginia_highlighting_Lewis_County.svg/100px-Map_of_West_Virginia_highlighting_Lewis_County.svg.png");
		addCounty("Upshur", "UPS", 97, 7, 0, 0, "/e/e8/Map_of_West_Virginia_highlighting_Upshur_County.svg/100px-Map_of_West_Virginia_highlighting_Upshur_County.svg.png");
		addCounty("Webster", "WEB", 101, 7, 0, 0, "/a/a7/Map_of_West_Virginia_highlighting_Webster_County.svg/100px-Map_of_West_Virginia_highlighting_Webster_County.svg.png");

		
		addCounty("Pendleton", "PEN", 71, 8, 0, 0, "/c/ce/Map_of_West_Virginia_highlighting_Pendleton_County.svg/100px-Map_of_West_Virginia_highlighting_Pendleton_County.svg.png");
		addCounty("Pocahontas", "POC", 75, 8, 0, 0, "/1/14/Map_of_West_Virginia_highlighting_Pocahontas_County.svg/100px-Map_of_West_Virginia_highlighting_Pocahontas_County.svg.png");
		addCounty("Randolph", "RAN", 83, 8, 0, 0, "/e/e1/Map_of_West_Virginia_highlighting_Randolph_County.svg/100px-Map_of_West_Virginia_highlighting_Randolph_County.svg.png");
		addCounty("Tucker", "TUC", 93, 8, 0, 0, "/7/74/Map_of_West_Virginia_highlighting_Tucker_County.svg/100px-Map_of_West_Virginia_highlighting_Tucker_County.svg.png");

		
		addCounty("Fayette", "FAY", 19, 9, 0, 0, "/7/72/Map_of_West_Virginia_highlighting_Fayette_County.svg/100px-Map_of_West_Virginia_highlighting_Fayette_County.svg.png");
		addCounty("Greenbrier", "GRE", 25, 9, 0, 0, "/1/18/Map_of_West_Virginia_highlighting_Greenbrier_County.svg/100px-Map_of_West_Virginia_highlighting_Greenbrier_County.svg.png");
		addCounty("Monroe", "MRO", 63, 9, 0, 0, "/1/1f/Map_of_West_Virginia_highlighting_Monroe_County.svg/100px-Map_of_West_Virginia_highlighting_Monroe_County.svg.png");
		addCounty("Nicholas", "NIC", 67, 9, 0, 0, "/f/fb/Map_of_West_Virginia_highlighting_Nicholas_County.svg/100px-Map_of_West_Virginia_highlighting_Nicholas_County.svg.png");
		addCounty("Summers", "SUM", 89, 9, 0, 0, "/e/ee/Map_of_West_Virginia_highlighting_Summers_County.svg/100px-Map_of_West_Virginia_highlighting_Summers_County.svg.png");

		
		addCounty("McDowell", "MCD", 47, 10, 0, 0, "/0/0b/Map_of_West_Virginia_highlighting_McDowell_County.svg/100px-Map_of_West_Virginia_highlighting_McDowell_County.svg.png");
		addCounty("Mercer", "MER", 55, 10, 0, 0, "/b/b7/Map_of_West_Virginia_highlighting_Mercer_County.svg/100px-Map_of_West_Virginia_highlighting_Mercer_County.svg.png");
		addCounty("Raleigh", "RAL", 81, 10, 0, 0, "/3/37/Map_of_West_Virginia_highlighting_Raleigh_County.svg/100px-Map_of_West_Virginia_highlighting_Raleigh_County.svg.png");
		addCounty("Wyoming", "WYO", 109, 10, 0, 0, "/c/c3/Map_of_West_Virginia_highlighting_Wyoming_County.svg/100px-Map_of_West_Virginia_highlighting_Wyoming_County.svg.png");

	}
	
	private void addDistrict(int index) {
		// Uses the number's decimal text as the name, so district 10 is registered with name "10"
		// and index 10.
		super.addDistrict(Integer.toString(index),index);
	}
	
	@Override
	public String getDistrictImg(RegionalHierarchyDistrict district) {
		// Appends the region index to a fixed path, so a district with index 4 yields
		// ".../district-4counties.gif".
		return "http://www.transportation.wv.gov/highways/districts/PublishingImages/district-"+ district.getRegionIndex() + "counties.gif";
	}
	
	private void addCounty(String name, String threeDigitCode, int fipsCode, int stateDistrictCode, int pop2010, int areaSqKm, String img) {
		// The second argument maps the odd FIPS codes 1, 3, 5 ... onto 1, 2, 3 ... by integer
		// division: Boone's 5 gives (5+1)/2 = 3 and Wyoming's 109 gives 55. An even code would
		// share a value with the odd code just below it, as 4 and 3 both give 2.
		RegionalHierarchyCounty result =  super.addCounty(name,(fipsCode+1) / 2, fipsCode, stateDistrictCode);
		// Records the population against the fixed year 2010 together with the area; every
		// remaining statistic is passed as zero.
		result.setupStatistics(pop2010, 2010, areaSqKm, 0.0, 0.0, 0.0, 0.0, 0);
		// Only a non-null path produces an image; every call in the constructor passes one.
		if (img != null) {
			// A fresh helper is created for each county, and whatever getUploadThumb returns for
			// the path is stored in the county's img field.
			Wikipedia wiki = new Wikipedia();
			result.img = wiki.getUploadThumb(img);
		}
		// A repeated code would replace the earlier county in this map.
		countyBy3DigitName.put(threeDigitCode, result);
	}
	

	public RegionalHierarchyCounty getCountyBy3DigitCode(final String code) {
		// Upper-cases the argument, so "boo" and "Boo" both find Boone; an unknown code returns
		// null, and a null code throws NullPointerException.
		return countyBy3DigitName.get(code.toUpperCase());
	}

	@Override
	public String getDistrictUrl(RegionalHierarchyDistrict district) {
		// Stays empty for any code outside 1 to 10, which yields a URL containing
		// "district-/Pages".
		String districtIdStr = "";
		// Spells the code as a lower-case English word, so code 7 yields
		// ".../district-seven/Pages/default.aspx".
		switch (district.getCode()) {
		case 1:
			districtIdStr="one";
			break;
		case 2:
			districtIdStr="two";
			break;
		case 3:
			districtIdStr="three";
			break;
		case 4:
			districtIdStr="four";
			break;
		case 5:
			districtIdStr="five";
			break;
		case 6:
			districtIdStr="six";
			break;
		case 7:
			districtIdStr="seven";
			break;
		case 8:
			districtIdStr="eight";
			break;
		case 9:
			districtIdStr="nine";
			break;
		case 10:
			districtIdStr="ten";
			break;
		}
		return "http://www.transportation.wv.gov/highways/districts/district-"+ districtIdStr +"/Pages/default.aspx";
	}
	
}
