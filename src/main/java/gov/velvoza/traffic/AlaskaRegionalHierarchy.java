/*
 * Builds the borough/census-area and region hierarchy for the state. The constructor adds three
 * regions with road lengths, then 29 boroughs, each linked to a region by its index. Entries store
 * private information under the keys "mapkey" and "ct". The image, link and display-name methods
 * read those keys back, so the keys written in addRegion and addBorough must match the ones read.
 */
package gov.velvoza.traffic;

import com.wellalin.traffic.common.RegionalHierarchy;

import org.selvovan.CountyDistrictRegionalHierarchy;

public class AlaskaRegionalHierarchy extends CountyDistrictRegionalHierarchy
{

    public AlaskaRegionalHierarchy() {
        super( 2, 29, 3, 0 );
        super.setDescription("Boroughs/Census Areas in Alaska" );
        super.setCountyTerm("Borough/Census Area");
        super.setDistrictTerm("Region");
        
        {
            // District indexes 1, 2 and 3 must follow the AlaskaRegion declaration order, because
            // addBorough links each borough through region.ordinal()+1.
            addRegion( 1, AlaskaRegion.CENTRAL, 1718, 7791 ); //centerline miles 
            addRegion( 2, AlaskaRegion.NORTHERN, 3373, 7160 );
            addRegion( 3, AlaskaRegion.SOUTHCOAST, 517, 1723  );
        }
        {
            //2010 census populations
            int index = 1;
            // index++ numbers the boroughs 1..29 in listing order, so inserting an entry shifts
            // the index of every borough after it.
            addBorough( index++, "Aleutians East", TypeOfArea.borough, 13, 2744, 18099, "ale", AlaskaRegion.CENTRAL );
            addBorough( index++, "Aleutians West", TypeOfArea.censusarea, 16, 5561, 11388,"alw", AlaskaRegion.CENTRAL );
            addBorough( index++, "Anchorage", TypeOfArea.municipality, 20, 260283, 4395, "anchorage", AlaskaRegion.CENTRAL );
            addBorough( index++, "Bethel", TypeOfArea.censusarea, 50, 17013, 105239, "bethel", AlaskaRegion.CENTRAL );
            addBorough( index++, "Bristol Bay", TypeOfArea.borough, 60, 1258, 1308, "bristolbay", AlaskaRegion.CENTRAL );
            addBorough( index++, "Denali", TypeOfArea.borough, 68, 1893, 33022, "denali", AlaskaRegion.NORTHERN );
            addBorough( index++, "Dillingham", TypeOfArea.censusarea, 70, 4847, 48368, "dill", AlaskaRegion.CENTRAL );
            addBorough( index++, "Fairbanks North Star", TypeOfArea.borough, 90, 82840, 19078, "fairbanks", AlaskaRegion.NORTHERN );
            addBorough( index++, "Haines", TypeOfArea.borough, 100, 2392, 6071, "haines", AlaskaRegion.SOUTHCOAST );
            addBorough( index++, "Hoonah-Angoon", TypeOfArea.censusarea, 105, 2150, 19280, "hoonang", AlaskaRegion.SOUTHCOAST );
            addBorough( index++, "Juneau", TypeOfArea.borough, 110, 30711, 7034, "juneau", AlaskaRegion.SOUTHCOAST );
            addBorough( index++, "Kenai Peninsula", TypeOfArea.borough, 122, 49691, 41473, "kenai", AlaskaRegion.CENTRAL );
            addBorough( index++, "Ketchikan Gateway", TypeOfArea.borough, 130, 14077, 12536, "ketchikan", AlaskaRegion.SOUTHCOAST );
            addBorough( index++, "Kodiak Island", TypeOfArea.borough, 150, 13913, 16990, "kodiak", AlaskaRegion.SOUTHCOAST );
            addBorough( index++, "Lake and Peninsula", TypeOfArea.borough, 164, 1823, 61595, "lap", AlaskaRegion.CENTRAL );
            addBorough( index++, "Matanuska-Susitna", TypeOfArea.borough, 170, 59322, 63926, "matsus", AlaskaRegion.CENTRAL );
            addBorough( index++, "Nome", TypeOfArea.censusarea, 180, 9492,  59572, "nome", AlaskaRegion.NORTHERN );
            addBorough( index++, "North Slope", TypeOfArea.borough, 185, 7385,   230035,  "northslope", AlaskaRegion.NORTHERN );
            addBorough( index++, "Northwest Arctic", TypeOfArea.borough, 188, 7208,  92975,"awarc", AlaskaRegion.NORTHERN );
            addBorough( index++, "Petersburg", TypeOfArea.censusarea, 195, 3815,  8550, "petersburg", AlaskaRegion.SOUTHCOAST );
            addBorough( index++, "Prince of Wales-Hyder", TypeOfArea.censusarea, 198, 5559, 9738, "powh", AlaskaRegion.SOUTHCOAST );
            addBorough( index++, "Sitka", TypeOfArea.borough, 220, 8835, 7444, "sitka", AlaskaRegion.SOUTHCOAST);
            addBorough( index++, "Skagway", TypeOfArea.municipality, 230, 862, 1171, "skagway", AlaskaRegion.SOUTHCOAST  );
            addBorough( index++, "Southeast Fairbanks", TypeOfArea.censusarea, 240, 7029, 64268, "sefairbanks", AlaskaRegion.NORTHERN );
            addBorough( index++, "Valdez-Cordova", TypeOfArea.censusarea, 261, 9636,  88886, "valcord", AlaskaRegion.NORTHERN );
            addBorough( index++, "Wade Hampton", TypeOfArea.censusarea, 270, 7459, 44532, "wadehampton", AlaskaRegion.NORTHERN );
            addBorough( index++, "Wrangell", TypeOfArea.borough, 275, 2448, 6656, "wrangell", AlaskaRegion.SOUTHCOAST );
            addBorough( index++, "Yakutat", TypeOfArea.borough, 282, 808, 19813, "yakutat", AlaskaRegion.SOUTHCOAST  );
            addBorough( index++, "Yukon-Koyukuk", TypeOfArea.censusarea, 290, 5588, 377879, "yukonkoy", AlaskaRegion.NORTHERN );
        }       
    } 
    
