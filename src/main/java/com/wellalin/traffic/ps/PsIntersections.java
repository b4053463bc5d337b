/*
 * Declares intersection persistence: listing stations for an owner with optional monitoring data,
 * finding the centroid of all intersections, storing an Intersection's roadways, roadway geometry
 * and walkways for a User, and loading one intersection by code with the chosen parts.
 */
package com.wellalin.traffic.ps;

import bias.security.User;

import com.wellalin.traffic.common.StationList;

import solvedex.traffic.formats.Intersection;
import solvedex.traffic.formats.LatLongCoordinate;

public interface PsIntersections {
	
    public StationList getStations(boolean includeMonitoringData, int ownerOpId)throws Exception;
	
    public LatLongCoordinate getCentroidOfIntersections()throws Exception;
	
    public int storeRoadways(User user, Intersection roi)throws Exception;
	
    public boolean storeRoadwaysGeometry(User user, Intersection roi)throws Exception;
	
    public int storeWalkways(User user, Intersection roi)throws Exception;
	
    public Intersection get(String code, boolean roadways, boolean walkways, boolean geometry)throws Exception;
	
}
