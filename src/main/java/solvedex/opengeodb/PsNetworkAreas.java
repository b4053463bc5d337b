package solvedex.opengeodb;

import solvedex.traffic.formats.CoordinateObject;
import solvedex.traffic.formats.LatLongCoordinate;
import solvedex.traffic.network.GCNetworkArea;
import solvedex.traffic.network.GCNetworkAreaList;

public interface PsNetworkAreas extends PsOpenGeoObject<GCNetworkArea> {
    /**
     * Get all for network
     * 
     * @throws Exception
     */
    GCNetworkAreaList getAll(OpenGeoNetworkID networkID, boolean skipNull) throws Exception;

    /**
     * @param importTime solvedex id (time) id
     * @param skipNull
     * @throws Exception
     */
    GCNetworkAreaList getNetworkAreasWithin(OpenGeoNetworkID networkID, long importTime, boolean skipNull)
            throws Exception;

    /**
     * points describe the polygon to search within.
     */
    GCNetworkAreaList getNetworkAreasWithin(OpenGeoNetworkID networkID, Iterable<LatLongCoordinate> points,
            boolean skipNull) throws Exception;

    /**
     * Get a NetworkArea by source id
     * 
     * @return null if not exists
     */
    GCNetworkArea getNetworkArea(OpenGeoNetworkID networkID, String sourceID, boolean skipNull) throws Exception;

    /**
     * Unlike getNetworkArea, this returns every area sharing the source id.
     */
    GCNetworkAreaList getNetworkAreas(OpenGeoNetworkID networkID, String sourceID, boolean skipNull) throws Exception;

    /**
     * @param area as template for LGA, CensusDistrict, Suburb, Region and other similar simple
     *        structures
     */
    long addNetworkArea(OpenGeoNetworkID networkID, String sourceID, long timestamp, GCNetworkArea area)
            throws Exception;

    GCNetworkAreaList getNetworkAreas(OpenGeoNetworkID networkID, long timestamp, boolean skipNull) throws Exception;

    /**
     * Returns the area that contains the given point.
     */
    GCNetworkArea getNetworkArea(OpenGeoNetworkID networkID, CoordinateObject sumInPoint) throws Exception;
}
