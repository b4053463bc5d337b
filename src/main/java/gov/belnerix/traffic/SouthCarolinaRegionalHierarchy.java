/*
 * Builds a county regional hierarchy by registering 46 counties in the constructor, each with a
 * geolocation ID, index, FIPS code, district code and population and area figures. The constructor
 * passes the four fixed values to the parent first, then calls the private addCounty once per
 * county in list order. That private overload wraps the parent's addCounty and finishes each
 * returned county by setting its geolocation ID and statistics.
 */
package gov.belnerix.traffic;

import org.selvovan.CountyDistrictRegionalHierarchy;

/**
 * Region Hierarchy for South Carolina.
 */
public class SouthCarolinaRegionalHierarchy extends CountyDistrictRegionalHierarchy {
	public SouthCarolinaRegionalHierarchy() {	
		// These four values go unchanged to the parent constructor, which defines their meaning.
		super(45, 46, 7, 1);
		
		
		// Both counters advance once per call, so each county's geolocation ID is one less than
		// its index: the first county gets geolocid 0 and index 1, and the last gets 45 and 46.
		int geolocid=0;
		int idx=1;
		
		//-----------------------------------------------------------
		// Here is where default counties can be specified
		//-----------------------------------------------------------
		
		this.addCounty (geolocid++,1,"Abbeville",idx++,1,24872,2010,511);
		// Every county passes stateDistrictCode 1 and population year 2010; only name, FIPS code,
		// population and area change from row to row.
		this.addCounty (geolocid++,1,"Aiken",idx++,3,167458,2010,1080);
		this.addCounty (geolocid++,1,"Allendale",idx++,5,9045,2010,413);
		this.addCounty (geolocid++,1,"Anderson",idx++,7,196569,2010,757);
		this.addCounty (geolocid++,1,"Bamberg",idx++,9,14434,2010,395);
		this.addCounty (geolocid++,1,"Barnwell",idx++,11,21483,2010,557);
		this.addCounty (geolocid++,1,"Beaufort",idx++,13,183149,2010,576);
		this.addCounty (geolocid++,1,"Berkeley",idx++,15,210898,2010,1228);
		this.addCounty (geolocid++,1,"Calhoun",idx++,17,14796,2010,392);
		this.addCounty (geolocid++,1,"Charleston",idx++,19,396484,2010,1358);
		this.addCounty (geolocid++,1,"Cherokee",idx++,21,56646,2010,397);
		this.addCounty (geolocid++,1,"Chester",idx++,23,32181,2010,586);
		this.addCounty (geolocid++,1,"Chesterfield",idx++,25,46013,2010,806);
		this.addCounty (geolocid++,1,"Clarendon",idx++,27,33951,2010,696);
		this.addCounty (geolocid++,1,"Colleton",idx++,29,37923,2010,1133);
		this.addCounty (geolocid++,1,"Darlington",idx++,31,67234,2010,567);
		this.addCounty (geolocid++,1,"Dillon",idx++,33,30858,2010,407);
		this.addCounty (geolocid++,1,"Dorchester",idx++,35,153773,2010,577);
		this.addCounty (geolocid++,1,"Edgefield",idx++,37,26358,2010,507);
		this.addCounty (geolocid++,1,"Fairfield",idx++,39,22653,2010,710);
		this.addCounty (geolocid++,1,"Florence",idx++,41,138742,2010,804);
		this.addCounty (geolocid++,1,"Georgetown",idx++,43,61399,2010,813);
		this.addCounty (geolocid++,1,"Greenville",idx++,45,498766,2010,795);
		this.addCounty (geolocid++,1,"Greenwood",idx++,47,70133,2010,463);
		this.addCounty (geolocid++,1,"Hampton",idx++,49,19922,2010,563);
		this.addCounty (geolocid++,1,"Horry",idx++,51,322342,2010,1255);
		this.addCounty (geolocid++,1,"Jasper",idx++,53,28465,2010,700);
		this.addCounty (geolocid++,1,"Kershaw",idx++,55,64097,2010,740);
		this.addCounty (geolocid++,1,"Lancaster",idx++,57,89594,2010,555);
		this.addCounty (geolocid++,1,"Laurens",idx++,59,66777,2010,724);
		this.addCounty (geolocid++,1,"Lee",idx++,61,17635,2010,411);
		this.addCounty (geolocid++,1,"Lexington",idx++,63,286196,2010,758);
		this.addCounty (geolocid++,1,"Marion",idx++,67,31726,2010,494);
		this.addCounty (geolocid++,1,"Marlboro",idx++,69,26945,2010,485);
		// The index comes from list position, not from the FIPS code, so McCormick gets index 35
		// with FIPS 65 while Marion gets index 33 with FIPS 67.
		this.addCounty (geolocid++,1,"McCormick",idx++,65,9643,2010,394);
		this.addCounty (geolocid++,1,"Newberry",idx++,71,38079,2010,647);
		this.addCounty (geolocid++,1,"Oconee",idx++,73,76355,2010,674);
		this.addCounty (geolocid++,1,"Orangeburg",idx++,75,87903,2010,1128);
		this.addCounty (geolocid++,1,"Pickens",idx++,77,122863,2010,512);
		this.addCounty (geolocid++,1,"Richland",idx++,79,409549,2010,772);
		this.addCounty (geolocid++,1,"Saluda",idx++,81,20197,2010,462);
		this.addCounty (geolocid++,1,"Spartanburg",idx++,83,301463,2010,819);
		this.addCounty (geolocid++,1,"Sumter",idx++,85,107396,2010,682);
		this.addCounty (geolocid++,1,"Union",idx++,87,27673,2010,516);
		this.addCounty (geolocid++,1,"Williamsburg",idx++,89,31955,2010,937);
		this.addCounty (geolocid++,1,"York",idx++,91,258526,2010,696);
	
	
	}
	
	/**
	 * The parent call takes stateDistrictCode as its last argument, in a different order from this
	 * method's parameters. The returned county then gets its geolocation ID and its statistics,
	 * with -1 in the five slots this class does not fill.
	 */
	private void addCounty(int geolocid, int stateDistrictCode, String name, int index, int fipsCode, int population, int populationYear, int areaSqKm) {
		RegionalHierarchyCounty county=super.addCounty(name, index, fipsCode, stateDistrictCode);
		county.setGeoLocationID(geolocid);
		county.setupStatistics(population, populationYear, areaSqKm, -1.0, -1.0, -1.0, -1.0, -1);
	}
}
