package com.wellalin.traffic.ps;

/**
 * Search categories for urban area lookups.
 * 
 *
 */
public enum PsCitySearchKey
    {
    /**
     * Urban area lookup modes; each non-ALL mode filters by the key passed to getCities.
     */
    ALL,
    BY_STATIONGROUP,
    BY_HAVINGSTATIONS,
    BY_HAVINGGEOLOCID
    }
