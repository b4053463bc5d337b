package solvedex.opengeodb;

import solvedex.traffic.formats.LatLongCoordinate;
import solvedex.traffic.network.GCAbstractPoint;
import solvedex.traffic.network.GCNetworkPoint;
import solvedex.traffic.network.GCNetworkPointList;

import java.util.Collection;
import java.util.List;
import java.util.function.LongPredicate;

public interface PsPoints extends PsOpenGeoObject<GCNetworkPoint> {

    /**
     * Return solvedex id (time) id
     * 
     * @param networkID
     * @param chainID
     * @param importTime
     * @param point
     * @throws Exception
     */
    long addPoint(OpenGeoNetworkID networkID, String chainID, long importTime, GCAbstractPoint point) throws Exception;

    /**
     * @param networkID
     * @param points
     * @param importTime
     * @param chainID
     * @param makeChanges
     * @throws Exception
     */
    void syncPoints(OpenGeoNetworkID networkID, List<? extends GCAbstractPoint> points, long importTime,
            final String chainID,
            final LongPredicate makeChanges) throws Exception;

    /**
     * 
     * @param networkID
     * @throws Exception
     */
    GCNetworkPointList getPoints(OpenGeoNetworkID networkID) throws Exception;

    /**
     * 
     * @param networkID
     * @param pointIDsInOneChainID
     * @throws Exception
     */
    List<GCNetworkPoint> getPoints(OpenGeoNetworkID networkID, Collection<Long> pointIDsInOneChainID) throws Exception;

    /**
     * 
     * @param networkID
     * @param stationOpenGeoDbId
     * @param location
     * @throws Exception
     */
    boolean updatePointGeometry(OpenGeoNetworkID networkID, long stationOpenGeoDbId, LatLongCoordinate location)
            throws Exception;

    /**
     * Get all points near to a (lat, long) coordinate
     * 
     * @param networkID
     * @param center
     * @param radiusDegrees
     * @throws Exception
     */
    GCNetworkPointList getPointsNearTo(OpenGeoNetworkID networkID, LatLongCoordinate center, double radiusDegrees)
            throws Exception;

    /**
     * Get all points within a network region (city, country, etc)
     * 
     * @param networkID
     * @param regionName
     * @throws Exception
     */
    GCNetworkPointList getPointsInRegion(OpenGeoNetworkID networkID, String regionName) throws Exception;

}
