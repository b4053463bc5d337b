package com.wellalin.traffic.ps;

/**
 * Search KEYs for multiple results
 * 
 */
public enum PsSiteSearchKey {

    /**
     * All stations
     */
    ALL,
    
    /**
     * Physical station IDs starting with a value
     */
    BY_STATIONIDSTARTINGWITH,
    
    /**
     * Physical station IDs ending with a value
     */
    BY_STATIONIDENDINGWITH,
    
    /**
     * Selects by a single PARENT_ID
     */
    BY_PARENTID,
    
    /**
     * Selects PR and hierarchy PARENTs of one PR/SUBPR. Ignores CHILD.
     */
    BY_ALLPARENTS,
    
    /**
     * Archived station
     */
    BY_ARCHIVED,
    
    /**
     * Selects sites that has an update date in a range
     */
    BY_UPDATED,
    
    /**
     * All stations with a given logger ID
     */
    BY_LOGGERID,
    
    /**
     * Get stations referenced by multiple loggers in a list
     */
    BY_LOGGERIDLIST,
    
    /**
     * Select SITES having cameras
     */
    BY_WITHCAMERAS,
    
    /**
     * Select SITES having TMG ids
     */
    BY_WITHTMGID,
    
    /**
     * Select sites from a list of site ids
     */
    BY_SITEIDLIST,

    /**
     * Select sites when their physical order equals the given order
     */
    BY_STATIONIDLIST,
    
    /**
     * Select a name
     */
    BY_ROADNAME,
    
    /**
     * Select a name containing
     */
    BY_ROADNAMECONTAINS,
    
    /**
     * Select the exit number
     */
    BY_EXITNUMBER,

    /**
     * Selects any station having lane purpose data
     */
    BY_HASLANEPURPOSE,
    
    /**
     * Selects any station having a link to a JPC/PR table using a LOC_SEGMENTID
     */
    BY_HASLOC_SEGMENTID,
    
    /**
     * Select a route
     */
    BY_ROUTE,
    
    /**
     * Select a route starting with
     */
    BY_ROUTESTARTINGWITH,
    
    /**
     * Select a route ending with
     */
    BY_ROUTEENDINGWITH,
  
    /**
     * Select a description
     */
    BY_DESCRIPTION,
    
    /**
     * Select a description starting with
     */
    BY_DESCRIPTIONSTARTINGWITH,
    
    /**
     * Select a description ending with
     */
    BY_DESCRIPTIONENDINGWITH,
    
    /**
     * Select a description containing another string
     */
    BY_DESCRIPTIONCONTAINS,
    
    /**
     * Select a city
     */
    BY_CITY,
    
    /**
     * Sites in a group
     */
    BY_STATIONGROUP,
    
    /**
     * Sites belonging to both groups, using a string array for intersection parameters
     */
    BY_STATIONGROUPS_INTERSECTION,
    
    /**
     * Sites belonging to either of two groups, using a string array of union parameters
     */
    BY_STATIONGROUPS_UNION,

    /**
     * Select sites having a DEVICE_TYPE_ID field in a certain group
     */
    BY_DEVTYPEID,
    
    /**
     * Select sites having one or more device types matching a string array
     */
    BY_DATATYPE,
    
    /**
     * A legacy reference to the JPC IDs in the address table - numeric, matches a string int
     */
    BY_LRSID,
    
    /**
     * A legacy reference to the JPC IDs in the address table - string rep.
     */
    BY_LRSIDSTARTINGWITH,
    
    /**
     * Get sites having an LRS ON
     */
    BY_LRSON,
    
    /**
     * Get sites having an LRS OFF
     */
    BY_LRSOFF,
    
    /**
     * Selects based on proximity to a location, within a certain tolerance.
     * Uses the fields of the MoonParameter class to exclude certain sites
     */
    BY_CENTROID,
    
    /**
     * Retrieves stations having a box within an enclosing geometry
     */
    BY_POLYGON,
    
    /**
     * Select virtual stations by id
     */
    BY_VIRTUALLOCID,

    /**
     * Select all virtual moos, using the station id parameter to match a substring
     */
    BY_VIRTUALSTATIONS,
    
    /**
     * Select sites contained by a group in the virtual stations group table.
     */
    BY_VIRTUALSTATION_GROUP,
    
    /**
     * Select sites for an RPT page
     */
    BY_PUBLICATIONJOBKEY,
    
    /**
     * Select stations that are active (or not) in a year
     */
    BY_YEAR,
    
    /**
     * Select stations having a minimum number of active locations. Does not return archived sites.
     */
    BY_NUMLOCATIONS,
    
    /**
     * Select stations having a minimum number of active To-Directions for locations referenced by it
     */
    BY_NUMTODIRECTIONS,

    /**
     * Select sites with intersecting points
     */
    BY_INTERSECTION,

    /**
     * Select stations unique by lane attributes, by site, by date, and by logger type and version
     */
    BY_CLASSDATA,
}
