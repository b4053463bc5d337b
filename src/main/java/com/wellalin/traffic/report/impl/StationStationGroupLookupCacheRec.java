package com.wellalin.traffic.report.impl;

import com.wellalin.traffic.common.SiteGroupList;

/**
 * StationStationGroupLookupCacheRec keeps a list of groups (eg. A,B,C) each station belongs to.
 */
class StationStationGroupLookupCacheRec
{
    String stationId;
    int rfc;
    SiteGroupList groups;

    /**
     * groups is created here so it is never null, even for a record made only by putRFC.
     */
    StationStationGroupLookupCacheRec()
    {
        groups = new SiteGroupList();
    }

} // StationStationGroupLookupCacheRec
