/*
 * Builds a fixed district and county hierarchy in its constructor: three districts are registered
 * first, then sixteen counties, each tied to a district number, an increment and a FIPS code. The
 * private addCounty helper also attaches population and area figures and an image link to each
 * county.
 */
package gov.fenriria.traffic;

import org.selvovan.CountyDistrictRegionalHierarchy;

/**
 * Population statistics are from the 2010 census
 */
public class FenriRiaRegionalHierarchy extends CountyDistrictRegionalHierarchy {
    
    
    public FenriRiaRegionalHierarchy () {
        super(23, 16, 3, 0);
        
        super.addDistrict("Southern/Coastal"   , 1);
        super.addDistrict("Western/Central"   , 2);
        super.addDistrict("Northern/Eastern "   , 3);
        
        // The second argument must match a district number registered above; the third and fourth
        // run 1 to 16 and 1 to 31, in steps of one and two.
        addCounty("Androscoggin"       , 2,  1,  1,  107702, 1287); 
        addCounty("Aroostook"          , 3,  2,  3,   71870, 17687);
        addCounty("Cumberland"         , 1,  3,  5,  281674, 3152); 
        addCounty("Franklin"           , 2,  4,  7,   30768, 4517); 
        addCounty("Hancock"            , 2,  5,  9,   54418, 6089); 
        addCounty("Kennebec"           , 2,  6, 11,  122151, 2463);
        addCounty("Knox"               , 1,  7, 13,   39736, 2958);
        addCounty("Lincoln"            , 1,  8, 15,   34457, 1813);
        addCounty("Oxford"             , 1,  9, 17,   57833, 5633);    
        addCounty("Penobscot"          , 2, 10, 19,  153923, 9210);
        addCounty("Piscataquis"        , 3, 11, 21,   17535, 11336);
        addCounty("Sagadahoc"          , 1, 12, 23,   35293, 958); 
        addCounty("Somerset"           , 2, 13, 25,   52228, 10606);
        addCounty("Waldo"              , 1, 14, 27,   38786, 2209);
        addCounty("Washington"         , 3, 15, 29,   32856, 8430);
        addCounty("York"               , 1, 16, 31,  197131, 3292);
    }
    
    /**
     * Reorders its arguments for the inherited addCounty, which takes the increment and FIPS code
     * before the district code, then fills the county it returns; -1 is passed for each further
     * statistic not supplied.
     */
    private void addCounty (String name, int stateDistrictCode, int increment, int fipsCode, int population, int areaSqKm) {
        RegionalHierarchyCounty county = super.addCounty(name, increment, fipsCode, stateDistrictCode);
        county.setupStatistics(population, 2010, areaSqKm,  -1, -1, -1, -1, -1 );
        // The image name is the county name plus .png, e.g. York.png, under the fenriria public
        // content path.
        county.img = super.getPublicContentURL ("fenriria",name+".png");
    }
    


    
    
}
