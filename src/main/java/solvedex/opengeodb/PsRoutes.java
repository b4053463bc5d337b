/*
 * Declares the operations on routes and binds PsOpenGeoObject to GCNetworkRoute. Lookups return a
 * single route, a GCNetworkRoutePair or a GCNetworkRouteList, and several take an includeSegments
 * flag. Every method is scoped by an OpenGeoNetworkID and declared to throw Exception.
 */
package solvedex.opengeodb;

import solvedex.traffic.formats.ChannelDirEnum;
import solvedex.traffic.network.GCNetworkPoint;
import solvedex.traffic.network.GCNetworkRoute;
import solvedex.traffic.network.GCNetworkRouteList;
import solvedex.traffic.network.GCNetworkRoutePair;
import solvedex.traffic.network.GCNetworkSegment;

import java.util.List;

public interface PsRoutes extends PsOpenGeoObject<GCNetworkRoute> {
	/**
	 * Exposes a companion PsRouteElements object from this interface.
	 */
	PsRouteElements		getPsRouteSegments();
	GCNetworkRoute 		getRoute(OpenGeoNetworkID networkID, long routeID, boolean includeSegments) throws Exception; 
	/**
	 * Lookup by name returns a GCNetworkRoutePair, whereas lookup by ID returns one
	 * GCNetworkRoute.
	 */
	GCNetworkRoutePair 	getRouteFromName(OpenGeoNetworkID networkID, String routeName, boolean includeSegments) throws Exception;
	GCNetworkRouteList 	getRouteFromNameStarting(OpenGeoNetworkID networkID, String routeName) throws Exception;
	GCNetworkRouteList getRoutesFromSegment(OpenGeoNetworkID networkID, long segmentID, boolean includeSegments) throws Exception;
	GCNetworkRouteList getAllRoutes(OpenGeoNetworkID networkID, boolean includeSegments) throws Exception;
	GCNetworkRouteList getRoutesInRegion(OpenGeoNetworkID networkID, String region, boolean includeSegments) throws Exception;
	List<GCNetworkPoint> getPointsInRoute(OpenGeoNetworkID networkID, long routeID) throws Exception;
	/**
	 * Takes a forward and a reverse name with one ChannelDirEnum and returns an array of long
	 * values, unlike addRoute, which returns one long.
	 */
	long[] addRoutePair(OpenGeoNetworkID networkID, String routeName, long ownerID, String revRouteName, ChannelDirEnum channelDirection) throws Exception;
	long addRoute(OpenGeoNetworkID networkID, String routeName, long ownerID, GCNetworkRoute newRoute) throws Exception;
	int updateRoute(OpenGeoNetworkID networkID, GCNetworkRoute updatedRoute) throws Exception;
	int recomputeGeometry(OpenGeoNetworkID networkID, long routeIDToRecalculate, Iterable<GCNetworkSegment> geometryToUse) throws Exception;
}
