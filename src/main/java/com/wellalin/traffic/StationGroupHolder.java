/*
 * Collects each object passed to doFilterOther into stationGroups and returns true every time; the
 * cast to SiteGroup means any other object type throws ClassCastException.
 */
package com.wellalin.traffic;

import com.wellalin.traffic.common.SiteGroup;
import com.wellalin.traffic.common.SiteGroupList;
import com.wellalin.traffic.filters.VehicleFilter;

class StationGroupHolder extends VehicleFilter {
    
    protected SiteGroupList stationGroups = new SiteGroupList();
    
    public StationGroupHolder() {}
    
    @Override
    public boolean doFilterOther(Object object) throws Exception {
        stationGroups.add((SiteGroup)object);
        return true;
    }
    
}
