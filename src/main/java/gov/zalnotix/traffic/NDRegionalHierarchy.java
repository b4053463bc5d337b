/*
 * Builds the whole North Dakota hierarchy in its constructor. After passing four fixed integers to
 * the parent, it registers eight districts and then fifty-three counties through private overloads
 * of the inherited addDistrict and addCounty. Each overload calls the inherited method and fills
 * in the object it returns: districts get a public content image URL, and counties get population,
 * area and a Wikipedia thumbnail. County codes use the same id * 2 - 1 formula that
 * ZALNOTIXPeekHeaderReader applies to the county number it parses from site ids.
 */
package gov.zalnotix.traffic;

import com.wellalin.traffic.thirdparty.wikipedia.Wikipedia;

import org.selvovan.CountyDistrictRegionalHierarchy;

/**
 * State of North Dakota regional hierarchy. 
 */
public class NDRegionalHierarchy
    extends CountyDistrictRegionalHierarchy
{

    public NDRegionalHierarchy() {
        // Java runs this parent constructor before any add call below, so whatever state it sets
        // up already exists when districts and counties are registered.
        super(38, 53, 8, 0);

        // District images are looked up as the lower-cased name with spaces turned into
        // underscores under "zalnotix". For example, "Valley City" becomes "valley_city.png".
        addDistrict(1, "Bismarck");
        addDistrict(2, "Valley City");
        addDistrict(3, "Devils Lake");
        addDistrict(4, "Minot");
        addDistrict(5, "Dickinson");
        addDistrict(6, "Grand Forks");
        addDistrict(7, "Williston");
        // Districts are numbered 1 to 8 in the order listed, with the index passed first to the
        // private overload defined further down.
        addDistrict(8, "Fargo");
        
        // Each row gives name, id, regionID, population, area in square kilometres and a relative
        // upload path for getUploadThumb. Only name, id and regionID build the inherited county;
        // the rest go to statistics and the image. Every row passes 1 as regionID.
        addCounty("Adams",        1, 1,  2343,  2559, "/b/b9/Map_of_North_Dakota_highlighting_Adams_County.svg/150px-Map_of_North_Dakota_highlighting_Adams_County.svg.png");
        addCounty("Barnes",       2, 1, 11066,  3864, "/2/2c/Map_of_North_Dakota_highlighting_Barnes_County.svg/150px-Map_of_North_Dakota_highlighting_Barnes_County.svg.png");
        addCounty("Benson",       3, 1,  6660,  3597, "/f/f0/Map_of_North_Dakota_highlighting_Benson_County.svg/150px-Map_of_North_Dakota_highlighting_Benson_County.svg.png");
        addCounty("Billings",     4, 1,   783,  2984, "/9/95/Map_of_North_Dakota_highlighting_Billings_County.svg/150px-Map_of_North_Dakota_highlighting_Billings_County.svg.png");
        addCounty("Bottineau",    5, 1,  6429,  4323, "/5/52/Map_of_North_Dakota_highlighting_Bottineau_County.svg/150px-Map_of_North_Dakota_highlighting_Bottineau_County.svg.png");
        addCounty("Bowman",       6, 1,  3151,  3010, "/d/da/Map_of_North_Dakota_highlighting_Bowman_County.svg/150px-Map_of_North_Dakota_highlighting_Bowman_County.svg.png");
        addCounty("Burke",        7, 1,  1968,  2859, "/9/91/Map_of_North_Dakota_highlighting_Burke_County.svg/150px-Map_of_North_Dakota_highlighting_Burke_County.svg.png");
        addCounty("Burleigh",     8, 1, 81308,  4229, "/0/02/Map_of_North_Dakota_highlighting_Burleigh_County.svg/150px-Map_of_North_Dakota_highlighting_Burleigh_County.svg.png");
        // Population is a plain int count, and the largest value here, 149778, sits far inside int
        // range.
        addCounty("Cass",         9, 1, 149778, 4574, "/6/63/Map_of_North_Dakota_highlighting_Cass_County.svg/150px-Map_of_North_Dakota_highlighting_Cass_County.svg.png");
        addCounty("Cavalier",    10, 1,  3993,  3856, "/9/95/Map_of_North_Dakota_highlighting_Cavalier_County.svg/150px-Map_of_North_Dakota_highlighting_Cavalier_County.svg.png");
        addCounty("Dickey",      11, 1,  5289,  2929, "/c/ce/Map_of_North_Dakota_highlighting_Dickey_County.svg/150px-Map_of_North_Dakota_highlighting_Dickey_County.svg.png");
        addCounty("Divide",      12, 1,  2071,  3261, "/1/1e/Map_of_North_Dakota_highlighting_Divide_County.svg/150px-Map_of_North_Dakota_highlighting_Divide_County.svg.png");
        addCounty("Dunn",        13, 1,  3536,  5206, "/5/58/Map_of_North_Dakota_highlighting_Dunn_County.svg/150px-Map_of_North_Dakota_highlighting_Dunn_County.svg.png");
        addCounty("Eddy",        14, 1,  2385,  1637, "/0/04/Map_of_North_Dakota_highlighting_Eddy_County.svg/150px-Map_of_North_Dakota_highlighting_Eddy_County.svg.png");
        addCounty("Emmons",      15, 1,  3550,  3911, "/c/ce/Map_of_North_Dakota_highlighting_Emmons_County.svg/150px-Map_of_North_Dakota_highlighting_Emmons_County.svg.png");
        addCounty("Foster",      16, 1,  3343,  1645, "/f/fe/Map_of_North_Dakota_highlighting_Foster_County.svg/150px-Map_of_North_Dakota_highlighting_Foster_County.svg.png");
        // Multi-word names such as Golden Valley keep their space. Only the image path spells them
        // with underscores, and nothing in this class derives one from the other.
        addCounty("Golden Valley", 17, 1, 1680,  2595, "/1/16/Map_of_North_Dakota_highlighting_Golden_Valley_County.svg/150px-Map_of_North_Dakota_highlighting_Golden_Valley_County.svg.png");
        addCounty("Grand Forks",18, 1, 66861,  3724, "/e/e3/Map_of_North_Dakota_highlighting_Grand_Forks_County.svg/150px-Map_of_North_Dakota_highlighting_Grand_Forks_County.svg.png");
        addCounty("Grant",      19, 1,  2394,  4299, "/2/28/Map_of_North_Dakota_highlighting_Grant_County.svg/150px-Map_of_North_Dakota_highlighting_Grant_County.svg.png");
        addCounty("Griggs",     20, 1,  2420,  1834, "/4/43/Map_of_North_Dakota_highlighting_Griggs_County.svg/150px-Map_of_North_Dakota_highlighting_Griggs_County.svg.png");
        addCounty("Hettinger",  21, 1,  2477,  2932, "/6/6b/Map_of_North_Dakota_highlighting_Hettinger_County.svg/150px-Map_of_North_Dakota_highlighting_Hettinger_County.svg.png");
        addCounty("Kidder",     22, 1,  2435,  3502, "/7/72/Map_of_North_Dakota_highlighting_Kidder_County.svg/150px-Map_of_North_Dakota_highlighting_Kidder_County.svg.png");
        addCounty("LaMoure",    23, 1,  4139,  2971, "/7/74/Map_of_North_Dakota_highlighting_LaMoure_County.svg/150px-Map_of_North_Dakota_highlighting_LaMoure_County.svg.png");
        addCounty("Logan",      24, 1,  1990,  2572, "/9/94/Map_of_North_Dakota_highlighting_Logan_County.svg/150px-Map_of_North_Dakota_highlighting_Logan_County.svg.png");
        // Ids follow the alphabetical order of the names with no gaps. Because the derived code
        // comes from the id, changing an id here also changes that county's code.
        addCounty("McHenry",    25, 1,  5395,  4854, "/d/df/Map_of_North_Dakota_highlighting_McHenry_County.svg/150px-Map_of_North_Dakota_highlighting_McHenry_County.svg.png");
        addCounty("McIntosh",   26, 1,  2809,  2525, "/d/d6/Map_of_North_Dakota_highlighting_McIntosh_County.svg/150px-Map_of_North_Dakota_highlighting_McIntosh_County.svg.png");
        addCounty("McKenzie",   27, 1,  6360,  7102, "/c/c0/Map_of_North_Dakota_highlighting_McKenzie_County.svg/150px-Map_of_North_Dakota_highlighting_McKenzie_County.svg.png");
        addCounty("McLean",     28, 1,  8962,  5465, "/a/a5/Map_of_North_Dakota_highlighting_McLean_County.svg/150px-Map_of_North_Dakota_highlighting_McLean_County.svg.png");
        addCounty("Mercer",     29, 1,  8424,  2707, "/a/a8/Map_of_North_Dakota_highlighting_Mercer_County.svg/150px-Map_of_North_Dakota_highlighting_Mercer_County.svg.png");
        addCounty("Morton",     30, 1, 27471,  4988, "/3/37/Map_of_North_Dakota_highlighting_Morton_County.svg/150px-Map_of_North_Dakota_highlighting_Morton_County.svg.png");
        addCounty("Mountrail",  31, 1,  7673,  4724, "/e/e0/Map_of_North_Dakota_highlighting_Mountrail_County.svg/150px-Map_of_North_Dakota_highlighting_Mountrail_County.svg.png");
        addCounty("Nelson",     32, 1,  3126,  2543, "/f/fe/Map_of_North_Dakota_highlighting_Nelson_County.svg/150px-Map_of_North_Dakota_highlighting_Nelson_County.svg.png");
        addCounty("Oliver",     33, 1,  1846,  1875, "/4/4f/Map_of_North_Dakota_highlighting_Oliver_County.svg/150px-Map_of_North_Dakota_highlighting_Oliver_County.svg.png");
        addCounty("Pembina",    34, 1,  7413,  2898, "/d/d1/Map_of_North_Dakota_highlighting_Pembina_County.svg/150px-Map_of_North_Dakota_highlighting_Pembina_County.svg.png");
        addCounty("Pierce",     35, 1,  4357,  2637, "/7/71/Map_of_North_Dakota_highlighting_Pierce_County.svg/150px-Map_of_North_Dakota_highlighting_Pierce_County.svg.png");
        addCounty("Ramsey",     36, 1, 11451,  3072, "/6/64/Map_of_North_Dakota_highlighting_Ramsey_County.svg/150px-Map_of_North_Dakota_highlighting_Ramsey_County.svg.png");
        addCounty("Ransom",     37, 1,  5457,  2235, "/7/7c/Map_of_North_Dakota_highlighting_Ransom_County.svg/150px-Map_of_North_Dakota_highlighting_Ransom_County.svg.png");
        addCounty("Renville",   38, 1,  2470,  2266, "/6/66/Map_of_North_Dakota_highlighting_Renville_County.svg/150px-Map_of_North_Dakota_highlighting_Renville_County.svg.png");
        addCounty("Richland",   39, 1, 16321,  3722, "/3/36/Map_of_North_Dakota_highlighting_Richland_County.svg/150px-Map_of_North_Dakota_highlighting_Richland_County.svg.png");
        addCounty("Rolette",    40, 1, 13937,  2336, "/8/8e/Map_of_North_Dakota_highlighting_Rolette_County.svg/150px-Map_of_North_Dakota_highlighting_Rolette_County.svg.png");
        addCounty("Sargent",    41, 1,  3829,  2225, "/7/7c/Map_of_North_Dakota_highlighting_Sargent_County.svg/150px-Map_of_North_Dakota_highlighting_Sargent_County.svg.png");
        addCounty("Sheridan",   42, 1,  1321,  2517, "/4/48/Map_of_North_Dakota_highlighting_Sheridan_County.svg/150px-Map_of_North_Dakota_highlighting_Sheridan_County.svg.png");
        addCounty("Sioux",      43, 1,  4153,  2833, "/8/8a/Map_of_North_Dakota_highlighting_Sioux_County.svg/150px-Map_of_North_Dakota_highlighting_Sioux_County.svg.png");
        addCounty("Slope",      44, 1,   727,  3155, "/1/19/Map_of_North_Dakota_highlighting_Slope_County.svg/150px-Map_of_North_Dakota_highlighting_Slope_County.svg.png");
        addCounty("Stark",      45, 1, 24199,  3465, "/1/1f/Map_of_North_Dakota_highlighting_Stark_County.svg/150px-Map_of_North_Dakota_highlighting_Stark_County.svg.png");
        addCounty("Steele",     46, 1,  1975,  1844, "/3/33/Map_of_North_Dakota_highlighting_Steele_County.svg/150px-Map_of_North_Dakota_highlighting_Steele_County.svg.png");
        addCounty("Stutsman",   47, 1, 21100,  5755, "/c/c4/Map_of_North_Dakota_highlighting_Stutsman_County.svg/150px-Map_of_North_Dakota_highlighting_Stutsman_County.svg.png");
        addCounty("Towner",     48, 1,  2246,  2655, "/3/3f/Map_of_North_Dakota_highlighting_Towner_County.svg/150px-Map_of_North_Dakota_highlighting_Towner_County.svg.png");
        addCounty("Traill",     49, 1,  8121,  2233, "/4/4b/Map_of_North_Dakota_highlighting_Traill_County.svg/150px-Map_of_North_Dakota_highlighting_Traill_County.svg.png");
        addCounty("Walsh",      50, 1, 11119,  3320, "/8/8e/Map_of_North_Dakota_highlighting_Walsh_County.svg/150px-Map_of_North_Dakota_highlighting_Walsh_County.svg.png");
        addCounty("Ward",       51, 1, 61675,  5214, "/2/29/Map_of_North_Dakota_highlighting_Ward_County.svg/150px-Map_of_North_Dakota_highlighting_Ward_County.svg.png");
        addCounty("Wells",      52, 1,  4207,  3292, "/0/03/Map_of_North_Dakota_highlighting_Wells_County.svg/150px-Map_of_North_Dakota_highlighting_Wells_County.svg.png");
        // Williams, the last row with id 53, gets derived code 53 * 2 - 1 = 105, the highest in
        // the table, while Adams with id 1 gets 1.
        addCounty("Williams",   53, 1, 22398,  5364, "/0/03/Map_of_North_Dakota_highlighting_Williams_County.svg/150px-Map_of_North_Dakota_highlighting_Williams_County.svg.png");

    }

    /**
     * Convenience method to create a RegionalHierarchyCounty and set the statistics and image for the given information.
     * The FIPS code of the county is derived from its id as id * 2 - 1.
     * @param name  (typical name of the county e.g. "Adams")
     * @param id    (unique number for county)
     * @param regionID (code of regional hierarchy)
     * @param population (statistical population data for county)
     * @param areaSqKm  (statistical area data for county)
     * @param imgSrc (county image)
     */
    private void addCounty(String name, int id, int regionID, int population, int areaSqKm, String imgSrc) {
        // The inherited four-argument addCounty takes name, id, derived code and regionID, and
        // returns the county object that the following lines fill in. For Barnes, id 2 gives code
        // 3.
        CountyDistrictRegionalHierarchy.RegionalHierarchyCounty cty = addCounty(name, id, id*2 - 1, regionID);
        // Population and area pass straight through, and the trailing statistic arguments are zero
        // for every county.
        cty.setupStatistics(population, 2011, areaSqKm, 0.0, 0.0, 0.0, 0.0, 0);
        // A fresh Wikipedia object is built on each call, so the constructor creates fifty-three
        // of them; this class holds each one only in this local variable.
        Wikipedia w = new Wikipedia();
        // The img field is assigned directly from whatever getUploadThumb returns for the relative
        // path, and the path itself is not kept on the county.
        cty.img = w.getUploadThumb(imgSrc);
    }

    /**
     * This overloads the inherited addDistrict by argument order: it takes index then name and
     * calls the parent's name-then-index form. A call written with the name first reaches the
     * parent directly and skips the image assignment below.
     */
    private void addDistrict(int index, String name) {
        CountyDistrictRegionalHierarchy.RegionalHierarchyDistrict district = addDistrict(name, index);
        // The file name is the district name lower-cased, with every space replaced by an
        // underscore, plus .png, so Devils Lake becomes devils_lake.png. It is resolved under the
        // zalnotix content area by getPublicContentURL.
        district.img  = super.getPublicContentURL("zalnotix", name.toLowerCase().replace(' ', '_') + ".png");
    }
}
