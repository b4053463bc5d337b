/*
 * Builds a fixed in-memory regional hierarchy of nine districts and sixty-four parishes, entirely
 * inside the constructor, and builds a map document URL for each district. The constructor first
 * calls the base constructor and sets the county term and description. It then registers every
 * district, and after that every parish through a private helper. For each parish, the helper adds
 * the county to the base class and stamps it with a sequential geo-location id. It also fills the
 * parish's statistics with population and an area converted to square kilometres, and attaches a
 * thumbnail image resolved by the Wikipedia helper. init does nothing, so the whole table exists
 * as soon as an object is constructed.
 */
package gov.jaldavo.traffic;

import com.wellalin.traffic.common.RegionalHierarchy;
import com.wellalin.traffic.thirdparty.wikipedia.Wikipedia;

import org.selvovan.CountyDistrictRegionalHierarchy;

/**
 * Has no state of its own beyond the URL prefix field; every district and parish is stored through
 * the inherited add methods.
 */
public class JALDAVORegionalHierarchy extends org.selvovan.CountyDistrictRegionalHierarchy {

    /**
     * Built once when the class is initialised, so the whole table is created then. The
     * constructor is public, so any further `new` call repeats all 73 registrations in a separate
     * object.
     */
    public static final JALDAVORegionalHierarchy instance = new JALDAVORegionalHierarchy();

