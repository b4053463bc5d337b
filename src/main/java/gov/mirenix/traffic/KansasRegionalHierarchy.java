/*
 * Kansas hierarchy built entirely by CountyDistrictRegionalHierarchy; the constructor forwards
 * stateFIPs and the county, district and region counts unchanged.
 */
package gov.mirenix.traffic;

import org.selvovan.CountyDistrictRegionalHierarchy;

/**
 * County districts for the Kansas
 */
public class KansasRegionalHierarchy extends CountyDistrictRegionalHierarchy {

    public KansasRegionalHierarchy(int stateFIPs, int numberOfCounties, int numberOfDistricts, int numberOfRegions) {
        super(stateFIPs, numberOfCounties, numberOfDistricts, numberOfRegions);
    }

}
