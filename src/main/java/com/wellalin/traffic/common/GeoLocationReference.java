package com.wellalin.traffic.common;

public interface GeoLocationReference {
    
    /**
     * @return the identifier of the geo location
     */
    public long getGeoLocationID();
    
}