    /**
     * Registration order is districts first, then parishes in alphabetical order, which is also
     * ascending order of their code argument.
     */
    public JALDAVORegionalHierarchy() {

        // The second and third arguments equal the number of addCounty calls (64) and addDistrict
        // calls (9) made below; the other two values are passed through unexplained.
        super(22, 64, 9, 0);
        // setCountyTerm is the inherited method, reached without `super.`; the class does not
        // override it, so this is the same call as `super.setCountyTerm`.
        setCountyTerm("Parish");
        super.setDescription("Louisiana DOTD");

        // The first numbers run 1 to 9, and getDistrictUrl pads these codes to two digits. The
        // second numbers (2, 3, 4, 5, 7, 8, 58, 61, 62) are the same set of values the parish rows
        // below pass as their district argument.
        super.addDistrict("Bridge City", 1, 2, -1);
        super.addDistrict("Lafayette", 2, 3, -1);
        super.addDistrict("Shreveport", 3, 4, -1);
        super.addDistrict("Monroe", 4, 5, -1);
        super.addDistrict("Lake Charles", 5, 7, -1);
        super.addDistrict("Alexandria", 6, 8, -1);
        super.addDistrict("Chase", 7, 58, -1);
        super.addDistrict("Baton Rouge", 8, 61, -1);
        super.addDistrict("Hammond", 9, 62, -1);

        // Post-incremented in each addCounty call, so parishes get consecutive ids in call order:
        // Acadia gets 1234, Allen 1235, and Winn, the 64th call, gets 1297. Inserting or
        // reordering a row shifts the id of every parish after it.
        long geocountsid = 1234L;

        // Arguments after the name are code, fips, district, population, area in square miles and
        // a relative thumbnail path. In every row the fips argument is twice the code minus one,
        // for example code 64 gives fips 127. The district argument must be one of the second
        // values given to addDistrict above.
        addCounty(geocountsid++, "Acadia", 1, 1, 3, 61773, 658, "/d/de/Map_of_Louisiana_highlighting_Acadia_Parish.svg/150px-Map_of_Louisiana_highlighting_Acadia_Parish.svg.png");
        addCounty(geocountsid++, "Allen", 2, 3, 7, 25764, 766, "/3/3c/Map_of_Louisiana_highlighting_Allen_Parish.svg/150px-Map_of_Louisiana_highlighting_Allen_Parish.svg.png");
        addCounty(geocountsid++, "Ascension", 3, 5, 61, 107215, 303, "/2/2c/Map_of_Louisiana_highlighting_Ascension_Parish.svg/150px-Map_of_Louisiana_highlighting_Ascension_Parish.svg.png");
        addCounty(geocountsid++, "Assumption", 4, 7, 61, 23421, 364, "/f/f4/Map_of_Louisiana_highlighting_Assumption_Parish.svg/150px-Map_of_Louisiana_highlighting_Assumption_Parish.svg.png");
        addCounty(geocountsid++, "Avoyelles", 5, 9, 8, 42073, 866, "/d/dc/Map_of_Louisiana_highlighting_Avoyelles_Parish.svg/150px-Map_of_Louisiana_highlighting_Avoyelles_Parish.svg.png");
        addCounty(geocountsid++, "Beauregard", 6, 11, 7, 35654, 1166, "/6/6e/Map_of_Louisiana_highlighting_Beauregard_Parish.svg/150px-Map_of_Louisiana_highlighting_Beauregard_Parish.svg.png");
        addCounty(geocountsid++, "Bienville", 7, 13, 4, 14353, 822, "/3/3f/Map_of_Louisiana_highlighting_Bienville_Parish.svg/150px-Map_of_Louisiana_highlighting_Bienville_Parish.svg.png");
        addCounty(geocountsid++, "Bossier", 8, 15, 4, 116979, 867, "/a/ac/Map_of_Louisiana_highlighting_Bossier_Parish.svg/150px-Map_of_Louisiana_highlighting_Bossier_Parish.svg.png");
        addCounty(geocountsid++, "Caddo", 9, 17, 4, 254969, 937, "/c/c6/Map_of_Louisiana_highlighting_Caddo_Parish.svg/150px-Map_of_Louisiana_highlighting_Caddo_Parish.svg.png");
        addCounty(geocountsid++, "Calcasieu", 10, 19, 7, 192768, 1094, "/1/13/Map_of_Louisiana_highlighting_Calcasieu_Parish.svg/150px-Map_of_Louisiana_highlighting_Calcasieu_Parish.svg.png");
        addCounty(geocountsid++, "Caldwell", 11, 21, 58, 10132, 541, "/f/fc/Map_of_Louisiana_highlighting_Caldwell_Parish.svg/150px-Map_of_Louisiana_highlighting_Caldwell_Parish.svg.png");
        addCounty(geocountsid++, "Cameron", 12, 23, 7, 6839, 1932, "/c/cf/Map_of_Louisiana_highlighting_Cameron_Parish.svg/150px-Map_of_Louisiana_highlighting_Cameron_Parish.svg.png");
        addCounty(geocountsid++, "Catahoula", 13, 25, 58, 10407, 739, "/e/e8/Map_of_Louisiana_highlighting_Catahoula_Parish.svg/150px-Map_of_Louisiana_highlighting_Catahoula_Parish.svg.png");
        addCounty(geocountsid++, "Claiborne", 14, 27, 4, 17195, 768, "/e/e2/Map_of_Louisiana_highlighting_Claiborne_Parish.svg/150px-Map_of_Louisiana_highlighting_Claiborne_Parish.svg.png");
        addCounty(geocountsid++, "Concordia", 15, 29, 58, 20822, 749, "/2/25/Map_of_Louisiana_highlighting_Concordia_Parish.svg/150px-Map_of_Louisiana_highlighting_Concordia_Parish.svg.png");
        addCounty(geocountsid++, "DeSoto", 16, 31, 4, 26656, 895, "/0/0e/Map_of_Louisiana_highlighting_DeSoto_Parish.svg/150px-Map_of_Louisiana_highlighting_DeSoto_Parish.svg.png");
        addCounty(geocountsid++, "East Baton Rouge", 17, 33, 61, 440171, 471, "/6/6f/Map_of_Louisiana_highlighting_East_Baton_Rouge_Parish.svg/150px-Map_of_Louisiana_highlighting_East_Baton_Rouge_Parish.svg.png");
        addCounty(geocountsid++, "East Carroll", 18, 35, 5, 7759, 442, "/b/bf/Map_of_Louisiana_highlighting_East_Carroll_Parish.svg/150px-Map_of_Louisiana_highlighting_East_Carroll_Parish.svg.png");
        addCounty(geocountsid++, "East Feliciana", 19, 37, 61, 20267, 456, "/0/00/Map_of_Louisiana_highlighting_East_Feliciana_Parish.svg/150px-Map_of_Louisiana_highlighting_East_Feliciana_Parish.svg.png");
        addCounty(geocountsid++, "Evangeline", 20, 39, 3, 33984, 680, "/0/0f/Map_of_Louisiana_highlighting_Evangeline_Parish.svg/150px-Map_of_Louisiana_highlighting_Evangeline_Parish.svg.png");
        addCounty(geocountsid++, "Franklin", 21, 41, 58, 20767, 636, "/2/2c/Map_of_Louisiana_highlighting_Franklin_Parish.svg/150px-Map_of_Louisiana_highlighting_Franklin_Parish.svg.png");
        addCounty(geocountsid++, "Grant", 22, 43, 8, 22309, 664, "/5/51/Map_of_Louisiana_highlighting_Grant_Parish.svg/150px-Map_of_Louisiana_highlighting_Grant_Parish.svg.png");
        addCounty(geocountsid++, "Iberia", 23, 45, 3, 73240, 1031, "/2/29/Map_of_Louisiana_highlighting_Iberia_Parish.svg/150px-Map_of_Louisiana_highlighting_Iberia_Parish.svg.png");
        addCounty(geocountsid++, "Iberville", 24, 47, 61, 33387, 653, "/f/fe/Map_of_Louisiana_highlighting_Iberville_Parish.svg/150px-Map_of_Louisiana_highlighting_Iberville_Parish.svg.png");
        addCounty(geocountsid++, "Jackson", 25, 49, 5, 16274, 580, "/7/7a/Map_of_Louisiana_highlighting_Jackson_Parish.svg/150px-Map_of_Louisiana_highlighting_Jackson_Parish.svg.png");
        addCounty(geocountsid++, "Jefferson", 26, 51, 2, 432552, 642, "/3/30/Map_of_Louisiana_highlighting_Jefferson_Parish.svg/150px-Map_of_Louisiana_highlighting_Jefferson_Parish.svg.png");
        addCounty(geocountsid++, "Jefferson Davis", 27, 53, 7, 31594, 659, "/a/ac/Map_of_Louisiana_highlighting_Jefferson_Davis_Parish.svg/150px-Map_of_Louisiana_highlighting_Jefferson_Davis_Parish.svg.png");
        addCounty(geocountsid++, "Lafayette", 28, 55, 3, 221578, 270, "/d/d9/Map_of_Louisiana_highlighting_Lafayette_Parish.svg/150px-Map_of_Louisiana_highlighting_Lafayette_Parish.svg.png");
        addCounty(geocountsid++, "Lafourche", 29, 57, 2, 96318, 1472, "/5/5e/Map_of_Louisiana_highlighting_Lafourche_Parish.svg/150px-Map_of_Louisiana_highlighting_Lafourche_Parish.svg.png");
        addCounty(geocountsid++, "LaSalle", 30, 59, 58, 14890, 663, "/a/ac/Map_of_Louisiana_highlighting_La_Salle_Parish.svg/150px-Map_of_Louisiana_highlighting_La_Salle_Parish.svg.png");
        addCounty(geocountsid++, "Lincoln", 31, 61, 5, 46735, 472, "/1/18/Map_of_Louisiana_highlighting_Lincoln_Parish.svg/150px-Map_of_Louisiana_highlighting_Lincoln_Parish.svg.png");
        addCounty(geocountsid++, "Livingston", 32, 63, 62, 128026, 703, "/2/21/Map_of_Louisiana_highlighting_Livingston_Parish.svg/150px-Map_of_Louisiana_highlighting_Livingston_Parish.svg.png");
        addCounty(geocountsid++, "Madison", 33, 65, 5, 12093, 651, "/a/ad/Map_of_Louisiana_highlighting_Madison_Parish.svg/150px-Map_of_Louisiana_highlighting_Madison_Parish.svg.png");
        addCounty(geocountsid++, "Morehouse", 34, 67, 5, 27979, 805, "/0/05/Map_of_Louisiana_highlighting_Morehouse_Parish.svg/150px-Map_of_Louisiana_highlighting_Morehouse_Parish.svg.png");
        addCounty(geocountsid++, "Natchitoches", 35, 69, 8, 39566, 1299, "/2/20/Map_of_Louisiana_highlighting_Natchitoches_Parish.svg/150px-Map_of_Louisiana_highlighting_Natchitoches_Parish.svg.png");
        addCounty(geocountsid++, "Orleans", 36, 71, 2, 343829, 907, "/9/9c/Map_of_Louisiana_highlighting_Orleans_Parish.svg/150px-Map_of_Louisiana_highlighting_Orleans_Parish.svg.png");
        addCounty(geocountsid++, "Ouachita", 37, 73, 5, 153720, 350, "/3/37/Map_of_Louisiana_highlighting_Ouachita_Parish.svg/150px-Map_of_Louisiana_highlighting_Ouachita_Parish.svg.png");
        addCounty(geocountsid++, "Plaquemines", 38, 75, 2, 23042, 2429, "/a/a1/Map_of_Louisiana_highlighting_Plaquemines_Parish.svg/150px-Map_of_Louisiana_highlighting_Plaquemines_Parish.svg.png");
        addCounty(geocountsid++, "Pointe Coupee", 39, 77, 61, 22802, 591, "/a/ad/Map_of_Louisiana_highlighting_Pointe_Coupee_Parish.svg/150px-Map_of_Louisiana_highlighting_Pointe_Coupee_Parish.svg.png");
        addCounty(geocountsid++, "Rapides", 40, 79, 8, 131613, 1362, "/2/2e/Map_of_Louisiana_highlighting_Rapides_Parish.svg/150px-Map_of_Louisiana_highlighting_Rapides_Parish.svg.png");
        addCounty(geocountsid++, "Red River", 41, 81, 4, 9091, 402, "/9/98/Map_of_Louisiana_highlighting_Red_River_Parish.svg/150px-Map_of_Louisiana_highlighting_Red_River_Parish.svg.png");
        addCounty(geocountsid++, "Richland", 42, 83, 5, 20725, 564, "/5/58/Map_of_Louisiana_highlighting_Richland_Parish.svg/150px-Map_of_Louisiana_highlighting_Richland_Parish.svg.png");
        addCounty(geocountsid++, "Sabine", 43, 85, 8, 24233, 1012, "/3/3e/Map_of_Louisiana_highlighting_Sabine_Parish.svg/150px-Map_of_Louisiana_highlighting_Sabine_Parish.svg.png");
        addCounty(geocountsid++, "St. Bernard", 44, 87, 2, 35897, 1794, "/1/17/Map_of_Louisiana_highlighting_Saint_Bernard_Parish.svg/150px-Map_of_Louisiana_highlighting_Saint_Bernard_Parish.svg.png");
        addCounty(geocountsid++, "St. Charles", 45, 89, 2, 52780, 410, "/1/1e/Map_of_Louisiana_highlighting_Saint_Charles_Parish.svg/150px-Map_of_Louisiana_highlighting_Saint_Charles_Parish.svg.png");
        addCounty(geocountsid++, "St. Helena", 46, 91, 62, 11203, 409, "/f/f8/Map_of_Louisiana_highlighting_Saint_Helena_Parish.svg/150px-Map_of_Louisiana_highlighting_Saint_Helena_Parish.svg.png");
        addCounty(geocountsid++, "St. James", 47, 93, 61, 22102, 258, "/8/88/Map_of_Louisiana_highlighting_Saint_James_Parish.svg/150px-Map_of_Louisiana_highlighting_Saint_James_Parish.svg.png");
        addCounty(geocountsid++, "St. John Baptist", 48, 95, 62, 45924, 348, "/c/c6/Map_of_Louisiana_highlighting_Saint_John_the_Baptist_Parish.svg/150px-Map_of_Louisiana_highlighting_Saint_John_the_Baptist_Parish.svg.png");
        addCounty(geocountsid++, "St. Landry", 49, 97, 3, 83384, 939, "/c/cb/Map_of_Louisiana_highlighting_Saint_Landry_Parish.svg/150px-Map_of_Louisiana_highlighting_Saint_Landry_Parish.svg.png");
        addCounty(geocountsid++, "St. Martin", 50, 99, 3, 52160, 817, "/4/42/Map_of_Louisiana_highlighting_Saint_Martin_Parish.svg/150px-Map_of_Louisiana_highlighting_Saint_Martin_Parish.svg.png");
        addCounty(geocountsid++, "St. Mary", 51, 101, 3, 54650, 612, "/c/c9/Map_of_Louisiana_highlighting_Saint_Mary_Parish.svg/150px-Map_of_Louisiana_highlighting_Saint_Mary_Parish.svg.png");
        addCounty(geocountsid++, "St. Tammany", 52, 103, 62, 233740, 1124, "/7/71/Map_of_Louisiana_highlighting_Saint_Tammany_Parish.svg/150px-Map_of_Louisiana_highlighting_Saint_Tammany_Parish.svg.png");
        addCounty(geocountsid++, "Tangipahoa", 53, 105, 62, 121097, 823, "/d/db/Map_of_Louisiana_highlighting_Tangipahoa_Parish.svg/150px-Map_of_Louisiana_highlighting_Tangipahoa_Parish.svg.png");
        addCounty(geocountsid++, "Tensas", 54, 107, 58, 5252, 641, "/b/b3/Map_of_Louisiana_highlighting_Tensas_Parish.svg/150px-Map_of_Louisiana_highlighting_Tensas_Parish.svg.png");
        addCounty(geocountsid++, "Terrebonne", 55, 109, 2, 111860, 2080, "/2/25/Map_of_Louisiana_highlighting_Terrebonne_Parish.svg/150px-Map_of_Louisiana_highlighting_Terrebonne_Parish.svg.png");
        addCounty(geocountsid++, "Union", 56, 111, 5, 22721, 905, "/6/6a/Map_of_Louisiana_highlighting_Union_Parish.svg/150px-Map_of_Louisiana_highlighting_Union_Parish.svg.png");
        addCounty(geocountsid++, "Vermilion", 57, 113, 3, 57999, 1538, "/d/d7/Map_of_Louisiana_highlighting_Vermilion_Parish.svg/150px-Map_of_Louisiana_highlighting_Vermilion_Parish.svg.png");
        addCounty(geocountsid++, "Vernon", 58, 115, 8, 52334, 1341, "/d/df/Map_of_Louisiana_highlighting_Vernon_Parish.svg/150px-Map_of_Louisiana_highlighting_Vernon_Parish.svg.png");
        addCounty(geocountsid++, "Washington", 59, 117, 62, 47168, 676, "/7/70/Map_of_Louisiana_highlighting_Washington_Parish.svg/150px-Map_of_Louisiana_highlighting_Washington_Parish.svg.png");
        addCounty(geocountsid++, "Webster", 60, 119, 4, 41207, 615, "/b/b0/Map_of_Louisiana_highlighting_Webster_Parish.svg/150px-Map_of_Louisiana_highlighting_Webster_Parish.svg.png");
        addCounty(geocountsid++, "West Baton Rouge", 61, 121, 61, 23788, 203, "/a/a6/Map_of_Louisiana_highlighting_West_Baton_Rouge_Parish.svg/150px-Map_of_Louisiana_highlighting_West_Baton_Rouge_Parish.svg.png");
        addCounty(geocountsid++, "West Carroll", 62, 123, 5, 11604, 360, "/4/41/Map_of_Louisiana_highlighting_West_Carroll_Parish.svg/150px-Map_of_Louisiana_highlighting_West_Carroll_Parish.svg.png");
        addCounty(geocountsid++, "West Feliciana", 63, 125, 61, 15625, 1051, "/2/2b/Map_of_Louisiana_highlighting_West_Feliciana_Parish.svg/150px-Map_of_Louisiana_highlighting_West_Feliciana_Parish.svg.png");
        // Last row; the counter ends at 1298 and is not used afterwards.
        addCounty(geocountsid++, "Winn", 64, 127, 8, 15313, 957, "/0/0e/Map_of_Louisiana_highlighting_Winn_Parish.svg/150px-Map_of_Louisiana_highlighting_Winn_Parish.svg.png");


    }

