/*
 * Builds a fixed table of eight districts and 87 counties inside the inherited county/district
 * hierarchy, and maps each district to a web page path. The constructor does all the work: it
 * calls the base constructor, registers the eight districts, and then makes one call per county.
 * Counties listed under two districts go through addSharedCounty, which passes only its first
 * district number on to the local addCounty. That addCounty registers the county through the base
 * four-argument method and then attaches population, area and a map address to the county object
 * it gets back. getDistrictUrl overrides a base method and uses only the district's numeric code
 * to build the address.
 */
package gov.ixnoro.traffic;

import org.selvovan.CountyDistrictRegionalHierarchy;

/**
 * A {@link CountyDistrictRegionalHierarchy} derivative for the IxnoRo districts and counties.
 */
public class IxnoRoRegionalHierarchy extends CountyDistrictRegionalHierarchy
{
    /**
     * Everything is set up here. No other method in this class adds districts or counties, so once
     * construction ends the hierarchy holds exactly the entries listed below. Adding or moving a
     * county means editing this table.
     */
    public IxnoRoRegionalHierarchy()
    {
        // The base constructor must run first, as Java requires, so every add call below works on
        // an initialized hierarchy. The second and third arguments, 87 and 8, equal the number of
        // county calls and district calls below. Keep them in step if the table grows or shrinks.
        super(27, 87, 8, 0);

        // Each district is registered with its number repeated in the second and third arguments
        // and -1 in the fourth. The county calls refer to a district by this number, through the
        // fourth argument of addCounty, for example 4 for Becker, which puts it under Western
        // Minnesota.
        addDistrict("Northeast Minnesota", 1, 1, -1);
        addDistrict("Bemidji/Crookston", 2, 2, -1);
        addDistrict("Central Minnesota", 3, 3, -1);
        addDistrict("Western Minnesota", 4, 4, -1);
        // Code 5 is the one district that getDistrictUrl treats specially, giving the path "metro"
        // instead of "d5". Renumbering this district would change its URL.
        addDistrict("Metro", 5, 5, -1);
        addDistrict("Southeastern Minnesota", 6, 6, -1);
        addDistrict("South Central Minnesota", 7, 7, -1);
        addDistrict("Southwest Minnesota", 8, 8, -1);

        // County Name, Index, FIPS Code, State District, Population, Population Year, Sq Km, Map
        addSharedCounty("Aitkin", 1, 1, 1, 3, 16202, 2010, 4712, "https://en.wikipedia.org/wiki/List_of_counties_in_Minnesota#/media/File:Map_of_Minnesota_highlighting_Aitkin_County.svg");
        // Worked example of the argument order in a plain call: Anoka gets county index 2, FIPS
        // code 3 and district 5 (Metro). Its population is 330844, and its area is 1097, which is
        // widened to the double parameter sqKm. The map address is stored last.
        addCounty("Anoka", 2, 3, 5, 330844, 2010, 1097, "https://en.wikipedia.org/wiki/List_of_counties_in_Minnesota#/media/File:Map_of_Minnesota_highlighting_Anoka_County.svg");
        addCounty("Becker", 3, 5, 4, 32504, 2010, 3394, "https://en.wikipedia.org/wiki/List_of_counties_in_Minnesota#/media/File:Map_of_Minnesota_highlighting_Becker_County.svg");
        addCounty("Beltrami", 4, 7, 2, 44442, 2010, 6489, "https://en.wikipedia.org/wiki/List_of_counties_in_Minnesota#/media/File:Map_of_Minnesota_highlighting_Beltrami_County.svg");
        addCounty("Benton", 5, 9, 3, 38451, 2010, 1057, "https://en.wikipedia.org/wiki/List_of_counties_in_Minnesota#/media/File:Map_of_Minnesota_highlighting_Benton_County.svg");
        addCounty("Big Stone", 6, 11, 4, 5269, 2010, 1287, "https://en.wikipedia.org/wiki/List_of_counties_in_Minnesota#/media/File:Map_of_Minnesota_highlighting_Big_County.svg");
        addCounty("Blue Earth", 7, 13, 7, 64013, 2010, 1949, "https://en.wikipedia.org/wiki/List_of_counties_in_Minnesota#/media/File:Map_of_Minnesota_highlighting_Blue_County.svg");
        addCounty("Brown", 8, 15, 7, 25893, 2010, 1582, "https://en.wikipedia.org/wiki/List_of_counties_in_Minnesota#/media/File:Map_of_Minnesota_highlighting_Brown_County.svg");
        addCounty("Carlton", 9, 17, 1, 35386, 2010, 2228, "https://en.wikipedia.org/wiki/List_of_counties_in_Minnesota#/media/File:Map_of_Minnesota_highlighting_Carlton_County.svg");
        addCounty("Carver", 10, 19, 5, 91042, 2010, 925, "https://en.wikipedia.org/wiki/List_of_counties_in_Minnesota#/media/File:Map_of_Minnesota_highlighting_Carver_County.svg");
        // Shared call with two districts, 2 and 3. addSharedCounty forwards only the first, so
        // Cass is registered under Bemidji/Crookston (2) and gets no entry under Central Minnesota
        // (3).
        addSharedCounty("Cass", 11, 21, 2, 3, 28567, 2010, 5226, "https://en.wikipedia.org/wiki/List_of_counties_in_Minnesota#/media/File:Map_of_Minnesota_highlighting_Cass_County.svg");
        addCounty("Chippewa", 12, 23, 8, 12441, 2010, 1509, "https://en.wikipedia.org/wiki/List_of_counties_in_Minnesota#/media/File:Map_of_Minnesota_highlighting_Chippewa_County.svg");
        addCounty("Chisago", 13, 25, 5, 53887, 2010, 1082, "https://en.wikipedia.org/wiki/List_of_counties_in_Minnesota#/media/File:Map_of_Minnesota_highlighting_Chisago_County.svg");
        addCounty("Clay", 14, 27, 4, 58999, 2010, 2707, "https://en.wikipedia.org/wiki/List_of_counties_in_Minnesota#/media/File:Map_of_Minnesota_highlighting_Clay_County.svg");
        addCounty("Clearwater", 15, 29, 2, 8695, 2010, 2576, "https://en.wikipedia.org/wiki/List_of_counties_in_Minnesota#/media/File:Map_of_Minnesota_highlighting_Clearwater_County.svg");
        addCounty("Cook", 16, 31, 1, 5176, 2010, 3757, "https://en.wikipedia.org/wiki/List_of_counties_in_Minnesota#/media/File:Map_of_Minnesota_highlighting_Cook_County.svg");
        addCounty("Cottonwood", 17, 33, 7, 11687, 2010, 1658, "https://en.wikipedia.org/wiki/List_of_counties_in_Minnesota#/media/File:Map_of_Minnesota_highlighting_Cottonwood_County.svg");
        addCounty("Crow Wing", 18, 35, 3, 62500, 2010, 2581, "https://en.wikipedia.org/wiki/List_of_counties_in_Minnesota#/media/File:Map_of_Minnesota_highlighting_Crow_County.svg");
        addCounty("Dakota", 19, 37, 5, 398552, 2010, 1475, "https://en.wikipedia.org/wiki/List_of_counties_in_Minnesota#/media/File:Map_of_Minnesota_highlighting_Dakota_County.svg");
        addCounty("Dodge", 20, 39, 6, 20087, 2010, 1138, "https://en.wikipedia.org/wiki/List_of_counties_in_Minnesota#/media/File:Map_of_Minnesota_highlighting_Dodge_County.svg");
        addCounty("Douglas", 21, 41, 4, 36009, 2010, 1643, "https://en.wikipedia.org/wiki/List_of_counties_in_Minnesota#/media/File:Map_of_Minnesota_highlighting_Douglas_County.svg");
        addCounty("Faribault", 22, 43, 7, 14553, 2010, 1848, "https://en.wikipedia.org/wiki/List_of_counties_in_Minnesota#/media/File:Map_of_Minnesota_highlighting_Faribault_County.svg");
        addCounty("Fillmore", 23, 45, 6, 20866, 2010, 2231, "https://en.wikipedia.org/wiki/List_of_counties_in_Minnesota#/media/File:Map_of_Minnesota_highlighting_Fillmore_County.svg");
        addCounty("Freeborn", 24, 47, 6, 31255, 2010, 1833, "https://en.wikipedia.org/wiki/List_of_counties_in_Minnesota#/media/File:Map_of_Minnesota_highlighting_Freeborn_County.svg");
        addCounty("Goodhue", 25, 49, 6, 46183, 2010, 1964, "https://en.wikipedia.org/wiki/List_of_counties_in_Minnesota#/media/File:Map_of_Minnesota_highlighting_Goodhue_County.svg");
        addCounty("Grant", 26, 51, 4, 6018, 2010, 1415, "https://en.wikipedia.org/wiki/List_of_counties_in_Minnesota#/media/File:Map_of_Minnesota_highlighting_Grant_County.svg");
        // Hennepin has the largest population in the table, 1152425, which still fits easily in
        // the int population parameter. Its area of 1442 is passed as a plain integer and stored
        // as a double.
        addCounty("Hennepin", 27, 53, 5, 1152425, 2010, 1442, "https://en.wikipedia.org/wiki/List_of_counties_in_Minnesota#/media/File:Map_of_Minnesota_highlighting_Hennepin_County.svg");
        addCounty("Houston", 28, 55, 6, 19027, 2010, 1446, "https://en.wikipedia.org/wiki/List_of_counties_in_Minnesota#/media/File:Map_of_Minnesota_highlighting_Houston_County.svg");
        addCounty("Hubbard", 29, 57, 2, 20428, 2010, 2389, "https://en.wikipedia.org/wiki/List_of_counties_in_Minnesota#/media/File:Map_of_Minnesota_highlighting_Hubbard_County.svg");
        addCounty("Isanti", 30, 59, 3, 37816, 2010, 1137, "https://en.wikipedia.org/wiki/List_of_counties_in_Minnesota#/media/File:Map_of_Minnesota_highlighting_Isanti_County.svg");
        addSharedCounty("Itasca", 31, 61, 1, 3, 45058, 2010, 6902, "https://en.wikipedia.org/wiki/List_of_counties_in_Minnesota#/media/File:Map_of_Minnesota_highlighting_Itasca_County.svg");
        addCounty("Jackson", 32, 63, 7, 10266, 2010, 1817, "https://en.wikipedia.org/wiki/List_of_counties_in_Minnesota#/media/File:Map_of_Minnesota_highlighting_Jackson_County.svg");
        addCounty("Kanabec", 33, 65, 3, 16239, 2010, 1360, "https://en.wikipedia.org/wiki/List_of_counties_in_Minnesota#/media/File:Map_of_Minnesota_highlighting_Kanabec_County.svg");
        addCounty("Kandiyohi", 34, 67, 8, 42239, 2010, 2062, "https://en.wikipedia.org/wiki/List_of_counties_in_Minnesota#/media/File:Map_of_Minnesota_highlighting_Kandiyohi_County.svg");
        addCounty("Kittson", 35, 69, 2, 4552, 2010, 2841, "https://en.wikipedia.org/wiki/List_of_counties_in_Minnesota#/media/File:Map_of_Minnesota_highlighting_Kittson_County.svg");
        // Koochiching lists districts 1 and 2 and ends up under Northeast Minnesota (1). If the
        // order of the two district arguments were swapped, the county would move to district 2.
        addSharedCounty("Koochiching", 36, 71, 1, 2, 13311, 2010, 8035, "https://en.wikipedia.org/wiki/List_of_counties_in_Minnesota#/media/File:Map_of_Minnesota_highlighting_Koochiching_County.svg");
        addCounty("Lac Qui Parle", 37, 73, 8, 7259, 2010, 1981, "https://en.wikipedia.org/wiki/List_of_counties_in_Minnesota#/media/File:Map_of_Minnesota_highlighting_Lac_County.svg");
        addCounty("Lake", 38, 75, 1, 10866, 2010, 5437, "https://en.wikipedia.org/wiki/List_of_counties_in_Minnesota#/media/File:Map_of_Minnesota_highlighting_Lake_County.svg");
        addCounty("Lake Of The Woods", 39, 77, 2, 4045, 2010, 3358, "https://en.wikipedia.org/wiki/List_of_counties_in_Minnesota#/media/File:Map_of_Minnesota_highlighting_Lake_County.svg");
        addCounty("Le Sueur", 40, 79, 7, 27703, 2010, 1162, "https://en.wikipedia.org/wiki/List_of_counties_in_Minnesota#/media/File:Map_of_Minnesota_highlighting_Le_County.svg");
        addCounty("Lincoln", 41, 81, 8, 5896, 2010, 1391, "https://en.wikipedia.org/wiki/List_of_counties_in_Minnesota#/media/File:Map_of_Minnesota_highlighting_Lincoln_County.svg");
        addCounty("Lyon", 42, 83, 8, 25857, 2010, 1850, "https://en.wikipedia.org/wiki/List_of_counties_in_Minnesota#/media/File:Map_of_Minnesota_highlighting_Lyon_County.svg");
        // County indices are passed explicitly with each call and are not taken from the call's
        // position. Mcleod is the 43rd call but passes index 46, and Mahnomen, the next call,
        // passes 43. Changing an index here changes the stored value, whatever its place in the
        // list.
        addCounty("Mcleod", 46, 85, 8, 36651, 2010, 1274, "https://en.wikipedia.org/wiki/List_of_counties_in_Minnesota#/media/File:Map_of_Minnesota_highlighting_McLeod_County.svg");
        // Shared call for Mahnomen with districts 2 and 4. Only 2, Bemidji/Crookston, reaches the
        // base registration.
        addSharedCounty("Mahnomen", 43, 87, 2, 4, 5413, 2010, 1440, "https://en.wikipedia.org/wiki/List_of_counties_in_Minnesota#/media/File:Map_of_Minnesota_highlighting_Mahnomen_County.svg");
        addCounty("Marshall", 44, 89, 2, 9439, 2010, 4590, "https://en.wikipedia.org/wiki/List_of_counties_in_Minnesota#/media/File:Map_of_Minnesota_highlighting_Marshall_County.svg");
        addCounty("Martin", 45, 91, 7, 20840, 2010, 1837, "https://en.wikipedia.org/wiki/List_of_counties_in_Minnesota#/media/File:Map_of_Minnesota_highlighting_Martin_County.svg");
        addCounty("Meeker", 47, 93, 8, 23300, 2010, 1576, "https://en.wikipedia.org/wiki/List_of_counties_in_Minnesota#/media/File:Map_of_Minnesota_highlighting_Meeker_County.svg");
        addCounty("Mille Lacs", 48, 95, 3, 26097, 2010, 1488, "https://en.wikipedia.org/wiki/List_of_counties_in_Minnesota#/media/File:Map_of_Minnesota_highlighting_Mille_County.svg");
        addCounty("Morrison", 49, 97, 3, 33198, 2010, 2912, "https://en.wikipedia.org/wiki/List_of_counties_in_Minnesota#/media/File:Map_of_Minnesota_highlighting_Morrison_County.svg");
        addCounty("Mower", 50, 99, 6, 39163, 2010, 1843, "https://en.wikipedia.org/wiki/List_of_counties_in_Minnesota#/media/File:Map_of_Minnesota_highlighting_Mower_County.svg");
        addCounty("Murray", 51, 101, 8, 8725, 2010, 1824, "https://en.wikipedia.org/wiki/List_of_counties_in_Minnesota#/media/File:Map_of_Minnesota_highlighting_Murray_County.svg");
        addCounty("Nicollet", 52, 103, 7, 32727, 2010, 1171, "https://en.wikipedia.org/wiki/List_of_counties_in_Minnesota#/media/File:Map_of_Minnesota_highlighting_Nicollet_County.svg");
        addCounty("Nobles", 53, 105, 7, 21378, 2010, 1853, "https://en.wikipedia.org/wiki/List_of_counties_in_Minnesota#/media/File:Map_of_Minnesota_highlighting_Nobles_County.svg");
        addCounty("Norman", 54, 107, 2, 6852, 2010, 2270, "https://en.wikipedia.org/wiki/List_of_counties_in_Minnesota#/media/File:Map_of_Minnesota_highlighting_Norman_County.svg");
        addCounty("Olmsted", 55, 109, 6, 144248, 2010, 1691, "https://en.wikipedia.org/wiki/List_of_counties_in_Minnesota#/media/File:Map_of_Minnesota_highlighting_Olmsted_County.svg");
        addCounty("Otter Tail", 56, 111, 4, 57303, 2010, 5127, "https://en.wikipedia.org/wiki/List_of_counties_in_Minnesota#/media/File:Map_of_Minnesota_highlighting_Otter_County.svg");
        addCounty("Pennington", 57, 113, 2, 13930, 2010, 1597, "https://en.wikipedia.org/wiki/List_of_counties_in_Minnesota#/media/File:Map_of_Minnesota_highlighting_Pennington_County.svg");
        addCounty("Pine", 58, 115, 1, 29750, 2010, 3655, "https://en.wikipedia.org/wiki/List_of_counties_in_Minnesota#/media/File:Map_of_Minnesota_highlighting_Pine_County.svg");
        addCounty("Pipestone", 59, 117, 8, 9596, 2010, 1207, "https://en.wikipedia.org/wiki/List_of_counties_in_Minnesota#/media/File:Map_of_Minnesota_highlighting_Pipestone_County.svg");
        addCounty("Polk", 60, 119, 2, 31600, 2010, 5103, "https://en.wikipedia.org/wiki/List_of_counties_in_Minnesota#/media/File:Map_of_Minnesota_highlighting_Polk_County.svg");
        addCounty("Pope", 61, 121, 4, 10995, 2010, 1736, "https://en.wikipedia.org/wiki/List_of_counties_in_Minnesota#/media/File:Map_of_Minnesota_highlighting_Pope_County.svg");
        addCounty("Ramsey", 62, 123, 5, 508640, 2010, 403, "https://en.wikipedia.org/wiki/List_of_counties_in_Minnesota#/media/File:Map_of_Minnesota_highlighting_Ramsey_County.svg");
        addCounty("Red Lake", 63, 125, 2, 4089, 2010, 1120, "https://en.wikipedia.org/wiki/List_of_counties_in_Minnesota#/media/File:Map_of_Minnesota_highlighting_Red_County.svg");
        addCounty("Redwood", 64, 127, 8, 16059, 2010, 2278, "https://en.wikipedia.org/wiki/List_of_counties_in_Minnesota#/media/File:Map_of_Minnesota_highlighting_Redwood_County.svg");
        addCounty("Renville", 65, 129, 8, 15730, 2010, 2546, "https://en.wikipedia.org/wiki/List_of_counties_in_Minnesota#/media/File:Map_of_Minnesota_highlighting_Renville_County.svg");
        addCounty("Rice", 66, 131, 6, 64142, 2010, 1289, "https://en.wikipedia.org/wiki/List_of_counties_in_Minnesota#/media/File:Map_of_Minnesota_highlighting_Rice_County.svg");
        addCounty("Rock", 67, 133, 7, 9687, 2010, 1250, "https://en.wikipedia.org/wiki/List_of_counties_in_Minnesota#/media/File:Map_of_Minnesota_highlighting_Rock_County.svg");
        addCounty("Roseau", 68, 135, 2, 15629, 2010, 4306, "https://en.wikipedia.org/wiki/List_of_counties_in_Minnesota#/media/File:Map_of_Minnesota_highlighting_Roseau_County.svg");
        addCounty("Scott", 69, 139, 5, 129928, 2010, 924, "https://en.wikipedia.org/wiki/List_of_counties_in_Minnesota#/media/File:Map_of_Minnesota_highlighting_Scott_County.svg");
        addCounty("Sherburne", 70, 141, 3, 88499, 2010, 1130, "https://en.wikipedia.org/wiki/List_of_counties_in_Minnesota#/media/File:Map_of_Minnesota_highlighting_Sherburne_County.svg");
        addCounty("Sibley", 71, 143, 7, 15226, 2010, 1525, "https://en.wikipedia.org/wiki/List_of_counties_in_Minnesota#/media/File:Map_of_Minnesota_highlighting_Sibley_County.svg");
        // FIPS codes are also explicit arguments. St. Louis passes 137 although it comes after
        // Scott (139) and Sibley (143) in the list, so the call order tells nothing about the FIPS
        // values.
        addCounty("St. Louis", 72, 137, 1, 200226, 2010, 16123, "https://en.wikipedia.org/wiki/List_of_counties_in_Minnesota#/media/File:Map_of_Minnesota_highlighting_Saint_County.svg");
        addCounty("Stearns", 73, 145, 3, 150642, 2010, 3482, "https://en.wikipedia.org/wiki/List_of_counties_in_Minnesota#/media/File:Map_of_Minnesota_highlighting_Stearns_County.svg");
        addCounty("Steele", 74, 147, 6, 36576, 2010, 1113, "https://en.wikipedia.org/wiki/List_of_counties_in_Minnesota#/media/File:Map_of_Minnesota_highlighting_Steele_County.svg");
        addCounty("Stevens", 75, 149, 4, 9726, 2010, 1456, "https://en.wikipedia.org/wiki/List_of_counties_in_Minnesota#/media/File:Map_of_Minnesota_highlighting_Stevens_County.svg");
        addCounty("Swift", 76, 151, 4, 9783, 2010, 1926, "https://en.wikipedia.org/wiki/List_of_counties_in_Minnesota#/media/File:Map_of_Minnesota_highlighting_Swift_County.svg");
        addCounty("Todd", 77, 153, 3, 24895, 2010, 2440, "https://en.wikipedia.org/wiki/List_of_counties_in_Minnesota#/media/File:Map_of_Minnesota_highlighting_Todd_County.svg");
        addCounty("Traverse", 78, 155, 4, 3558, 2010, 1487, "https://en.wikipedia.org/wiki/List_of_counties_in_Minnesota#/media/File:Map_of_Minnesota_highlighting_Traverse_County.svg");
        addCounty("Wabasha", 79, 157, 6, 21676, 2010, 1360, "https://en.wikipedia.org/wiki/List_of_counties_in_Minnesota#/media/File:Map_of_Minnesota_highlighting_Wabasha_County.svg");
        addCounty("Wadena", 80, 159, 3, 13843, 2010, 1386, "https://en.wikipedia.org/wiki/List_of_counties_in_Minnesota#/media/File:Map_of_Minnesota_highlighting_Wadena_County.svg");
        addCounty("Waseca", 81, 161, 7, 19136, 2010, 1096, "https://en.wikipedia.org/wiki/List_of_counties_in_Minnesota#/media/File:Map_of_Minnesota_highlighting_Waseca_County.svg");
        addCounty("Washington", 82, 163, 5, 238136, 2010, 1014, "https://en.wikipedia.org/wiki/List_of_counties_in_Minnesota#/media/File:Map_of_Minnesota_highlighting_Washington_County.svg");
        addCounty("Watonwan", 83, 165, 7, 11211, 2010, 1125, "https://en.wikipedia.org/wiki/List_of_counties_in_Minnesota#/media/File:Map_of_Minnesota_highlighting_Watonwan_County.svg");
        addCounty("Wilkin", 84, 167, 4, 6576, 2010, 1946, "https://en.wikipedia.org/wiki/List_of_counties_in_Minnesota#/media/File:Map_of_Minnesota_highlighting_Wilkin_County.svg");
        addCounty("Winona", 85, 169, 6, 51461, 2010, 1622, "https://en.wikipedia.org/wiki/List_of_counties_in_Minnesota#/media/File:Map_of_Minnesota_highlighting_Winona_County.svg");
        addCounty("Wright", 86, 171, 3, 124700, 2010, 1711, "https://en.wikipedia.org/wiki/List_of_counties_in_Minnesota#/media/File:Map_of_Minnesota_highlighting_Wright_County.svg");
        // The last county carries index 87. The table holds 82 plain addCounty calls and 5
        // addSharedCounty calls (Aitkin, Cass, Itasca, Koochiching and Mahnomen), 87 counties in
        // all, matching the 87 passed to the base constructor.
        addCounty("Yellow Medicine", 87, 173, 8, 10438, 2010, 1963, "https://en.wikipedia.org/wiki/List_of_counties_in_Minnesota#/media/File:Map_of_Minnesota_highlighting_Yellow_County.svg");
    }

