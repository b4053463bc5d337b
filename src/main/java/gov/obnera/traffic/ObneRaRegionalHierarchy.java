/*
 * Builds a fixed table of Michigan counties grouped into regions, all inside the constructor.
 * Seven regions are registered first, each with an image from the shared content location. Then 83
 * counties are added, each tied to one of those regions by its region number and given a Wikipedia
 * thumbnail and its population and area figures. The private addCounty wrapper adds the thumbnail
 * and statistics steps to the superclass's county registration. Once every county exists, the
 * description is built from the superclass's county count, and the district term is set.
 */
package gov.obnera.traffic;

import com.wellalin.traffic.thirdparty.wikipedia.Wikipedia;

import org.selvovan.CountyDistrictRegionalHierarchy;

/**
 * County regional hierarchy for the Michigan Department of Transportation.
 */
public class ObneRaRegionalHierarchy extends CountyDistrictRegionalHierarchy {
    /**
     * Created eagerly when the class is initialized, so all 83 county additions and their
     * thumbnail calls run at that moment. Code reading this field gets a fully built hierarchy,
     * but the constructor is public, so further independent copies can still be made.
     */
    public static final ObneRaRegionalHierarchy instance = new ObneRaRegionalHierarchy();
    
    /**
     * The steps must stay in this order: superclass setup, regions, counties, then description and
     * term. The description reads numberOfCounties(), so moving it above the county calls would
     * build it from fewer counties.
     */
    public ObneRaRegionalHierarchy() {
        // These four values go unchanged to the superclass constructor, which runs before any
        // region or county is added.
        super(26,83,7,0);
        
        // Region numbers 1 to 7 given here are the values counties pass as their region argument
        // below. A county whose region number matches none of these has no region from this list.
        // Each region image comes from the shared public content location under the "obnera" key.
        addDistrict("Superior", 1, 1, -1).img = super.getPublicContentURL("obnera", "img/RegionSuperior.png");
        addDistrict("North", 2, 2, -1).img = super.getPublicContentURL("obnera", "img/RegionNorth.png");
        addDistrict("Grand", 3, 3, -1).img = super.getPublicContentURL("obnera", "img/RegionGrand.png");
        addDistrict("Bay", 4, 4, -1).img = super.getPublicContentURL("obnera", "img/RegionBay.png");
        addDistrict("Southwest", 5, 5, -1).img = super.getPublicContentURL("obnera", "img/RegionSouthwest.png");
        addDistrict("University", 6, 6, -1).img = super.getPublicContentURL("obnera", "img/RegionUniversity.png");
        addDistrict("Metro", 7, 7, -1).img = super.getPublicContentURL("obnera", "img/RegionMetro.png");
        
        
        //Areas in square kilometers
        addCounty("Alcona",         1,  1, 2, 10942, 4639, "/0/0b/Map_of_Michigan_highlighting_Alcona_County.svg/100px-Map_of_Michigan_highlighting_Alcona_County.svg.png");
        // Region numbers used by the counties range only from 1 (Superior, as here for Alger) to 7
        // (Metro), so every county lands in one of the regions registered above.
        addCounty("Alger",          2,  3, 1, 9601,  13077,"/a/af/Map_of_Michigan_highlighting_Alger_County.svg/100px-Map_of_Michigan_highlighting_Alger_County.svg.png"   );
        addCounty("Allegan",        3,  5, 5, 111408,4747, "/a/a2/Map_of_Michigan_highlighting_Allegan_County.svg/100px-Map_of_Michigan_highlighting_Allegan_County.svg.png" );
        addCounty("Alpena",         4,  7, 2, 29598, 4390, "/c/c4/Map_of_Michigan_highlighting_Alpena_County.svg/100px-Map_of_Michigan_highlighting_Alpena_County.svg.png"   );
        addCounty("Antrim",         5,  9, 2, 23598, 1559, "/d/d4/Map_of_Michigan_highlighting_Antrim_County.svg/100px-Map_of_Michigan_highlighting_Antrim_County.svg.png"   );
        addCounty("Arenac",         6, 11, 4, 15899, 1764, "/c/c8/Map_of_Michigan_highlighting_Arenac_County.svg/100px-Map_of_Michigan_highlighting_Arenac_County.svg.png"   );
        addCounty("Baraga",         7, 13, 1, 8860,  2769, "/a/a9/Map_of_Michigan_highlighting_Baraga_County.svg/100px-Map_of_Michigan_highlighting_Baraga_County.svg.png"   );
        addCounty("Barry",          8, 15, 5, 59173, 1494, "/5/5b/Map_of_Michigan_highlighting_Barry_County.svg/100px-Map_of_Michigan_highlighting_Barry_County.svg.png"     );
        addCounty("Bay",            9, 17, 4, 107771,1634, "/5/55/Map_of_Michigan_highlighting_Bay_County.svg/100px-Map_of_Michigan_highlighting_Bay_County.svg.png"       );
        addCounty("Benzie",        10, 19, 2, 17525, 2227, "/3/3a/Map_of_Michigan_highlighting_Benzie_County.svg/100px-Map_of_Michigan_highlighting_Benzie_County.svg.png"   );
        addCounty("Berrien",       11, 21, 5, 156813,4095, "/7/7c/Map_of_Michigan_highlighting_Berrien_County.svg/100px-Map_of_Michigan_highlighting_Berrien_County.svg.png" );
        addCounty("Branch",        12, 23, 5, 45248, 1344, "/d/df/Map_of_Michigan_highlighting_Branch_County.svg/100px-Map_of_Michigan_highlighting_Branch_County.svg.png"   );
        addCounty("Calhoun",       13, 25, 5, 136146,1860, "/2/24/Map_of_Michigan_highlighting_Calhoun_County.svg/100px-Map_of_Michigan_highlighting_Calhoun_County.svg.png"   );
        addCounty("Cass",          14, 27, 5, 52293, 1316, "/0/0b/Map_of_Michigan_highlighting_Cass_County.svg/100px-Map_of_Michigan_highlighting_Cass_County.svg.png"        );
        addCounty("Charlevoix",    15, 29, 2, 25949, 3603, "/0/01/Map_of_Michigan_highlighting_Charlevoix_County.svg/100px-Map_of_Michigan_highlighting_Charlevoix_County.svg.png");
        addCounty("Cheboygan",     16, 31, 2, 26152, 2292, "/e/ea/Map_of_Michigan_highlighting_Cheboygan_County.svg/100px-Map_of_Michigan_highlighting_Cheboygan_County.svg.png");
        addCounty("Chippewa",      17, 33, 1, 38520, 6988, "/a/a4/Map_of_Michigan_highlighting_Chippewa_County.svg/100px-Map_of_Michigan_highlighting_Chippewa_County.svg.png");
        addCounty("Clare",         18, 35, 4, 30926, 1489, "/5/58/Map_of_Michigan_highlighting_Clare_County.svg/100px-Map_of_Michigan_highlighting_Clare_County.svg.png"     );
        addCounty("Clinton",       19, 37, 6, 75382, 1489, "/3/3e/Map_of_Michigan_highlighting_Clinton_County.svg/100px-Map_of_Michigan_highlighting_Clinton_County.svg.png" );
        addCounty("Crawford",      20, 39, 2, 14074, 1458, "/c/c2/Map_of_Michigan_highlighting_Crawford_County.svg/100px-Map_of_Michigan_highlighting_Crawford_County.svg.png");
        // Macomb, Oakland, St. Clair and Wayne are the only counties given region 7.
        addCounty("Delta",         21, 41, 1, 37069, 5159, "/1/17/Map_of_Michigan_highlighting_Delta_County.svg/100px-Map_of_Michigan_highlighting_Delta_County.svg.png"     );
        addCounty("Dickinson",     22, 43, 1, 26168, 2012, "/7/78/Map_of_Michigan_highlighting_Dickinson_County.svg/100px-Map_of_Michigan_highlighting_Dickinson_County.svg.png");
        addCounty("Eaton",         23, 45, 6, 107759,1500, "/1/11/Map_of_Michigan_highlighting_Eaton_County.svg/100px-Map_of_Michigan_highlighting_Eaton_County.svg.png"   );
        addCounty("Emmet",         24, 47, 2, 32694, 2284, "/b/bc/Map_of_Michigan_highlighting_Emmet_County.svg/100px-Map_of_Michigan_highlighting_Emmet_County.svg.png"   );
        addCounty("Genesee",       25, 49, 4, 425790,1681, "/9/91/Map_of_Michigan_highlighting_Genesee_County.svg/100px-Map_of_Michigan_highlighting_Genesee_County.svg.png" );
        addCounty("Gladwin",       26, 51, 4, 25692, 1336, "/b/bb/Map_of_Michigan_highlighting_Gladwin_County.svg/100px-Map_of_Michigan_highlighting_Gladwin_County.svg.png"  );
        addCounty("Gogebic",       27, 53, 1, 16427, 3823, "/a/ad/Map_of_Michigan_highlighting_Gogebic_County.svg/100px-Map_of_Michigan_highlighting_Gogebic_County.svg.png"  );
        addCounty("Grand Traverse",28, 55, 2, 86986, 1557, "/9/93/Map_of_Michigan_highlighting_Grand_Traverse_County.svg/100px-Map_of_Michigan_highlighting_Grand_Traverse_County.svg.png");
        addCounty("Gratiot",       29, 57, 4, 42476, 1481, "/4/4e/Map_of_Michigan_highlighting_Gratiot_County.svg/100px-Map_of_Michigan_highlighting_Gratiot_County.svg.png"  );
        addCounty("Hillsdale",     30, 59, 6, 46688, 1572, "/f/f0/Map_of_Michigan_highlighting_Hillsdale_County.svg/100px-Map_of_Michigan_highlighting_Hillsdale_County.svg.png"  );
        addCounty("Houghton",      31, 61, 1, 36628, 3890, "/4/41/Map_of_Michigan_highlighting_Houghton_County.svg/100px-Map_of_Michigan_highlighting_Houghton_County.svg.png"  );
        addCounty("Huron",         32, 63, 4, 33118, 5532, "/6/69/Map_of_Michigan_highlighting_Huron_County.svg/100px-Map_of_Michigan_highlighting_Huron_County.svg.png"       );
        addCounty("Ingham",        33, 65, 6, 280895,1453, "/7/77/Map_of_Michigan_highlighting_Ingham_County.svg/100px-Map_of_Michigan_highlighting_Ingham_County.svg.png"    );
        addCounty("Ionia",         34, 67, 3, 63905, 1502, "/0/03/Map_of_Michigan_highlighting_Ionia_County.svg/100px-Map_of_Michigan_highlighting_Ionia_County.svg.png"     );
        addCounty("Iosco",         35, 69, 2, 25887, 4898, "/a/a1/Map_of_Michigan_highlighting_Iosco_County.svg/100px-Map_of_Michigan_highlighting_Iosco_County.svg.png"     );
        addCounty("Iron",          36, 71, 1, 11817, 3136, "/8/8b/Map_of_Michigan_highlighting_Iron_County.svg/100px-Map_of_Michigan_highlighting_Iron_County.svg.png"     );
        addCounty("Isabella",      37, 73, 4, 70311, 1497, "/8/89/Map_of_Michigan_highlighting_Isabella_County.svg/100px-Map_of_Michigan_highlighting_Isabella_County.svg.png" );
        addCounty("Jackson",       38, 75, 6, 160248,1875, "/b/bd/Map_of_Michigan_highlighting_Jackson_County.svg/100px-Map_of_Michigan_highlighting_Jackson_County.svg.png"   );
        addCounty("Kalamazoo",     39, 77, 5, 250331,1502, "/9/9d/Map_of_Michigan_highlighting_Kalamazoo_County.svg/100px-Map_of_Michigan_highlighting_Kalamazoo_County.svg.png" );
        addCounty("Kalkaska",      40, 79, 2, 17153, 1479, "/0/04/Map_of_Michigan_highlighting_Kalkaska_County.svg/100px-Map_of_Michigan_highlighting_Kalkaska_County.svg.png"  );
        addCounty("Kent",          41, 81, 3, 602622,2258, "/5/50/Map_of_Michigan_highlighting_Kent_County.svg/100px-Map_of_Michigan_highlighting_Kent_County.svg.png"        );
        addCounty("Keweenaw",      42, 83, 1, 2156,  15452,"/3/31/Map_of_Michigan_highlighting_Keweenaw_County.svg/100px-Map_of_Michigan_highlighting_Keweenaw_County.svg.png"   );
        addCounty("Lake",          43, 85, 2, 11539, 1489, "/8/81/Map_of_Michigan_highlighting_Lake_County.svg/100px-Map_of_Michigan_highlighting_Lake_County.svg.png"    );
        addCounty("Lapeer",        44, 87, 4, 88319, 1717, "/9/9a/Map_of_Michigan_highlighting_Lapeer_County.svg/100px-Map_of_Michigan_highlighting_Lapeer_County.svg.png"  );
        addCounty("Leelanau",      45, 89, 2, 21708, 6558, "/b/b0/Map_of_Michigan_highlighting_Leelanau_County.svg/100px-Map_of_Michigan_highlighting_Leelanau_County.svg.png" );
        addCounty("Lenawee",       46, 91, 6, 99892, 1971, "/9/92/Map_of_Michigan_highlighting_Lenawee_County.svg/100px-Map_of_Michigan_highlighting_Lenawee_County.svg.png"  );
        addCounty("Livingston",    47, 93, 6, 180967,1515, "/7/73/Map_of_Michigan_highlighting_Livingston_County.svg/100px-Map_of_Michigan_highlighting_Livingston_County.svg.png");
        addCounty("Luce",          48, 95, 1, 6631,  4952, "/0/07/Map_of_Michigan_highlighting_Luce_County.svg/100px-Map_of_Michigan_highlighting_Luce_County.svg.png"       );
        addCounty("Mackinac",      49, 97, 1, 11113, 5442, "/2/28/Map_of_Michigan_highlighting_Mackinac_County.svg/100px-Map_of_Michigan_highlighting_Mackinac_County.svg.png"   );
        addCounty("Macomb",        50, 99, 7, 840978,1476, "/3/39/Map_of_Michigan_highlighting_Macomb_County.svg/100px-Map_of_Michigan_highlighting_Macomb_County.svg.png"    );
        addCounty("Manistee",      51,101, 2, 24733, 3318, "/0/0a/Map_of_Michigan_highlighting_Manistee_County.svg/100px-Map_of_Michigan_highlighting_Manistee_County.svg.png" );
        addCounty("Marquette",     52,103, 1, 67077, 8871, "/0/0f/Map_of_Michigan_highlighting_Marquette_County.svg/100px-Map_of_Michigan_highlighting_Marquette_County.svg.png");
        addCounty("Mason",         53,105, 2, 28705, 3217, "/c/cf/Map_of_Michigan_highlighting_Mason_County.svg/100px-Map_of_Michigan_highlighting_Mason_County.svg.png"     );
        addCounty("Mecosta",       54,107, 3, 42798, 1479, "/d/d6/Map_of_Michigan_highlighting_Mecosta_County.svg/100px-Map_of_Michigan_highlighting_Mecosta_County.svg.png"   );
        addCounty("Menominee",     55,109, 1, 24029, 3465, "/8/80/Map_of_Michigan_highlighting_Menominee_County.svg/100px-Map_of_Michigan_highlighting_Menominee_County.svg.png");
        addCounty("Midland",       56,111, 4, 83629, 1368, "/e/ea/Map_of_Michigan_highlighting_Midland_County.svg/100px-Map_of_Michigan_highlighting_Midland_County.svg.png"   );
        addCounty("Missaukee",     57,113, 2, 14849, 1487, "/9/98/Map_of_Michigan_highlighting_Missaukee_County.svg/100px-Map_of_Michigan_highlighting_Missaukee_County.svg.png");
        addCounty("Monroe",        58,115, 6, 152021,1761, "/f/f9/Map_of_Michigan_highlighting_Monroe_County.svg/100px-Map_of_Michigan_highlighting_Monroe_County.svg.png"    );
        addCounty("Montcalm",      59,117, 3, 63342, 1867, "/5/52/Map_of_Michigan_highlighting_Montcalm_County.svg/100px-Map_of_Michigan_highlighting_Montcalm_County.svg.png"  );
        addCounty("Montmorency",   60,119, 2, 9765,  1456, "/2/2c/Map_of_Michigan_highlighting_Montmorency_County.svg/100px-Map_of_Michigan_highlighting_Montmorency_County.svg.png");
        addCounty("Muskegon",      61,121, 3, 172188,3779, "/6/6d/Map_of_Michigan_highlighting_Muskegon_County.svg/100px-Map_of_Michigan_highlighting_Muskegon_County.svg.png"   );
        addCounty("Newaygo",       62,123, 3, 48460, 2230, "/c/c5/Map_of_Michigan_highlighting_Newaygo_County.svg/100px-Map_of_Michigan_highlighting_Newaygo_County.svg.png"   );
        // Oakland's 1202362 and Wayne's 1820584 are the largest populations passed, and both fit
        // easily in the int parameter.
        addCounty("Oakland",       63,125, 7, 1202362,2352,"/c/ca/Map_of_Michigan_highlighting_Oakland_County.svg/100px-Map_of_Michigan_highlighting_Oakland_County.svg.png"   );
        addCounty("Oceana",        64,127, 3, 26570, 3385, "/0/01/Map_of_Michigan_highlighting_Oceana_County.svg/100px-Map_of_Michigan_highlighting_Oceana_County.svg.png"    );
        addCounty("Ogemaw",        65,129, 2, 21699, 1489, "/0/09/Map_of_Michigan_highlighting_Ogemaw_County.svg/100px-Map_of_Michigan_highlighting_Ogemaw_County.svg.png"   );
        addCounty("Ontonagon",     66,131, 1, 6780,  9689, "/0/01/Map_of_Michigan_highlighting_Ontonagon_County.svg/100px-Map_of_Michigan_highlighting_Ontonagon_County.svg.png");
        addCounty("Osceola",       67,133, 2, 23528, 1484, "/c/cc/Map_of_Michigan_highlighting_Osceola_County.svg/100px-Map_of_Michigan_highlighting_Osceola_County.svg.png"   );
        addCounty("Oscoda",        68,135, 2, 8640,  1481, "/9/9d/Map_of_Michigan_highlighting_Oscoda_County.svg/100px-Map_of_Michigan_highlighting_Oscoda_County.svg.png"    );
        addCounty("Otsego",        69,137, 2, 24164, 1362, "/1/12/Map_of_Michigan_highlighting_Otsego_County.svg/100px-Map_of_Michigan_highlighting_Otsego_County.svg.png"    );
        addCounty("Ottawa",        70,139, 3, 263801,4227, "/0/0f/Map_of_Michigan_highlighting_Ottawa_County.svg/100px-Map_of_Michigan_highlighting_Ottawa_County.svg.png"    );
        addCounty("Presque Isle",  71,141, 2, 13376, 6664, "/d/d4/Map_of_Michigan_highlighting_Presque_Isle_County.svg/100px-Map_of_Michigan_highlighting_Presque_Isle_County.svg.png");
        addCounty("Roscommon",     72,143, 2, 24449, 1502, "/7/7c/Map_of_Michigan_highlighting_Roscommon_County.svg/100px-Map_of_Michigan_highlighting_Roscommon_County.svg.png" );
        addCounty("Saginaw",       73,145, 4, 200169,2113, "/c/cb/Map_of_Michigan_highlighting_Saginaw_County.svg/100px-Map_of_Michigan_highlighting_Saginaw_County.svg.png"   );
        addCounty("St. Clair",     74,147, 7, 163040,2168, "/d/d8/Map_of_Michigan_highlighting_St._Clair_County.svg/100px-Map_of_Michigan_highlighting_St._Clair_County.svg.png" );
        // The code follows the index sequence rather than spelling, so St. Clair and St. Joseph
        // sit between Saginaw and Sanilac; a new county must take the next free index and its
        // matching odd code.
        addCounty("St. Joseph",    75,149, 5, 61295, 1349, "/9/95/Map_of_Michigan_highlighting_Saint_Joseph_County.svg/100px-Map_of_Michigan_highlighting_Saint_Joseph_County.svg.png" );
        addCounty("Sanilac",       76,151, 4, 43114, 4118, "/1/10/Map_of_Michigan_highlighting_Sanilac_County.svg/100px-Map_of_Michigan_highlighting_Sanilac_County.svg.png"  );
        addCounty("Schoolcraft",   77,153, 1, 8485,  4880, "/a/a2/Map_of_Michigan_highlighting_Schoolcraft_County.svg/100px-Map_of_Michigan_highlighting_Schoolcraft_County.svg.png");
        addCounty("Shiawassee",    78,155, 6, 70648, 1401, "/5/54/Map_of_Michigan_highlighting_Shiawassee_County.svg/100px-Map_of_Michigan_highlighting_Shiawassee_County.svg.png");
        addCounty("Tuscola",       79,157, 4, 55729, 2367, "/c/ce/Map_of_Michigan_highlighting_Tuscola_County.svg/100px-Map_of_Michigan_highlighting_Tuscola_County.svg.png"  );
        addCounty("Van Buren",     80,159, 5, 76258, 2823, "/3/33/Map_of_Michigan_highlighting_Van_Buren_County.svg/100px-Map_of_Michigan_highlighting_Van_Buren_County.svg.png" );
        addCounty("Washtenaw",     81,161, 6, 344791,1873, "/b/b1/Map_of_Michigan_highlighting_Washtenaw_County.svg/100px-Map_of_Michigan_highlighting_Washtenaw_County.svg.png");
        addCounty("Wayne",         82,163, 7, 1820584,1740,"/7/73/Map_of_Michigan_highlighting_Wayne_County.svg/100px-Map_of_Michigan_highlighting_Wayne_County.svg.png"     );
        addCounty("Wexford",       83,165, 2, 32735, 1492, "/f/f2/Map_of_Michigan_highlighting_Wexford_County.svg/100px-Map_of_Michigan_highlighting_Wexford_County.svg.png"    );
        
        //Set the description
        super.setDescription(super.numberOfCounties()+" Michigan Counties");
        // The description above is computed after the last addCounty call, so adding or removing a
        // county line changes its number without editing the text. This call gives the superclass
        // "Region" as the word for the districts added earlier.
        super.setDistrictTerm("Region");
    }
    