    /**
     * Shadows the inherited addCounty with a wider parameter list. The base method is reached
     * explicitly through `super.addCounty`, so this helper does not call itself.
     */
    private void addCounty(long geocountsid, String name, int code, int fips,
	    int stateDistrictCode, int popEstimate2010, int sqMi, String imgLink) {
        // A fresh Wikipedia helper is created for every parish, so 64 are made during
        // construction; it is used only to resolve the thumbnail path.
        Wikipedia wiki = new Wikipedia();
        
	CountyDistrictRegionalHierarchy.RegionalHierarchyCounty cty =
                super.addCounty(name, code, fips, stateDistrictCode);
	// The id is set on the county object returned by the base class, after it has been registered,
	// so the stored entry carries it.
	cty.setGeoLocationID(geocountsid);
	// area is given in square miles; statistics take square kilometres
	cty.setupStatistics(popEstimate2010, 2011, (double) sqMi * 1.609344 * 1.609344, 0.0, 0.0, 0.0, 0.0, 0);
	// Writes the public img field directly, with the result of resolving the relative upload path
	// such as the one in the Acadia row.
	cty.img = wiki.getUploadThumb(imgLink);
    }
    
    /**
     * An instance field, so it is assigned right after the base constructor returns and before the
     * rest of this class's constructor body runs. The district number and ".pdf" are appended to
     * it.
     */
    private String distUrlPrefix = 
            "http://www.dotd.la.gov/planning/mapping/District%20Maps/District_";

    /**
     * Ignores the configuration and throws nothing, because all data is already loaded by the
     * constructor.
     */
    @Override
    public void init(RegionalHierarchy.RegionalHierarchyConf conf) throws Exception {
    }

    /**
     * Result is the prefix, the district code padded to at least two digits, and ".pdf".
     */
    @Override
    public String getDistrictUrl(CountyDistrictRegionalHierarchy.RegionalHierarchyDistrict district) {
        // Uses the district's code (1 to 9 for the districts added above), not its name or its
        // second number.
        int index = district.getCode();
        StringBuilder result = new StringBuilder(distUrlPrefix);
        // district numbers in the map file names are two digits wide
        if (index < 10) {
            // A single-digit code gets a leading zero. District 7 ends in "District_07.pdf", while
            // code 12 would give "District_12.pdf", and code 0 would give "District_00.pdf".
            result.append('0');
        }
        // Codes of 100 or more are appended with all their digits and no padding.
        result.append(index);
        // The extension is added last, so the string always ends in ".pdf" whatever the code.
        result.append(".pdf");
        return result.toString();
        
    }
}
