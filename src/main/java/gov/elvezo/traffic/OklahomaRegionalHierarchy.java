/*
 * Builds a fixed hierarchy for Oklahoma on top of CountyDistrictRegionalHierarchy, entirely inside
 * its constructor: eight districts first, then 77 counties. Both lists are numbered by a running
 * index taken from call order, and each county's fourth argument is one of the district numbers 1
 * to 8 handed out earlier. Every county goes through the private addCounty overload. That overload
 * registers the county through the superclass, attaches a thumbnail built from a Wikipedia upload
 * path, and records 2010 population and area figures. The class declares no fields, and its fully
 * qualified name is the value CustomizationDriver.getRegionalHierarchy returns.
 */
package gov.elvezo.traffic;

import com.wellalin.traffic.thirdparty.wikipedia.Wikipedia;

import org.selvovan.CountyDistrictRegionalHierarchy;

/**
 * Hierarchy for Oklahoma counties.
 */
public class OklahomaRegionalHierarchy extends CountyDistrictRegionalHierarchy {

    /**
     * Does all of the setup, so the hierarchy is fully populated once construction returns.
     * Districts are added before counties, and the counties' district argument reuses the same
     * numbers 1 to 8 that the district calls assign.
     */
    public OklahomaRegionalHierarchy() {
        super(40, 77, 8, 0);
        // idx++ passes the current value and then increments it, so District 1 gets index 1 and
        // District 8 gets index 8, in call order.
        int idx = 1;
        addDistrict("District 1", idx++);
        addDistrict("District 2", idx++);
        addDistrict("District 3", idx++);
        addDistrict("District 4", idx++);
        addDistrict("District 5", idx++);
        addDistrict("District 6", idx++);
        addDistrict("District 7", idx++);
        addDistrict("District 8", idx++);

        // Resetting here makes county indices start again at 1 instead of continuing at 9 after
        // the district calls, so counties and districts are numbered independently.
        idx = 1;
        // Arguments are the name, a sequential index, a FIPS code, a district number from 1 to 8,
        // the 2010 population, the area in square kilometres and a Wikipedia upload path for the
        // thumbnail. The index comes only from position in this list, so Adair gets 1 and
        // Woodward, the 77th call, gets 77.
        addCounty("Adair", idx++, 1, 1, 22683, 1492, "/8/82/Map_of_Oklahoma_highlighting_Adair_County.svg/150px-Map_of_Oklahoma_highlighting_Adair_County.svg.png");
        addCounty("Alfalfa", idx++, 3, 6, 5642, 2246, "/d/dc/Map_of_Oklahoma_highlighting_Alfalfa_County.svg/150px-Map_of_Oklahoma_highlighting_Alfalfa_County.svg.png");
        addCounty("Atoka", idx++, 5, 2, 14182, 2533, "/b/be/Map_of_Oklahoma_highlighting_Atoka_County.svg/150px-Map_of_Oklahoma_highlighting_Atoka_County.svg.png");
        addCounty("Beaver", idx++, 7, 6, 5636, 4698, "/a/a9/Map_of_Oklahoma_highlighting_Beaver_County.svg/150px-Map_of_Oklahoma_highlighting_Beaver_County.svg.png");
        addCounty("Beckham", idx++, 9, 5, 22119, 2336, "/e/ec/Map_of_Oklahoma_highlighting_Beckham_County.svg/150px-Map_of_Oklahoma_highlighting_Beckham_County.svg.png");
        addCounty("Blaine", idx++, 11, 5, 11943, 2406, "/0/08/Map_of_Oklahoma_highlighting_Blaine_County.svg/150px-Map_of_Oklahoma_highlighting_Blaine_County.svg.png");
        addCounty("Bryan", idx++, 13, 2, 42416, 2354, "/6/65/Map_of_Oklahoma_highlighting_Bryan_County.svg/150px-Map_of_Oklahoma_highlighting_Bryan_County.svg.png");
        addCounty("Caddo", idx++, 15, 7, 29600, 3310, "/f/f8/Map_of_Oklahoma_highlighting_Caddo_County.svg/150px-Map_of_Oklahoma_highlighting_Caddo_County.svg.png");
        addCounty("Canadian", idx++, 17, 4, 115541, 2331, "/f/fb/Map_of_Oklahoma_highlighting_Canadian_County.svg/150px-Map_of_Oklahoma_highlighting_Canadian_County.svg.png");
        addCounty("Carter", idx++, 19, 2, 47557, 2134, "/5/50/Map_of_Oklahoma_highlighting_Carter_County.svg/150px-Map_of_Oklahoma_highlighting_Carter_County.svg.png");
        addCounty("Cherokee", idx++, 21, 1, 46987, 1945, "/9/94/Map_of_Oklahoma_highlighting_Cherokee_County.svg/150px-Map_of_Oklahoma_highlighting_Cherokee_County.svg.png");
        addCounty("Choctaw", idx++, 23, 2, 15205, 2005, "/5/56/Map_of_Oklahoma_highlighting_Choctaw_County.svg/150px-Map_of_Oklahoma_highlighting_Choctaw_County.svg.png");
        addCounty("Cimarron", idx++, 25, 6, 2475, 4753, "/c/c5/Map_of_Oklahoma_highlighting_Cimarron_County.svg/150px-Map_of_Oklahoma_highlighting_Cimarron_County.svg.png");
        addCounty("Cleveland", idx++, 27, 3, 255755, 1388, "/7/70/Map_of_Oklahoma_highlighting_Cleveland_County.svg/150px-Map_of_Oklahoma_highlighting_Cleveland_County.svg.png");
        addCounty("Coal", idx++, 29, 3, 5925, 1342, "/2/27/Map_of_Oklahoma_highlighting_Coal_County.svg/150px-Map_of_Oklahoma_highlighting_Coal_County.svg.png");
        addCounty("Comanche", idx++, 31, 7, 124098, 2769, "/b/b0/Map_of_Oklahoma_highlighting_Comanche_County.svg/150px-Map_of_Oklahoma_highlighting_Comanche_County.svg.png");
        addCounty("Cotton", idx++, 33, 7, 6193, 1650, "/8/87/Map_of_Oklahoma_highlighting_Cotton_County.svg/150px-Map_of_Oklahoma_highlighting_Cotton_County.svg.png");
        addCounty("Craig", idx++, 35, 8, 15029, 1971, "/4/42/Map_of_Oklahoma_highlighting_Craig_County.svg/150px-Map_of_Oklahoma_highlighting_Craig_County.svg.png");
        addCounty("Creek", idx++, 37, 8, 69967, 2476, "/b/ba/Map_of_Oklahoma_highlighting_Creek_County.svg/150px-Map_of_Oklahoma_highlighting_Creek_County.svg.png");
        addCounty("Custer", idx++, 39, 5, 27469, 2556, "/a/a6/Map_of_Oklahoma_highlighting_Custer_County.svg/150px-Map_of_Oklahoma_highlighting_Custer_County.svg.png");
        addCounty("Delaware", idx++, 41, 8, 41487, 1919, "/b/b8/Map_of_Oklahoma_highlighting_Delaware_County.svg/150px-Map_of_Oklahoma_highlighting_Delaware_County.svg.png");
        addCounty("Dewey", idx++, 43, 5, 4810, 2590, "/3/35/Map_of_Oklahoma_highlighting_Dewey_County.svg/150px-Map_of_Oklahoma_highlighting_Dewey_County.svg.png");
        addCounty("Ellis", idx++, 45, 6, 4151, 3183, "/b/b1/Map_of_Oklahoma_highlighting_Ellis_County.svg/150px-Map_of_Oklahoma_highlighting_Ellis_County.svg.png");
        addCounty("Garfield", idx++, 47, 4, 60580, 2740, "/f/f4/Map_of_Oklahoma_highlighting_Garfield_County.svg/150px-Map_of_Oklahoma_highlighting_Garfield_County.svg.png");
        addCounty("Garvin", idx++, 49, 3, 27576, 2095, "/c/c3/Map_of_Oklahoma_highlighting_Garvin_County.svg/150px-Map_of_Oklahoma_highlighting_Garvin_County.svg.png");
        addCounty("Grady", idx++, 51, 7, 52431, 2852, "/b/ba/Map_of_Oklahoma_highlighting_Grady_County.svg/150px-Map_of_Oklahoma_highlighting_Grady_County.svg.png");
        addCounty("Grant", idx++, 53, 4, 4527, 2593, "/e/e5/Map_of_Oklahoma_highlighting_Grant_County.svg/150px-Map_of_Oklahoma_highlighting_Grant_County.svg.png");
        addCounty("Greer", idx++, 55, 5, 6239, 1655, "/d/df/Map_of_Oklahoma_highlighting_Greer_County.svg/150px-Map_of_Oklahoma_highlighting_Greer_County.svg.png");
        addCounty("Harmon", idx++, 57, 5, 2922, 1393, "/9/97/Map_of_Oklahoma_highlighting_Harmon_County.svg/150px-Map_of_Oklahoma_highlighting_Harmon_County.svg.png");
        addCounty("Harper", idx++, 59, 6, 3685, 2691, "/4/48/Map_of_Oklahoma_highlighting_Harper_County.svg/150px-Map_of_Oklahoma_highlighting_Harper_County.svg.png");
        addCounty("Haskell", idx++, 61, 1, 12769, 1494, "/7/74/Map_of_Oklahoma_highlighting_Haskell_County.svg/150px-Map_of_Oklahoma_highlighting_Haskell_County.svg.png");
        addCounty("Hughes", idx++, 63, 3, 14003, 2090, "/8/8b/Map_of_Oklahoma_highlighting_Hughes_County.svg/150px-Map_of_Oklahoma_highlighting_Hughes_County.svg.png");
        addCounty("Jackson", idx++, 65, 5, 26446, 2080, "/7/73/Map_of_Oklahoma_highlighting_Jackson_County.svg/150px-Map_of_Oklahoma_highlighting_Jackson_County.svg.png");
        addCounty("Jefferson", idx++, 67, 7, 6472, 1966, "/0/0d/Map_of_Oklahoma_highlighting_Jefferson_County.svg/150px-Map_of_Oklahoma_highlighting_Jefferson_County.svg.png");
        addCounty("Johnston", idx++, 69, 2, 10957, 1671, "/9/90/Map_of_Oklahoma_highlighting_Johnston_County.svg/150px-Map_of_Oklahoma_highlighting_Johnston_County.svg.png");
        addCounty("Kay", idx++, 71, 4, 46562, 2380, "/c/c7/Map_of_Oklahoma_highlighting_Kay_County.svg/150px-Map_of_Oklahoma_highlighting_Kay_County.svg.png");
        addCounty("Kingfisher", idx++, 73, 4, 15034, 2339, "/c/c7/Map_of_Oklahoma_highlighting_Kingfisher_County.svg/150px-Map_of_Oklahoma_highlighting_Kingfisher_County.svg.png");
        addCounty("Kiowa", idx++, 75, 7, 9446, 2629, "/7/7d/Map_of_Oklahoma_highlighting_Kiowa_County.svg/150px-Map_of_Oklahoma_highlighting_Kiowa_County.svg.png");
        addCounty("Latimer", idx++, 77, 2, 11154, 1870, "/a/a8/Map_of_Oklahoma_highlighting_Latimer_County.svg/150px-Map_of_Oklahoma_highlighting_Latimer_County.svg.png");
        addCounty("Le Flore", idx++, 79, 2, 50384, 4108, "/4/49/Map_of_Oklahoma_highlighting_Le_Flore_County.svg/150px-Map_of_Oklahoma_highlighting_Le_Flore_County.svg.png");
        addCounty("Lincoln", idx++, 81, 3, 34273, 2484, "/5/55/Map_of_Oklahoma_highlighting_Lincoln_County.svg/150px-Map_of_Oklahoma_highlighting_Lincoln_County.svg.png");
        addCounty("Logan", idx++, 83, 4, 41848, 1930, "/1/14/Map_of_Oklahoma_highlighting_Logan_County.svg/150px-Map_of_Oklahoma_highlighting_Logan_County.svg.png");
        addCounty("Love", idx++, 85, 7, 9423, 1334, "/c/c3/Map_of_Oklahoma_highlighting_Love_County.svg/150px-Map_of_Oklahoma_highlighting_Love_County.svg.png");
        // From here the list follows spelling order (Major, Marshall, Mayes, then McClain,
        // McCurtain, McIntosh), while FIPS codes go from 85 to 93 and later back to 87. The index
        // still follows list position, so Major gets 44 and McClain gets 47. Inserting, removing
        // or reordering any line shifts the index of every county after it.
        addCounty("Major", idx++, 93, 6, 7527, 2479, "/a/a5/Map_of_Oklahoma_highlighting_Major_County.svg/150px-Map_of_Oklahoma_highlighting_Major_County.svg.png");
        addCounty("Marshall", idx++, 95, 2, 15840, 961, "/e/e6/Map_of_Oklahoma_highlighting_Marshall_County.svg/150px-Map_of_Oklahoma_highlighting_Marshall_County.svg.png");
        addCounty("Mayes", idx++, 97, 8, 41259, 1699, "/f/f9/Map_of_Oklahoma_highlighting_Mayes_County.svg/150px-Map_of_Oklahoma_highlighting_Mayes_County.svg.png");
        addCounty("McClain", idx++, 87, 3, 34506, 1476, "/0/00/Map_of_Oklahoma_highlighting_McClain_County.svg/150px-Map_of_Oklahoma_highlighting_McClain_County.svg.png");
        addCounty("McCurtain", idx++, 89, 2, 33151, 4797, "/8/8d/Map_of_Oklahoma_highlighting_McCurtain_County.svg/150px-Map_of_Oklahoma_highlighting_McCurtain_County.svg.png");
        addCounty("McIntosh", idx++, 91, 1, 20252, 1606, "/c/ce/Map_of_Oklahoma_highlighting_McIntosh_County.svg/150px-Map_of_Oklahoma_highlighting_McIntosh_County.svg.png");
        addCounty("Murray", idx++, 99, 7, 13488, 1083, "/0/02/Map_of_Oklahoma_highlighting_Murray_County.svg/150px-Map_of_Oklahoma_highlighting_Murray_County.svg.png");
        addCounty("Muskogee", idx++, 101, 3, 70990, 2108, "/0/0d/Map_of_Oklahoma_highlighting_Muskogee_County.svg/150px-Map_of_Oklahoma_highlighting_Muskogee_County.svg.png");
        addCounty("Noble", idx++, 103, 4, 11561, 1896, "/7/77/Map_of_Oklahoma_highlighting_Noble_County.svg/150px-Map_of_Oklahoma_highlighting_Noble_County.svg.png");
        addCounty("Nowata", idx++, 105, 8, 10536, 1463, "/2/29/Map_of_Oklahoma_highlighting_Nowata_County.svg/150px-Map_of_Oklahoma_highlighting_Nowata_County.svg.png");
        addCounty("Okfuskee", idx++, 107, 3, 12191, 1619, "/c/c8/Map_of_Oklahoma_highlighting_Okfuskee_County.svg/150px-Map_of_Oklahoma_highlighting_Okfuskee_County.svg.png");
        addCounty("Oklahoma", idx++, 109, 4, 718633, 1836, "/3/3b/Map_of_Oklahoma_highlighting_Oklahoma_County.svg/150px-Map_of_Oklahoma_highlighting_Oklahoma_County.svg.png");
        addCounty("Okmulgee", idx++, 111, 1, 40069, 1805, "/1/1c/Map_of_Oklahoma_highlighting_Okmulgee_County.svg/150px-Map_of_Oklahoma_highlighting_Okmulgee_County.svg.png");
        addCounty("Osage", idx++, 113, 8, 47472, 5830, "/7/7f/Map_of_Oklahoma_highlighting_Osage_County.svg/150px-Map_of_Oklahoma_highlighting_Osage_County.svg.png");
        addCounty("Ottawa", idx++, 115, 8, 31848, 1220, "/4/49/Map_of_Oklahoma_highlighting_Ottawa_County.svg/150px-Map_of_Oklahoma_highlighting_Ottawa_County.svg.png");
        addCounty("Pawnee", idx++, 117, 8, 16577, 1476, "/7/7b/Map_of_Oklahoma_highlighting_Pawnee_County.svg/150px-Map_of_Oklahoma_highlighting_Pawnee_County.svg.png");
        addCounty("Payne", idx++, 119, 4, 77350, 1777, "/4/41/Map_of_Oklahoma_highlighting_Payne_County.svg/150px-Map_of_Oklahoma_highlighting_Payne_County.svg.png");
        addCounty("Pittsburg", idx++, 121, 2, 45837, 3383, "/d/df/Map_of_Oklahoma_highlighting_Pittsburg_County.svg/150px-Map_of_Oklahoma_highlighting_Pittsburg_County.svg.png");
        addCounty("Pontotoc", idx++, 123, 3, 37492, 1865, "/4/4f/Map_of_Oklahoma_highlighting_Pontotoc_County.svg/150px-Map_of_Oklahoma_highlighting_Pontotoc_County.svg.png");
        addCounty("Pottawatomie", idx++, 125, 3, 69442, 2041, "/b/be/Map_of_Oklahoma_highlighting_Pottawatomie_County.svg/150px-Map_of_Oklahoma_highlighting_Pottawatomie_County.svg.png");
        addCounty("Pushmataha", idx++, 127, 2, 11572, 3618, "/a/a5/Map_of_Oklahoma_highlighting_Pushmataha_County.svg/150px-Map_of_Oklahoma_highlighting_Pushmataha_County.svg.png");
        addCounty("Roger Mills", idx++, 129, 6, 3647, 2958, "/c/cc/Map_of_Oklahoma_highlighting_Roger_Mills_County.svg/150px-Map_of_Oklahoma_highlighting_Roger_Mills_County.svg.png");
        addCounty("Rogers", idx++, 131, 2, 86905, 1748, "/9/96/Map_of_Oklahoma_highlighting_Rogers_County.svg/150px-Map_of_Oklahoma_highlighting_Rogers_County.svg.png");
        addCounty("Seminole", idx++, 133, 3, 25482, 1637, "/e/e5/Map_of_Oklahoma_highlighting_Seminole_County.svg/150px-Map_of_Oklahoma_highlighting_Seminole_County.svg.png");
        addCounty("Sequoyah", idx++, 135, 1, 42391, 1746, "/6/69/Map_of_Oklahoma_highlighting_Sequoyah_County.svg/150px-Map_of_Oklahoma_highlighting_Sequoyah_County.svg.png");
        addCounty("Stephens", idx++, 137, 7, 45048, 2271, "/d/d8/Map_of_Oklahoma_highlighting_Stephens_County.svg/150px-Map_of_Oklahoma_highlighting_Stephens_County.svg.png");
        addCounty("Texas", idx++, 139, 6, 20640, 5276, "/e/e8/Map_of_Oklahoma_highlighting_Texas_County.svg/150px-Map_of_Oklahoma_highlighting_Texas_County.svg.png");
        addCounty("Tillman", idx++, 141, 5, 7992, 2258, "/c/c4/Map_of_Oklahoma_highlighting_Tillman_County.svg/150px-Map_of_Oklahoma_highlighting_Tillman_County.svg.png");
        addCounty("Tulsa", idx++, 143, 8, 603403, 1476, "/9/9b/Map_of_Oklahoma_highlighting_Tulsa_County.svg/150px-Map_of_Oklahoma_highlighting_Tulsa_County.svg.png");
        addCounty("Wagoner", idx++, 145, 1, 73085, 1458, "/a/a2/Map_of_Oklahoma_highlighting_Wagoner_County.svg/150px-Map_of_Oklahoma_highlighting_Wagoner_County.svg.png");
        addCounty("Washington", idx++, 147, 8, 50976, 1080, "/d/de/Map_of_Oklahoma_highlighting_Washington_County.svg/150px-Map_of_Oklahoma_highlighting_Washington_County.svg.png");
        addCounty("Washita", idx++, 149, 5, 11629, 2600, "/8/8f/Map_of_Oklahoma_highlighting_Washita_County.svg/150px-Map_of_Oklahoma_highlighting_Washita_County.svg.png");
        addCounty("Woods", idx++, 151, 6, 8878, 3333, "/b/b4/Map_of_Oklahoma_highlighting_Woods_County.svg/150px-Map_of_Oklahoma_highlighting_Woods_County.svg.png");
        addCounty("Woodward", idx++, 153, 6, 20081, 3217, "/3/31/Map_of_Oklahoma_highlighting_Woodward_County.svg/150px-Map_of_Oklahoma_highlighting_Woodward_County.svg.png");
    }