    /**
    * Adds a new county with its 2010 population and area statistics.
    * 
    * @param name the county name
    * @param countyIndex sequential integer index of this county
    * @param fipsCode the county FIPS code
    * @param stateDistrictCode the region the county belongs to
    * @param population2010 the 2010 population
    * @param areaSqKm the area in square kilometers
    * @param imgUrlThumb the Wikipedia upload path of the county thumbnail, or null
    */
    private void addCounty(String name, int countyIndex, int fipsCode, int stateDistrictCode, int population2010, int areaSqKm, String imgUrlThumb) {
        // The superclass registers the county and returns it. Name, index, code and region pass
        // through unchanged, while the thumbnail and statistics are handled below.
        RegionalHierarchyCounty cty = super.addCounty(name, countyIndex, fipsCode, stateDistrictCode);
        // A null path leaves img as the superclass set it; every call in this constructor passes a
        // non-null path, so each county gets a thumbnail here.
        if(imgUrlThumb!=null) {
            // A new Wikipedia helper is created for each county. getUploadThumb turns the relative
            // upload path into the value stored in the county's img field.
            Wikipedia wk = new Wikipedia();    	
            cty.img = wk.getUploadThumb(imgUrlThumb);
        }
        // Population and area are stored together with a fixed year value, and the remaining
        // double and int slots are zero for every county. For Kent, this stores population 602622
        // and area 2258.
        cty.setupStatistics(population2010,2010, areaSqKm, 0.0,0.0, 0.0,0.0, 0);
    }
}
