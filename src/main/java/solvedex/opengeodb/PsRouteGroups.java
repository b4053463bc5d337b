/*
 * Declares the operations on route groups, each held as a GCNetworkRouteList, and binds
 * PsOpenGeoObject to that type. Every method takes an OpenGeoNetworkID first and is declared to
 * throw Exception, so callers must handle any failure.
 */
package solvedex.opengeodb;

import solvedex.traffic.network.GCNetworkRouteList;

import java.util.List;

public interface PsRouteGroups extends PsOpenGeoObject<GCNetworkRouteList> {
	GCNetworkRouteList getRouteGroup(OpenGeoNetworkID networkID, long routeGroupID, boolean includeElements) throws Exception;
	GCNetworkRouteList getRouteGroupFromName(OpenGeoNetworkID networkID, String name, boolean includeElements) throws Exception;
	List<GCNetworkRouteList> getAll(OpenGeoNetworkID networkID) throws Exception;
	/**
	 * Identifies the group by both name and ID, along with the route, the position and the removal
	 * value.
	 */
	int insertRouteGroupElement(OpenGeoNetworkID networkID, String routeGroupName, long routeGroupID, long routeID, int position, long elementIsRemoved) throws Exception;
	long addRouteGroup(OpenGeoNetworkID networkID, String name, long ownerID, GCNetworkRouteList routesOfGroup) throws Exception;
	int removeRouteGroupElement(OpenGeoNetworkID networkID, long routeGroupID, long routeIDToRemove) throws Exception;
	List<GCNetworkRouteList> getRouteGroupsForRoute(OpenGeoNetworkID networkID, long routeID, boolean includeRoutes) throws Exception;
	int recomputeGeometries(OpenGeoNetworkID networkID, long routeGroupIDToRecompute) throws Exception;
}
