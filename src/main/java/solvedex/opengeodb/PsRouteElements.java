package solvedex.opengeodb;

import solvedex.traffic.network.GCNetworkSegment;

import java.util.Collection;
import java.util.List;

/**
 * Interface to store segments in order in a route.
 */
public interface PsRouteElements {

    /**
     * Return list of all segments in a route
     * 
     * @param networkID
     * @param openGeoRouteID
     * @throws Exception
     */
    List<GCNetworkSegment> getSegments(OpenGeoNetworkID networkID, long openGeoRouteID) throws Exception;

    /**
     * Remove all segments in a route
     * 
     * @param networkID
     * @param openGeoRouteID
     * @throws Exception
     */
    int removeSegments(OpenGeoNetworkID networkID, long openGeoRouteID) throws Exception;

    /**
     * Remove list of segments
     * 
     * @param networkID
     * @param openGeoRouteID
     * @param openGeoSegmentIDs
     * @throws Exception
     */
    int removeSegments(OpenGeoNetworkID networkID, long openGeoRouteID, Collection<Long> openGeoSegmentIDs)
            throws Exception;

    /**
     * Remove a single item
     * 
     * @param networkID
     * @param openGeoRouteID
     * @param sequence
     * @throws Exception
     */
    int removeSegment(OpenGeoNetworkID networkID, long openGeoRouteID, long sequence) throws Exception;

    /**
     * Insert segment into route
     * 
     * @param networkID
     * @param openGeoRouteID
     * @param sequence sequence to place new segment
     * @param openGeoSegmentID
     */
    int insertSegment(OpenGeoNetworkID networkID, long openGeoRouteID, long sequence, int openGeoSegmentID)
            throws Exception;

    /**
     * Add segments to route
     * 
     * @param networkID
     * @param openGeoRouteID
     * @param segments
     * @throws Exception
     */
    int addSegments(OpenGeoNetworkID networkID, long openGeoRouteID, Iterable<GCNetworkSegment> segments)
            throws Exception;

    /**
     * Set all segments in route
     * 
     * @param networkID
     * @param openGeoRouteID
     * @param segments
     * @throws Exception
     */
    int setSegments(OpenGeoNetworkID networkID, long openGeoRouteID, Iterable<GCNetworkSegment> segments)
            throws Exception;

    /**
     * Here the new segment id is a long, while setSequence and insertSegment take an int.
     */
    int swapSequence(OpenGeoNetworkID networkID, long openGeoRouteID, long sequence, long newOpenGeoSegmentID)
            throws Exception;

    int setSequence(OpenGeoNetworkID networkID, long openGeoRouteID, long sequence, int newOpenGeoSegmentID)
            throws Exception;

    /**
     * Reverses the order of the route's segments.
     */
    int reverseSequence(OpenGeoNetworkID networkID, long openGeoRouteID) throws Exception;

}