    private void addRegion( int index, AlaskaRegion reg, double milesManagedCLRoad, double milesTotalCLRoad )
    {
        // The region's description is used as the district name.
        CountyDistrictRegionalHierarchy.RegionalHierarchyDistrict dist = super.addDistrict( reg.getDescription(), index);
        // The two lengths are converted from miles to km, and the second is the unmanaged
        // remainder; for CENTRAL, 1718 mi gives about 2764.85 km and 7791-1718 = 6073 mi gives
        // about 9773.55 km. A region with no positive managed mileage gets no lengths.
        if( milesManagedCLRoad > 0 )
            dist.networkLength.setLengthOfPavedCenterlineKm( milesManagedCLRoad*1.609344, (milesTotalCLRoad-milesManagedCLRoad)*1.609344 );    
        dist.addPublicInformation("Major City", reg.keyCity );
        // The lower-cased enum name, e.g. "northern", becomes the page name "adtnorthern.shtml" in
        // getDistrictUrl.
        dist.addPrivateInformation("mapkey", reg.name().toLowerCase() ); //see getDistrictUrl()
    }

    @Override
    public String getDistrictImg( RegionalHierarchyDistrict rd ) 
    { 
        return super.getPublicContentURL( "velvoza", "regn/region_" + rd.getName().toLowerCase() + ".png" ); 
    }
    
    @Override
    public String getCountyImg( RegionalHierarchyCounty cty )
    { 
        // The key comes from addBorough, e.g. "juneau" gives "regn/juneau.png"; a county without a
        // key has no image and gets null.
        Object mapkey = cty.getPrivateInformation("mapkey");
        if( mapkey != null )
            return super.getPublicContentURL( "velvoza", "regn/" + mapkey + ".png" ); 
        else return null;
    }

    @Override
    public int getThumbnailWidthPx( int level ) {
        // Only the top level gets a fixed 900 px width; every other level uses the inherited
        // width.
        if( level == 0 )
            return 900;
        else return super.getThumbnailWidthPx(level); 
    }
    
    /**
     * Link to the region's traffic map page
     */
    @Override
    public String getDistrictUrl( RegionalHierarchyDistrict dist ) 
    {
        String offset = "http://dot.alaska.gov/stwdplng/mapping/trafficmaps/";
        Object prefix = dist.getPrivateInformation("mapkey");
        return offset + "adt" + prefix + ".shtml";
    }
    
    @Override
    public String getRegionLevelNameForDisplay( RegionalHierarchy.RegionDefinition rd ) {
        // For a county, the stored TypeOfArea prints its description, e.g. "Census Area";
        // districts always show "Region", and any other kind gives null.
        if( rd instanceof CountyDistrictRegionalHierarchy.RegionalHierarchyCounty ) 
            //e.g. "Borough"
            return rd.getPrivateInformation("ct").toString();
        else
        if( rd instanceof CountyDistrictRegionalHierarchy.RegionalHierarchyDistrict )
            return "Region";
        else return null;
    }

    /**
     * toString returns the readable description, so a value stored as private information displays
     * as plain text.
     */
    enum TypeOfArea
    {
        borough("Borough"),
        censusarea( "Census Area" ),
        municipality( "Municipality" );
        
        public final String description;
        TypeOfArea( String d ) {
            description = d;
        }
        
        @Override
        public String toString() {
            return description;
        }
    }
    
    private void addBorough( 
        int index,
        String name,
        TypeOfArea countyType,
        int FIPS, 
        int pop,
        int areaSqKm,
        String mapKey,
        AlaskaRegion region ) 
    {
        // ordinal()+1 turns the enum into the district index used in addRegion, e.g. SOUTHCOAST
        // becomes 3.
        CountyDistrictRegionalHierarchy.RegionalHierarchyCounty cty = super.addCounty(name, index, FIPS, region.ordinal()+1);
        cty.setupStatistics(pop, 2010, areaSqKm, 0, 0, 0, 0, 0 );
        //used by getCountyImg()
        cty.addPrivateInformation("mapkey", mapKey );
        //used by getRegionLevelNameForDisplay()
        cty.addPrivateInformation("ct", countyType );
    }
}
