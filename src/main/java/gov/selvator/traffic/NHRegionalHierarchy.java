/*
 * Builds a New Hampshire county hierarchy in its constructor. It adds a single "All" district,
 * then ten counties, each given a FIPS code, a 2010 population, a land area and a Wikipedia map
 * thumbnail resolved while the hierarchy is being built.
 */
package gov.selvator.traffic;

import com.wellalin.traffic.thirdparty.wikipedia.Wikipedia;

import org.selvovan.CountyDistrictRegionalHierarchy;

public class NHRegionalHierarchy extends CountyDistrictRegionalHierarchy
{
    public NHRegionalHierarchy()
    {
        super(33, 10, 1, 0);
        
        // Every county below is attached to this district through the trailing 1 passed to
        // super.addCounty.
        addDistrict("All", 1);
        
        // The arguments are name, index 1 to 10, FIPS code (odd numbers 1 to 19), population,
        // census year, land area in square kilometres and the Wikipedia upload path.
        addCounty("Belknap",        1,  1,    60088,  2010,   1039.0,   "/6/61/Map_of_New_Hampshire_highlighting_Belknap_County.svg/80px-Map_of_New_Hampshire_highlighting_Belknap_County.svg.png");
        addCounty("Carroll",        2,  3,    47818,  2010,   2419.0,   "/1/1b/Map_of_New_Hampshire_highlighting_Carroll_County.svg/80px-Map_of_New_Hampshire_highlighting_Carroll_County.svg.png");
        addCounty("Cheshire",       3,  5,    77117,  2010,   1832.0,   "/0/0a/Map_of_New_Hampshire_highlighting_Cheshire_County.svg/80px-Map_of_New_Hampshire_highlighting_Cheshire_County.svg.png");
        addCounty("Coos",           4,  7,    33055,  2010,   4663.0,   "/4/46/Map_of_New_Hampshire_highlighting_Coos_County.svg/80px-Map_of_New_Hampshire_highlighting_Coos_County.svg.png");
        addCounty("Grafton",        5,  9,    89118,  2010,   4438.0,   "/7/70/Map_of_New_Hampshire_highlighting_Grafton_County.svg/80px-Map_of_New_Hampshire_highlighting_Grafton_County.svg.png");
        addCounty("Hillsborough",   6,  11,   400721, 2010,   2269.0,   "/f/fb/Map_of_New_Hampshire_highlighting_Hillsborough_County.svg/80px-Map_of_New_Hampshire_highlighting_Hillsborough_County.svg.png");
        addCounty("Merrimack",      7,  13,   146445, 2010,   2420.0,   "/4/41/Map_of_New_Hampshire_highlighting_Merrimack_County.svg/80px-Map_of_New_Hampshire_highlighting_Merrimack_County.svg.png");
        addCounty("Rockingham",     8,  15,   295223, 2010,   1800.0,   "/5/57/Map_of_New_Hampshire_highlighting_Rockingham_County.svg/80px-Map_of_New_Hampshire_highlighting_Rockingham_County.svg.png");
        addCounty("Strafford",      9,  17,   123143, 2010,   955.0,    "/9/97/Map_of_New_Hampshire_highlighting_Strafford_County.svg/80px-Map_of_New_Hampshire_highlighting_Strafford_County.svg.png");
        addCounty("Sullivan",       10, 19,   43742,  2010,   1392.0,   "/f/fc/Map_of_New_Hampshire_highlighting_Sullivan_County.svg/80px-Map_of_New_Hampshire_highlighting_Sullivan_County.svg.png");
    }
    
    private void addCounty(String name, int index, int fips, int population, int populationYear, double areaSqKM_LAND, String wikiImg)
    {
        // Unlike NigeriaStates, which resolves thumbnails on request, the thumbnail URL is
        // computed once here and stored in county.img.
        Wikipedia wiki = new Wikipedia();
        // super is needed because this private method has the same name as the inherited one. The
        // final 1 is the index of the "All" district.
        CountyDistrictRegionalHierarchy.RegionalHierarchyCounty county = super.addCounty(name, index, fips, 1);
        county.img = wiki.getUploadThumb(wikiImg);
        // Only population, its year and land area are set. The remaining statistics are zero.
        county.setupStatistics(population, populationYear, areaSqKM_LAND, 0.0, 0.0, 0.0, 0.0, 0);
    }
}
