/*
 * Builds the Oregon state hierarchy entirely in the constructor. It registers fourteen districts
 * by name and index, then thirty-six counties that each refer to one of those district indices.
 * Every county row goes through the private eight-argument addCounty, which forwards only the
 * name, county index, FIPS code and district index to the inherited four-argument addCounty.
 * County indices and geolocation IDs come from two counters that advance once per row, so both
 * depend on where a row sits in the list.
 */
package gov.torsatia.traffic;

import org.selvovan.CountyDistrictRegionalHierarchy;

/**
 * Oregon state/district/county hierarchy.
 */

public class OregonRegionalHierarchy extends CountyDistrictRegionalHierarchy {

    public OregonRegionalHierarchy() {
        super(41,36,14,0);
        // The second argument is the district index that addCounty refers to, not the number in
        // the name: "District 7" is index 7, but "District 2B" is index 2.
        addDistrict("District 1", 1);
        addDistrict("District 2B", 2);
        addDistrict("District 2C", 3);
        addDistrict("District 3", 4);
        addDistrict("District 4", 5);
        // From here the index runs one ahead of the name's number, so any county coded 6 lands in
        // District 5, not District 6; index 7 is where name and index meet again.
        addDistrict("District 5", 6);
        addDistrict("District 7", 7);
        addDistrict("District 8", 8);
        addDistrict("District 9", 9);
        addDistrict("District 10", 10);
        addDistrict("District 11", 11);
        addDistrict("District 12", 12);
        addDistrict("District 13", 13);
        addDistrict("District 14", 14);
       
        // Both counters are post-incremented inside each call. Baker, the first row, gets
        // geolocation ID 2329 and index 1; Yamhill, the last, gets 2364 and 36. Inserting or
        // removing a row shifts the values of every row after it.
        int geolocid=2329;                /* dummy sequential ID */
        int idx=1;
        // The argument order is geolocation ID, district index, name, county index, FIPS code,
        // population, population year and area. Baker's district index 13 resolves to the district
        // named District 13.
        addCounty(geolocid++,13,"Baker",idx++,1,16280,2013,7946);
        // Benton's district index 5 resolves to District 4, because of the index shift in the
        // district list above.
        addCounty(geolocid++,5,"Benton",idx++,3,87725,2013,1751);
        addCounty(geolocid++,2,"Clackamas",idx++,5,386080,2013,4838);
        addCounty(geolocid++,1,"Clatsop",idx++,7,37270,2013,2142);
        addCounty(geolocid++,1,"Columbia",idx++,9,49850,2013,1702);
        addCounty(geolocid++,7,"Coos",idx++,11,62860,2013,4144);
        addCounty(geolocid++,10,"Crook",idx++,13,20690,2013,7718);
        addCounty(geolocid++,7,"Curry",idx++,15,22300,2013,4214);
        addCounty(geolocid++,10,"Deschutes",idx++,17,162525,2013,7817);
        addCounty(geolocid++,7,"Douglas",idx++,19,108850,2013,13046);
        addCounty(geolocid++,9,"Gilliam",idx++,21,1945,2013,3118);
        addCounty(geolocid++,12,"Grant",idx++,23,7435,2013,11730);
        addCounty(geolocid++,10,"Harney",idx++,25,7260,2013,26250);
        addCounty(geolocid++,3,"Hood River",idx++,27,23295,2013,1352);
        addCounty(geolocid++,8,"Jackson",idx++,29,206310,2013,7213);
        addCounty(geolocid++,10,"Jefferson",idx++,31,22040,2013,4613);
        addCounty(geolocid++,8,"Josephine",idx++,33,82815,2013,4248);
        addCounty(geolocid++,8,"Klamath",idx++,35,66810,2013,15397);
        addCounty(geolocid++,11,"Lake",idx++,37,7895,2013,20565);
        addCounty(geolocid++,4,"Lane",idx++,39,356125,2013,11795);
        addCounty(geolocid++,5,"Lincoln",idx++,41,46560,2013,2538);
        addCounty(geolocid++,4,"Linn",idx++,43,118665,2013,5934);
        addCounty(geolocid++,14,"Malheur",idx++,45,31440,2013,25610);
        addCounty(geolocid++,4,"Marion",idx++,47,322880,2013,3069);
        addCounty(geolocid++,9,"Morrow",idx++,49,11425,2013,5265);
        // Multnomah is the 26th row, so it gets geolocation ID 2354 and index 26. With FIPS 51 and
        // district index 2, it belongs to District 2B.
        addCounty(geolocid++,2,"Multnomah",idx++,51,756530,2013,1127);
        addCounty(geolocid++,4,"Polk",idx++,53,77065,2013,1919);
        addCounty(geolocid++,9,"Sherman",idx++,55,1780,2013,2132);
        addCounty(geolocid++,1,"Tillamook",idx++,57,25375,2013,2854);
        addCounty(geolocid++,12,"Umatilla",idx++,59,77895,2013,8327);
        addCounty(geolocid++,12,"Union",idx++,61,26325,2013,5276);
        addCounty(geolocid++,13,"Wallowa",idx++,63,7045,2013,8146);
        addCounty(geolocid++,9,"Wasco",idx++,65,25810,2013,6167);
        addCounty(geolocid++,1,"Washington",idx++,67,550990,2013,1875);
        addCounty(geolocid++,9,"Wheeler",idx++,69,1430,2013,4442);
        // Yamhill's district index 4 resolves to District 3, not District 4.
        addCounty(geolocid++,4,"Yamhill",idx++,71,101400,2013,1854);
    }

    /**
     * GEOLOCATION_ID unused for now; only name, index, FIPS code and district are registered.
     */
    private void addCounty(final int geolocid, final int stateDistrictCode, final String name, final int index, final int fipsCode,
            final int population,final int populationYear,final int areaSqKm) {
        // The arguments are reordered into the base method's order: name, index, FIPS code,
        // district. The explicit super call reaches the inherited overload.
        super.addCounty(name, index, fipsCode, stateDistrictCode);
    }

}