    /**
     * Overloads the inherited four-argument addCounty with extra statistics and thumbnail data.
     * The inherited call registers the county and returns the RegionalHierarchyCounty, which this
     * method then fills in. Because it is private, only this class's constructor calls it, once
     * per county.
     */
    private final void addCounty(String name, int countyIndex, int fipsCode, int staterictCode, int population2010, int areaSqKm, String imgUrlThumb) {
        // staterictCode is passed through unchanged as the fourth argument. Every value used in
        // this class is one of the district numbers 1 to 8 assigned in the constructor.
        RegionalHierarchyCounty cty = super.addCounty(name, countyIndex, fipsCode, staterictCode);
        // A null path skips only the thumbnail, leaving cty.img as the superclass set it. Every
        // call in this constructor passes a non-null path, so this branch runs for all 77
        // counties.
        if (imgUrlThumb != null) {
            // A fresh Wikipedia helper is created for each county rather than shared, so building
            // the hierarchy creates 77 of them.
            Wikipedia wk = new Wikipedia();
            // The relative upload path is handed to the helper, and its result is written directly
            // to the county's img field.
            cty.img = wk.getUploadThumb(imgUrlThumb);
        }
        // Runs for every county, whether or not a thumbnail was attached. population2010 is paired
        // with the literal year 2010, followed by areaSqKm, and the remaining five arguments are
        // passed as zeros. For Adair this records a population of 22683 for 2010 and an area of
        // 1492.
        cty.setupStatistics(population2010, 2010, areaSqKm, 0d, 0d, 0d, 0d, 0);
    }

}