    /**
     * Takes two district numbers so that shared counties can list both in the table, then forwards
     * county1 as the state district code. It returns the county built by the local addCounty, so a
     * shared county gets its statistics and map address exactly as a single-district county does.
     */
    private RegionalHierarchyCounty addSharedCounty(String name, int index, int fipsCode, int county1, int county2, int population, int populationYear, double sqKm, String mapURL)
    {
        // The county is only added to its first district; county2 is ignored.
        return addCounty(name, index, fipsCode, county1, population, populationYear, sqKm, mapURL);
    }

    /**
     * Overload of the base four-argument addCounty that also takes statistics and a map address.
     * It is private, so only the constructor table reaches it. It returns the county object
     * created by the base call after filling it in, not a copy.
     */
    private CountyDistrictRegionalHierarchy.RegionalHierarchyCounty addCounty(
            final String name,
            final int countyIndex,                      //!< Maintenance county index
            final int fipsCode,                         //!< FIPS code
            final int stateDistrictCode,                //!< DOT District number/code 1-8.
            final int population,                       //!< Population as of \p populationYear.
            final int populationYear,                   //!< Year this population count corresponds to.
            final double sqKm,                             //!< Size of this county.
            final String mapURL
            )
    {
        // The super prefix calls the base registration directly, with the first four values only.
        // Population, year, area and map are applied afterwards to the object this call returns,
        // so the base call must come first for result to exist.
        final RegionalHierarchyCounty result = super.addCounty(name, countyIndex, fipsCode, stateDistrictCode);

        // setupStatistics takes the year before the population, the reverse of this method's
        // parameter order. Anoka, for instance, arrives here as (its year, 330844, 1097.0, 0.0,
        // 0.0, 0.0, 0.0, 0). The four 0.0 values and the final 0 are the same for every county in
        // the table.
        result.setupStatistics(populationYear, population, sqKm, 0.0, 0.0, 0.0, 0.0, 0);
        // img is a field assigned directly on the returned county, after the statistics are set.
        // Its value is whatever string the table passes in.
        result.img = mapURL;

        return result;
    }

    /**
     * Overrides the base method that gives the web address for a district. The result depends only
     * on district.getCode(), so two districts with the same code would get the same address.
     */
    @Override
    public String getDistrictUrl(RegionalHierarchyDistrict district)
    {
        // Code 5 gives the path segment "metro", and any other code gives "d" followed by the
        // code. For example, code 7 gives "d7" and code 1 gives "d1". A null district throws
        // NullPointerException here, because getCode() is called on it.
        final String distOffset = (district.getCode() != 5) ? ("d" + district.getCode()) : "metro";
        // The segment is appended to a fixed base address, and no other district data is used. A
        // code outside 1 to 8 would still produce an address, such as "d9", without any check.
        return "http://www.dot.state.mn.us/" + distOffset;
    }
}
