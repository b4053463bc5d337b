package com.wellalin.traffic.ps;

import bias.security.User;

import com.wellalin.traffic.common.Road;
import com.wellalin.traffic.common.RoadLink;
import com.wellalin.traffic.common.RoadNode;
import com.wellalin.traffic.common.RoadRoute;
import com.wellalin.traffic.common.RouteList;
import com.wellalin.traffic.common.StationList;
import com.wellalin.traffic.filters.VehicleFilter;

import java.util.List;

public interface PsRoadReferencing extends PsInitializable {
	public RoadRoute getRoute(int routeId, boolean geo) throws Exception;
	public List<RoadRoute> getRoutes(String regionFilter, boolean geo) throws Exception;
	public void deleteRoute(User user, int routeid) throws Exception;

	/**
	 * Get all the regions, to try to match a route to.
	 * 
	 * @throws Exception
	 */
	public List<String> getRegions() throws Exception;

	public List<Road> getRoads() throws Exception;

	/**
	 * Get a collection of the roads that start with this region identifier.  Route
	 * identifiers contain the region code at the start, so just check for startsWith() to get a list.
	 * <p>
	 * Some types of users are not allowed to access all roads; a check must be made against their
	 * userdata permissions tokens to ensure there is permission to access that region.  If they
	 * don't have permission, no roads will be returned.
	 *  
	 * @param regionFilter may be null for 'all regions'
	 * @return List of roads
	 * @throws Exception
	 */
	public List<Road> getRoads(final String regionFilter) throws Exception;

	/**
	 * Get the link, given its LRS ID Hash (as generated in RoadLink)
	 * @param LRS_ID_HASH
	 * @return RoadLink object, or null if none was found
	 * @throws Exception
	 */
    public RoadLink getLinkFromLRSId(String LRS_ID_HASH) throws Exception;

	/**
	 * The alreadyLocked flag tells the implementation whether the caller already holds the lock it
	 * needs.
	 */
	public int getLinks(double minx, double miny, double maxx, double maxy, boolean vectors, VehicleFilter vf, boolean alreadyLocked) throws Exception;
	
	/**
	 * Returns all links that 'touch' some fixed position and radius
	 * @return the pipeline-number in the VehicleFilter
	 * @throws Exception
	 */
	public int getLinks(double cx, double cy, double rho, boolean nodes, VehicleFilter vf, boolean alreadyLocked) throws Exception;

	/**
	 * Fetch all links of a layer, including nodes
	 * 
	 * @param layerId
	 * @return list of links that belong to layer 'layerId'
	 * @throws Exception
	 */
	public List<RoadLink> getLinks(int layerId) throws Exception;
	
	/**
	 * Adds a link to the table, and sets its ID correctly in the process
	 * @param link
	 * @return the ID of the link that was added
	 * @throws Exception
	 */
	public int addLink(User user, RoadLink link) throws Exception;

	/**
	 * Store a road network layer, which most of the time comes as a Diff, and 
	 * may cause existing links to break.
	 * 
	 * @param user
	 * @param diff
	 * @return the layer ID of the new layer
	 * @throws Exception
	 */
	public int addLayer(User user, Object diff) throws Exception;
	
	/**
	 * Returns an int, which is likely the new node's id, by analogy with addLink.
	 */
	public int addNode(User user, RoadNode node) throws Exception;
	
	/**
	 * Try to insert a node at the nearest point, using a tolerance
	 * 
	 * @param user
	 * @param sql_tolerance
	 * @param x
	 * @param y
	 * @return an identifying number for the action
	 * @throws Exception
	 */
	public int insertNodeRec(User user, int sql_tolerance, double x, double y) throws Exception;

	public void deleteLayer(User user, int layer_id) throws Exception;
	/**
	 * The returned filter is tied to the given node id and user.
	 */
	public VehicleFilter getNodeConsumer(User user, int node_id) throws Exception;
	/**
	 * As with getNodeConsumer, but for a single link.
	 */
	public VehicleFilter getLinkConsumer(User user, final int link_id) throws Exception;
	
	/**
	 * Takes a whole array of ids so that many nodes can be fetched in one call.
	 */
	public RoadNode[] getNodes(int[] node_ids) throws Exception;
	
	/**
	 * A nested interface for the station and route lookups that are keyed by road or route id
	 * strings.
	 */
	public interface PsStationRoadReferencing {
		public StationList getStationsOnRoute(String road_id) throws Exception;
		public List<RoadLink> getLinksOnRoute(String road_id) throws Exception;
		public StationList getStationsOnRoad(String road_id) throws Exception; 
		public Iterable<Road> getRoads() throws Exception; 
		public RouteList getRoutesWithStations() throws Exception;
		public RouteList getRoutesRegistered() throws Exception;
		
		public Road getRoute(String in) throws Exception;
		public void registerRoute(Road road) throws Exception;
		public List<RoadLink> getAllSections() throws Exception;
		public RouteList getRoutesInStationGroup(String station_group) throws Exception;
		public RouteList getRoutesInCity(String city) throws Exception;
		public RouteList getRoadsInStationGroup(String station_group) throws Exception;
		
		/**
		 * The int returned by the rename methods is a count of the records changed.
		 */
		public int changeRoadNames(User user, String old_name, String new_name) throws Exception;
		public int changeRouteNames(User user, String old_name, String new_name) throws Exception;
		public int changeLRSSectionId(User user, String old_id, String new_id) throws Exception;
		
		/**
		 * Takes only a road id and returns an int count.
		 */
		public int swapRouteForRoad(User user, String road_id) throws Exception;

		/**
		 * The flags choose whether stations and links are sent to the consumer; the int return
		 * matches the getLinks pipeline number.
		 */
		public int getAllStationsOnLRS(VehicleFilter consumer, boolean stations, boolean links) throws Exception;
	}
}
