package com.wellalin.traffic.ps;

/**
 * Search strategies for a somple TrafficMonitoringStation object
 * 
 */
public enum PsSiteSingleStationSearchKey {

    /**
     * Search for site
     */
    BY_SITEID,
    
    /**
     * Simple Physical og Virtual Site ID search
     */
    BY_STATIONID,
    
    /**                   
     * Search in LOGGING POSITION table for a LOGGER_ID field value, which points 
     * to the role field with the same value
     * @param siteIdOrStationIdOrVehicleId
     */
    BY_LOGGERID,
    
    /**
     * Search for a site having a LOGGER_ID physical field that starts with a virtual site field
     * @param physicalLoggerId
     */
    BY_STATIONID_LOGGERID,
    
    /**
     * Site having a CLIENT_ID equalling a value
     * @param stationIdTmgLoggerId
     */
    BY_STATIONID_LOGGERID_TMGID,
    
    /**
     * Search for a logging position attached to a site
     * @param locationId 
     */
    BY_LOCID,
    
    /**
     * Site having a CLIENT_ID equalling a value
     * @param clientId like [SITE ID]_TMGLOCATION.VMIN_ID 
     */
    BY_TMGID,
}
