package solvedex.opengeodb;

import solvedex.traffic.formats.CoordinateObject;
import solvedex.traffic.network.GCNetworkStation;
import solvedex.traffic.network.GCNetworkStationList;

/**
 * Stores intersection information in openGeoDB.
 */
public interface PsIntersections {

    /**
     * Returns every intersection in the network, with no filter.
     */
    GCNetworkStationList getAllIntersections(OpenGeoNetworkID networkID) throws Exception;

    /**
     * Return all intersections matching a sourceID
     */
    GCNetworkStationList getAllIntersections(OpenGeoNetworkID networkID, String sourceID) throws Exception;

    /**
     * 
     * @param center
     * @param radiusDegrees
     */
    GCNetworkStationList getAllIntersections(OpenGeoNetworkID networkID, CoordinateObject center, double radiusDegrees)
            throws Exception;

    /**
     * Get an intersection by id or by source id
     * 
     * @return null if not found
     */
    GCNetworkStation getIntersection(OpenGeoNetworkID networkID, long id, boolean useSourceID) throws Exception;

    /**
     * @return id created
     */
    long addIntersection(OpenGeoNetworkID networkID, long timestamp, GCNetworkStation station) throws Exception;

}
