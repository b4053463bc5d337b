/*
 * Hands out the storage interface for each kind of open-geo object, plus network operations and
 * query creation, so callers reach every store through one factory.
 */
package solvedex.opengeodb;

import solvedex.opengeodb.queries.NetworkQuery;

public interface PsOpenGeoFactory {

    PsRouteGroups getPsRouteGroups();

    PsStations getPsStations();

    PsSegments getPsSegments();

    PsPoints getPsPoints();

    PsIntersections getPsIntersections();

    PsRoutes getPsRoutes();

    /**
     * Regions and urban areas share the PsNetworkAreas interface.
     */
    PsNetworkAreas getPsRegions();

    PsPropertyAddresses getPsPropertyAddresses();

    /**
     * A list of all urban areas in network
     */
    PsNetworkAreas getPsUrbanAreas();

    PsStatistics getPsStatistics();

    PsSegmentsWithStatistics getPsSegmentsWithStatistics();

    PsOpenNetworkOperations getNetworkOperations();

    NetworkQuery<?> createNetworkQuery(String types, String queryName, OpenGeoNetworkID networkID) throws Exception;

}
