/*
 * Reads and writes a road network held in SQL tables (roads, nodes, road links, routes with their
 * ordered link entries, and layers) through connections from the PsBase parent, and hands out a
 * station referencing object built in the constructor. init must run first: it stores the service,
 * initialises the station referencing and fills the SQL array that every query indexes. Each
 * public method takes a home connection, runs one or more prepared statements, maps rows through
 * the overloaded convert methods and releases everything in a finally block. For bulk loading, the
 * two inner consumers keep one connection and statement open, draw ids in blocks from the
 * gen_loc_id counter and share two id maps, so nodes must be consumed before the links that
 * reference them.
 */
package com.wellalin.traffic.ps;

import bias.security.User;

import com.wellalin.traffic.ThrowWimnetException;
import com.wellalin.traffic.WimnetServiceImpl;
import com.wellalin.traffic.common.Road;
import com.wellalin.traffic.common.RoadLink;
import com.wellalin.traffic.common.RoadNode;
import com.wellalin.traffic.common.RoadRoute;
import com.wellalin.traffic.common.SiteGroupList;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.filters.VehicleFilter;
import com.ixnovia.apputils.LatLngPoint;
import com.ixnovia.apputils.jdbc.PooledConnection;
import com.ixnovia.math.Geodesy;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Standard PsRoadReferencing
 * 
 */
public class StandardPsRoadReferencing extends PsBase
	implements PsRoadReferencing {


    /**
     * Slots are filled only in init, so every query method here depends on init having run;
     * indexes never assigned there stay null.
     */
    protected String[] SQL = new String[40];

    /**
     * Created in the constructor with this instance and the site, initialised in init with the
     * same service, and returned unchanged by getStationReferencing.
     */
    private StationRoadReferencingImpl stationRef;
    
	/**
	 * Construct a StandardPsRoadReferencing
	 */
	public StandardPsRoadReferencing(PsSite psStation) throws Exception {
        this.stationRef = new StationRoadReferencingImpl(this, psStation);
	}

        
	/**
	 * Initialise
	 */
	public void init(WimnetServiceImpl wimnetService) throws Exception {
		// The service is stored before the station referencing is initialised with it.
		this.service = wimnetService;
        
        this.stationRef.init(service);


		// Each SELECT lists its columns in the order the matching convert overload reads them by
		// position, so a column added or moved here must be mirrored there.
		SQL[0]	= "SELECT road_id, road_name FROM roads ORDER BY road_id";

		SQL[3]	= "SELECT link_id, node_id1, node_id2, node_id3, node_id4, length1, length2, speed1, speed2, link_desc1, link_desc2, road_id FROM roadlinks WHERE link_id = ?";
        // DISTINCT collapses the duplicate rows the OR join gives when both end nodes of a link
        // lie inside the box; only node_id1 and node_id2 are tested, so a link is found through
        // its direction-1 nodes.
        SQL[4]  = "SELECT DISTINCT rl.link_id, rl.node_id1, rl.node_id2, rl.node_id3, rl.node_id4, rl.length1, rl.length2, rl.speed1, rl.speed2, rl.link_desc1, rl.link_desc2, rl.road_id FROM roadlinks rl, nodes n WHERE ((rl.node_id1 = n.node_id) OR (rl.node_id2 = n.node_id)) AND (n.gps_lat > ? AND n.gps_lat < ? AND n.gps_lon > ? AND n.gps_lon < ?)";
        
        // The twelve placeholders are bound in this column order by insertRoadLinkRec and the
        // private addLink; the id comes from the caller, not the database.
        SQL[5]  = "INSERT INTO roadlinks (link_id, node_id1, node_id2, node_id3, node_id4, length1, length2, speed1, speed2, link_desc1, link_desc2, road_id) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        SQL[6]  = "INSERT INTO routes (route_id, route_type, route_name, route_desc, route_owner) VALUES (?, ?, ?, ?, ?)";
        SQL[7]  = "INSERT INTO routesroadlinks (routeroadlinks_id, route_id, link_id, link_dir) VALUES (?, ?, ?, ?)";
		SQL[8]	= "INSERT INTO nodes (node_id, node_code, gps_lat, gps_lon) VALUES (?, ?, ?, ?)";
        
        SQL[9]  = "DELETE FROM routes WHERE route_id = ?";
        // Ordering by routeroadlinks_id returns the links in the order of the route's entries;
        // link_dir is not selected.
        SQL[10] = "SELECT rl.link_id, rl.node_id1, rl.node_id2, rl.node_id3, rl.node_id4, rl.length1, rl.length2, rl.speed1, rl.speed2, rl.link_desc1, rl.link_desc2, rl.road_id FROM roadlinks rl, routesroadlinks rrl WHERE ((rl.link_id = rrl.link_id) AND (rrl.route_id = ?)) ORDER BY rrl.routeroadlinks_id";
        SQL[11] = "SELECT route_id, route_type, route_name, route_desc, route_owner FROM routes WHERE route_id = ?";
        
        // The CONTAINING operator does the substring match, so the search text is bound without
        // wildcards.
        SQL[12] = "SELECT road_id, road_name FROM roads WHERE road_name CONTAINING ? ORDER BY road_id";
        SQL[13] = "SELECT route_id, route_type, route_name, route_desc, route_owner FROM routes WHERE route_desc CONTAINING ? ORDER BY route_id";
        SQL[14] = "DELETE FROM routesroadlinks WHERE route_id = ?";
        
		SQL[15] = "SELECT node_id, node_code, gps_lat, gps_lon FROM nodes WHERE node_id = ?";
        
        // Entries are found through the routes of the layer, so this must run while those routes
        // still exist, before SQL[21].
        SQL[20] = "DELETE FROM routesroadlinks WHERE route_id IN (SELECT route_id FROM routes WHERE layer_id = ?)";
        SQL[21] = "DELETE FROM routes WHERE layer_id = ?";
        SQL[22] = "DELETE FROM roadlinks WHERE layer_id = ?";
        SQL[23] = "DELETE FROM nodes WHERE layer_id = ?";
        SQL[24] = "DELETE FROM layers WHERE layer_id = ?";
        SQL[25] = "INSERT INTO layers (layer_id, layer_type, layer_desc, layer_owner, layer_created) VALUES (?, ?, ?, ?, ?)";
	}

    /**
     * Returns null when no route has this id; otherwise the route row is converted and its links
     * are loaded by getLinks(int), which takes a further home connection while this one is still
     * held, and appended in route order.
     */
    public RoadRoute getRoute(int routeId, boolean getLinks ) throws Exception {
		PooledConnection conn = super.getHomeConnection(null);
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement(SQL[11]); // "SELECT route_id, route_type, route_name, route_desc, route_owner FROM routes WHERE route_id = ?";
			
			ps.setInt(1, routeId);
			
			rs = ps.executeQuery();
			
			RoadRoute result;
			
			if (rs.next()) {
				result = new RoadRoute();
				convert(rs, result);	

				//
				// get the links 
				//
				List<RoadLink> links = this.getLinks(routeId);
				
				for (int i = 0; i < links.size(); i++) {
					RoadLink roadLink = links.get(i);
					
					result.addLink(roadLink);
				}
				
			} else {
				result = null;
			}

			
    		return result;
		} finally {
			release(conn, ps, rs);
		}
	}
    
    
    /**
     * Matches on route_desc, ordered by route_id, and returns an empty list when nothing matches;
     * with getLinks each route is filled by a separate getLinks(int) query per row while the route
     * cursor is still open.
     */
    public List<RoadRoute> getRoutes (String containingText, boolean getLinks) throws Exception {
		List<RoadRoute> result = new ArrayList<RoadRoute>();
		
		PooledConnection conn = super.getHomeConnection(null);
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement(SQL[13]); // "SELECT route_id, route_type, route_name, route_desc, route_owner FROM routes WHERE route_desc CONTAINING ? ORDER BY route_id";
            
            ps.setString(1, CONTAINING(containingText));
			
			rs = ps.executeQuery();
			while (rs.next()) {
				RoadRoute route = new RoadRoute();
				convert(rs, route);
				
                result.add(route);
                
                //
                // get the links 
                //
                if (getLinks) {
                    List<RoadLink> links = this.getLinks(route.getId());

                    for (int i = 0; i < links.size(); i++) {
                        RoadLink roadLink = links.get(i);

                        route.addLink(roadLink);
                    }                    
                }
			}
		} finally {
			release(conn, ps, rs);
		}
		
		return result;
	}

    /**
     * Removes the route's link entries first through deleteRouteRoadLinks, then the route row;
     * each delete takes and releases its own connection.
     */
    public void deleteRoute(User user, int routeId) throws Exception {
		
        deleteRouteRoadLinks(user, routeId);
		
        PooledConnection conn = super.getHomeConnection(user);
		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement(SQL[9]); // "DELETE FROM routes WHERE route_id = ?";
			
			ps.setInt(1, routeId);
			
			ps.executeUpdate();
		} finally {
			release(conn, ps, null);
		}
	}
    
    private void deleteRouteRoadLinks(User user, int routeId) throws Exception {
		PooledConnection conn = super.getHomeConnection(user);
		PreparedStatement ps = null;
		
		try {
			ps = conn.prepareStatement(SQL[14]); // "DELETE FROM routesroadlinks WHERE route_id = ?";
			
			ps.setInt(1, routeId);
			
			ps.executeUpdate();
		} finally {
			release(conn, ps, null);
		}
	}
    
    /**
     * Returns an empty list for an unknown route or a route with no entries; only node ids, not
     * coordinates, are filled into each link's nodes.
     */
    public List<RoadLink> getLinks (int routeId) throws Exception {
    	PooledConnection conn = super.getHomeConnection(null);
    	PreparedStatement ps = null;
    	ResultSet rs = null;
    	
    	List<RoadLink> result = new ArrayList<RoadLink>();
    	
    	try {
			ps = conn.prepareStatement(SQL[10]); // "SELECT rl.link_id, rl.node_id1, rl.node_id2, rl.node_id3, rl.node_id4, rl.length1, rl.length2, rl.speed1, rl.speed2, rl.link_desc1, rl.link_desc2, rl.road_id FROM roadlinks rl, routesroadlinks rrl WHERE ((rl.link_id = rrl.link_id) AND (rrl.route_id = ?)) ORDER BY rrl.routeroadlinks_id";
			
			ps.setInt(1, routeId);
			
    		rs = ps.executeQuery();
    		
			while (rs.next()) {
				RoadLink link = new RoadLink();
				
				convert(rs, link);
				
				result.add(link);
			}
		} finally {
			release(conn, ps, rs);
		}
		
		return result;
	}
    
    
    /**
     * Get a RoadLink from a LRSId 
     * @param LRSId
     * @return 
     */
    public RoadLink getLinkFromLRSId (String LRSId) throws Exception {
    	ThrowWimnetException.methodNotImplemented(this, "getLinkFromLRSId");
    	return null;
	}

    public List<String> getRegions()
    	throws Exception {
    	// Regions come from the region site groups of the site-group component, not from the road
    	// tables; each entry is one group's description, in list order.
    	return _getRegionsFromStationGroups();
    }
    
    private List<String> _getRegionsFromStationGroups()
    	throws Exception {
    	List<String> result = new ArrayList<String>();
    	
    	SiteGroupList sgl = super.getPs().getPsSitegroup().getRegionSiteGroups(null /* get ALL regions */);
    	
    	for (int i = 0; i < sgl.size(); i++) {
    		result.add(sgl.getGroup(i).getDescription());
    	}
    	
    	return result;
	}
    
    /**
     * Road names end up as each Road's description through convert.
     */
    public List<Road> getRoads ()
    	throws Exception {
    	List<Road> result = new ArrayList<Road>();

		PooledConnection conn = super.getHomeConnection(null);
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement(SQL[0]); //"SELECT road_id, road_name FROM roads ORDER BY road_id";
			rs = ps.executeQuery();
			while (rs.next()) {
				Road road = new Road();
				convert(rs, road);
				
				result.add(road);				
			}
		} finally {
			release(conn, ps, rs);
		}
		
		return result;
	}
    
    public List<Road> getRoads (String containingText) throws Exception {
    	List<Road> result = new ArrayList<Road>();

		PooledConnection conn = super.getHomeConnection(null);
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement(SQL[12]); // "SELECT road_id, road_name FROM roads WHERE road_name CONTAINING ? ORDER BY road_id";
            
            ps.setString(1, CONTAINING(containingText));
			rs = ps.executeQuery();
			while (rs.next()) {
				Road road = new Road();
				convert(rs, road);
				
				result.add(road);				
			}
		} finally {
			release(conn, ps, rs);
		}
		
		return result;
	}
    
    /**
     * Selects links with at least one direction-1 node strictly inside the box and returns how
     * many rows were read, which counts every link even when onlySegments keeps some from the
     * filter. For example, 10 rows of which 4 are segments return 10 but pass only 4 links to
     * filter.consumeOther.
     */
    public int getLinks (double fromLat, double fromLon, double toLat, double toLong, boolean addNodes, VehicleFilter filter, boolean onlySegments)
    	throws Exception {
    	int result = 0;
    	
    	PooledConnection conn = super.getHomeConnection(null);
    	PreparedStatement ps = null;
    	ResultSet rs = null;
    	try {
			ps = conn.prepareStatement(SQL[4]);	// "SELECT DISTINCT rl.link_id, rl.node_id1, rl.node_id2, rl.node_id3, rl.node_id4, rl.length1, rl.length2, rl.speed1, rl.speed2, rl.link_desc1, rl.link_desc2, rl.road_id FROM roadlinks rl, nodes n WHERE ((rl.node_id1 = n.node_id) OR (rl.node_id2 = n.node_id)) AND (n.gps_lat > ? AND n.gps_lat < ? AND n.gps_lon > ? AND n.gps_lon < ?)";
			// the "to" corner is the southern one, so toLat is the lower latitude bound
			ps.setDouble(1, toLat);
			// fromLat is the upper latitude bound, and fromLon and toLong the lower and upper
			// longitude bounds, matching the corner order the radius overload passes.
			ps.setDouble(2, fromLat);
			ps.setDouble(3, fromLon);
			ps.setDouble(4, toLong);
			rs = ps.executeQuery();
			while (rs.next()) {
				result++;
				
				RoadLink roadLink = new RoadLink();
				
				convert(rs, roadLink);
				
				// With addNodes the four node ids read from the row are looked up and the loaded
				// nodes replace the id-only ones; a missing node is reported by getNodes.
				if (addNodes) {
					int[] nodeIds = new int [] {
						roadLink.getNode_dir1()[0].getId(),
						roadLink.getNode_dir1()[1].getId(),
						roadLink.getNode_dir2()[0].getId(),
						roadLink.getNode_dir2()[1].getId()
					};
					
					RoadNode[] nodes = getNodes(nodeIds);
					
					// The first flag picks direction 1 or 2 and the second the first or second
					// node, matching the order of nodeIds and of nodes.
					roadLink.setNode(true, true, nodes[0]);
					roadLink.setNode(true, false, nodes[1]);
					roadLink.setNode(false, true, nodes[2]);
					roadLink.setNode(false, false, nodes[3]);
				}
				
                if (onlySegments) {
                    if (roadLink.isSegment()) {
                        filter.consumeOther(roadLink);
                    }
                } else {
                    filter.consumeOther(roadLink);
                }

                
			}

		} finally {
			release(conn, ps, rs);
		}
		
		return result;
	}
    
    /**
     * Builds the query box from two corners distKm from the centre, with 315 and 135 as the
     * direction arguments (north-west and south-east in compass degrees) and the distance in
     * metres. With distKm 2 both corners lie 2000 m along the diagonals, so the box reaches about
     * 1414 m (2000 divided by the square root of two) each way from the centre; its corners, not
     * its sides, are the given distance away.
     */
    public int getLinks (double center_lat, double center_lon, double distKm, boolean addNodes, VehicleFilter filter, boolean onlySegments)
    	throws Exception {
    	
    	LatLngPoint topLeft = Geodesy.LatLongFromLength(center_lat, center_lon, 315.0, distKm * 1000.0);
    	LatLngPoint bottomRight = Geodesy.LatLongFromLength(center_lat, center_lon, 135.0, distKm * 1000.0);
    	
    	// The north-west corner supplies fromLat and fromLon and the south-east corner toLat and
    	// toLong, which fits the bound order in the box overload.
    	return getLinks(topLeft.latitude, topLeft.longitude, bottomRight.latitude, bottomRight.longitude, addNodes, filter, onlySegments);
    }
    
	/**
	 * Generate primary key id value
	 * @return The created id
	 * @throws Exception on error
	 */
	protected final int gen_id_kludge(PooledConnection conn)
		throws Exception {
        
		// Draws a single id from the gen_loc_id counter, so nodes, routes, route entries, links
		// and layers all take their ids from one sequence.
		return generateInt_KLUDGE(conn, "gen_loc_id", 1);
	}
    
    /**
     * Binds the caller's id rather than node.getId(), so the node object keeps its own id; the
     * statement stays open for reuse by the caller.
     */
    private void insertRoadNode( int id, RoadNode node, PreparedStatement ps)
    	throws Exception {

        ps.setInt(1, id);
        ps.setInt(2, node.getNodeCode());
        ps.setDouble(3, node.getLatitude());
        ps.setDouble(4, node.getLongitude());

        ps.executeUpdate();

    }
    
    /**
     * The id is generated on the same connection before the insert and returned; the node is built
     * only to share the binding code in insertRoadNode.
     */
    public int insertNodeRec(User user, int node_code, double gps_lat, double gps_lon) throws Exception	{

		PooledConnection conn = super.getHomeConnection(user);
		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement(SQL[8]); // "INSERT INTO nodes (node_id, node_code, gps_lat, gps_lon) VALUES (?, ?, ?, ?)";

            RoadNode node = new RoadNode(node_code, gps_lat, gps_lon);
            
			int id = gen_id_kludge(conn);

			insertRoadNode(id, node, ps);
            
			return id;

		} finally {
			release(conn, ps, null);
		}
    }

    
    /**
     * Any id already set on the node is ignored; the new row gets a fresh id, which is returned
     * but not written back to the node.
     */
    public int addNode(User user, RoadNode node) throws Exception {
		return insertNodeRec(user, node.getNodeCode(), node.getLatitude(), node.getLongitude());
	}
    
    
	/**
     * Inserts a route record. The layer_id is not stored.
     */
    @Deprecated
    public int insertRouteRec( User user, int layer_id, int route_type, String route_name, String route_desc, String route_owner) 
    	throws Exception {

		PooledConnection conn = super.getHomeConnection(user);
		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement(SQL[6]); // "INSERT INTO routes (route_id, route_type, route_name, route_desc, route_owner) VALUES (?, ?, ?, ?, ?)";
			
			int id = gen_id_kludge(conn);
			
			ps.setInt(1, id);
			ps.setInt(2, route_type);
			ps.setString(3, noNull(route_name));
			ps.setString(4, noNull(route_desc));
			ps.setString(5, noNull(route_owner));
			
			ps.executeUpdate();
			
			return id;
		} finally {
			release(conn, ps, null);
		}
	}
    
    
    
    @Deprecated
    public int insertRouteRoadLinkRec( User user, int route_id, int link_id, boolean link_dir) 
    	throws Exception {
		PooledConnection conn = super.getHomeConnection(user);
		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement(SQL[7]); // "INSERT INTO routesroadlinks (routeroadlinks_id, route_id, link_id, link_dir) VALUES (?, ?, ?, ?)";
			// Each route entry gets its own id from the counter, and getLinks(int) orders a
			// route's links by these ids.
			int id = gen_id_kludge(conn);
			ps.setInt(1, id);
			ps.setInt(2, route_id);
			ps.setInt(3, link_id);
			ps.setInt(4, link_dir ? 1 : 0 );
			
			ps.executeUpdate();
			return id;

		} finally {
			release(conn, ps, null);
		}
	}

	/**
	 * Binds the twelve columns in the order of SQL[5]; descriptions go through noNull, and the
	 * generated link id is returned.
	 */
	private int insertRoadLinkRec(User user, int node_id1, int node_id2, int node_id3, int node_id4, double length1, double length2, double speed1, double speed2, String link_desc1, String link_desc2, int road_id)
        throws Exception {
		
        PooledConnection conn = super.getHomeConnection(user);
		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement(SQL[5]); // "INSERT INTO roadlinks (link_id, node_id1, node_id2, node_id3, node_id4, length1, length2, speed1, speed2, link_desc1, link_desc2, road_id) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
			
			int id = gen_id_kludge(conn);
			
			ps.setInt(1, id);
            
			ps.setInt(2, node_id1);
			ps.setInt(3, node_id2);
			ps.setInt(4, node_id3);
			ps.setInt(5, node_id4);
			ps.setDouble(6, length1);
			ps.setDouble(7, length2);
			ps.setDouble(8, speed1);
			ps.setDouble(9, speed2);
			ps.setString(10, noNull(link_desc1));
			ps.setString(11, noNull(link_desc2));
			ps.setInt(12, road_id);
			
			ps.executeUpdate();
			
			return id;
		} finally {
			release(conn, ps, null);
		}
	}

    
    /**
     * Direction-1 nodes go to node_id1 and node_id2, direction-2 nodes to node_id3 and node_id4,
     * and index 0 and 1 of the length, speed and description arrays to the columns ending in 1 and
     * 2.
     */
    public int addLink( User user, RoadLink link) throws Exception {
		return insertRoadLinkRec(user, // no layer_id
								 link.getNode_dir1()[0].getId(),
								 link.getNode_dir1()[1].getId(),
								 link.getNode_dir2()[0].getId(),
								 link.getNode_dir2()[1].getId(),
								 link.getLength()[0],
								 link.getLength()[1],
								 link.getSpeed()[0],
								 link.getSpeed()[1],
								 link.getNode_description()[0],
								 link.getNode_description()[1],
								 link.getRoad_id());
	}
   
    
    
    /**
     * Insert a link with the given id using an already prepared statement
     */
    private int addLink(int id, RoadLink link, PooledConnection conn, PreparedStatement ps)
        throws Exception {
		
		// Binds the same columns in the same order as insertRoadLinkRec but with the caller's id,
		// and leaves the statement open so LinkConsumer can run it once per link; the id is
		// returned unchanged for the caller to store on the link.
		ps.setInt(1, id);

		ps.setInt(2, link.getNode_dir1()[0].getId());
		ps.setInt(3, link.getNode_dir1()[1].getId());
		ps.setInt(4, link.getNode_dir2()[0].getId());
		ps.setInt(5, link.getNode_dir2()[1].getId());
		ps.setDouble(6, link.getLength()[0]);
		ps.setDouble(7, link.getLength()[1]);
		ps.setDouble(8, link.getSpeed()[0]);
		ps.setDouble(9, link.getSpeed()[1]);
		ps.setString(10, noNull(link.getNode_description()[0]));
		ps.setString(11, noNull(link.getNode_description()[1]));
		ps.setInt(12, link.getRoad_id());
		
		ps.executeUpdate();	
        
        return id;
	}
    
    
    public int addLayer( User user, Object layer) // layer is not used
        throws Exception {
            
		PooledConnection conn = super.getHomeConnection(user);
		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement(SQL[25]); // "INSERT INTO layers (layer_id, layer_type, layer_desc, layer_owner, layer_created) VALUES (?, ?, ?, ?, ?)";
			
			int id = gen_id_kludge(conn);
			
			ps.setInt(1, id);
			// The type, description and owner columns get these fixed texts for every layer; only
			// the id and the creation time differ between rows.
			ps.setString(2, "layer_type");
			ps.setString(3, "layer_desc");
			ps.setString(4, "layer_owner");
            ps.setTimestamp(5, new Timestamp(TimeUtils.now(true)));
						
			ps.executeUpdate();
			
			return id;
		} finally {
			release(conn, ps, null);
		}
	}
    
    /**
     * Deletes in this order: the entries of the layer's routes, the routes, the links, the nodes,
     * then the layer row. The first step finds its rows through routes.layer_id, so it has to run
     * before the routes are gone. All five statements share one connection, each closed right
     * after it runs.
     */
    public void deleteLayer(User user, int layerId) throws Exception {
	    
    	PooledConnection conn = super.getHomeConnection(user);
		PreparedStatement ps = null;
		
		try {
			try {
				ps = conn.prepareStatement(SQL[20]); // "DELETE FROM routesroadlinks WHERE route_id IN (SELECT route_id FROM routes WHERE layer_id = ?)";
			
				ps.setInt(1, layerId);
			
				ps.executeUpdate();
			} finally {
				ps.close();
			}
    	
			try {
				ps = conn.prepareStatement(SQL[21]); // "DELETE FROM routes WHERE layer_id = ?";
			
				ps.setInt(1, layerId);
			
				ps.executeUpdate();
			} finally {
				ps.close();
			}
    	
			try {
				ps = conn.prepareStatement(SQL[22]); // "DELETE FROM roadlinks WHERE layer_id = ?";
			
				ps.setInt(1, layerId);
			
				ps.executeUpdate();
			} finally {
				ps.close();
			}
    	
			try {
				ps = conn.prepareStatement(SQL[23]); // "DELETE FROM nodes WHERE layer_id = ?";
			
				ps.setInt(1, layerId);
			
				ps.executeUpdate();
			} finally {
				ps.close();
			}
    	
			try {
				ps = conn.prepareStatement(SQL[24]); // "DELETE FROM layers WHERE layer_id = ?";
			
				ps.setInt(1, layerId);
			
				ps.executeUpdate();
			} finally {
				ps.close();
			}    	
		} finally {
			super.release(conn, null, null);
		}
    }
    

    /**
     * Runs one query per id with a single prepared statement, closing each result set before the
     * next id, so result[i] holds the node for nodeIds[i]; a duplicate id is queried again and
     * yields a separate RoadNode, and an empty array gives an empty result without executing a
     * query.
     */
    public RoadNode[] getNodes(int[] nodeIds) throws Exception {
    	RoadNode[] result = new RoadNode[nodeIds.length];
    	PreparedStatement ps = null;
		ResultSet rs = null;
		
		PooledConnection conn = super.getHomeConnection(null);
		try {
			ps = conn.prepareStatement(SQL[15]); // "SELECT node_id, node_code, gps_lat, gps_lon FROM nodes WHERE node_id = ?";
			
			// Iterate through all node ids
			for (int i = 0; i < nodeIds.length; i++) {
				ps.setInt(1, nodeIds[i]);
				
				rs = ps.executeQuery();
				try {
					if (rs.next()) {
						result[i] = new RoadNode();
						
						convert(rs, result[i]);						
					} else {
						throwException("Node not found", nodeIds[i]);
					}
				} finally {
					rs.close();
				}
			}
			
		} finally {
			release(conn, ps, null);
		}
		
		return result;
	}
    
    public PsStationRoadReferencing getStationReferencing () throws Exception {
        return this.stationRef;
    }
    

	/**
	 * Handy method we can use
	 * @param rs
	 * @param result
	 */
	private void convert(ResultSet rs, RoadNode result) throws Exception {
		result.setId(rs.getInt(1));
		result.setNodeCode(rs.getInt(2));
		result.setLatitude(rs.getDouble(3));
		result.setLongitude(rs.getDouble(4));
	}
	
	
	/**
	 * Handy method we can use
	 * @param rs
	 * @param result
	 */
	protected void convert(ResultSet rs, RoadLink result) throws Exception {
		// Writes ids into the node objects and values into the arrays the link already holds,
		// reading by column position, so every query converted here must list its twelve columns
		// in this order.
		result.setId(rs.getInt(1)); // link_id
		result.getNode_dir1()[0].setId(rs.getInt(2)); // node_id1
		result.getNode_dir1()[1].setId(rs.getInt(3)); // node_id2
		result.getNode_dir2()[0].setId(rs.getInt(4)); // node_id3
		result.getNode_dir2()[1].setId(rs.getInt(5)); // node_id4
		result.getLength()[0] = rs.getDouble(6); // length1
		result.getLength()[1] = rs.getDouble(7); // length2
		result.getSpeed()[0] = rs.getDouble(8); // speed1
		result.getSpeed()[1] = rs.getDouble(9); // speed2
		result.getNode_description()[0] = rs.getString(10); // link_desc1
		result.getNode_description()[1] = rs.getString(11); // link_desc2
		result.setRoad_id(rs.getInt(12)); // road_id
	}
	
	/**
	 * Handy method we can use
	 * @param rs
	 * @param result
	 */
	private void convert(ResultSet rs, RoadRoute result) throws Exception {
		// Matches the column order of SQL[11] and SQL[13]; route_type is read as a string.
		result.setId(rs.getInt(1));
		result.route_type = rs.getString(2);
		result.route_name = rs.getString(3);
		result.setDescription(rs.getString(4));
		result.route_owner = rs.getString(5);
	}
	
	private void convert(ResultSet rs, Road result) throws Exception {
		result.setId(rs.getInt(1));
		result.setDescription(rs.getString(2));			
	}
    
	/**
	 * Returns the text unchanged, since the CONTAINING operator in SQL[12] and SQL[13] already
	 * matches substrings.
	 */
	private String CONTAINING(String containingText) {        
		return containingText;
	}
    
    
    /**
     * Each call takes a connection and reserves numberToInsert ids at once; the returned filter
     * holds them until its doClose runs.
     */
    public VehicleFilter getNodeConsumer(User user, int numberToInsert) throws Exception {
        return new NodeConsumer(user, this, numberToInsert);
    }

    
    public VehicleFilter getLinkConsumer(User user, int numberToInsert) throws Exception {
        return new LinkConsumer(user, this, numberToInsert);
    }
    
    
    /**
     * Lets the inner consumers take a home connection for a given user.
     */
    protected PooledConnection getPooledConnection (User user) throws Exception {
        return super.getHomeConnection(user);
    }
    
   
    private void releaseConnection(PooledConnection conn, PreparedStatement ps) {
       super.release(conn, ps, null);
    }
    
    /**
     * Filled by NodeConsumer and read by LinkConsumer: map goes from source node id to the id
     * written to the table, mapBack the reverse. Both live on this instance, so links must be fed
     * after the nodes they reference; entries are only added, so they stay across consumers, and a
     * repeated source id replaces its earlier mapping.
     */
    private HashMap<Integer, Integer> map = new HashMap<>(); // Map source ids to new ids
    private HashMap<Integer, Integer> mapBack = new HashMap<>();
    

    
    /**
     * Inserts each RoadNode it receives under the next id of a block reserved in its constructor,
     * recording the pairing in map and mapBack; its connection and statement stay open until
     * doClose.
     */
    private class NodeConsumer extends VehicleFilter {
        
        private StandardPsRoadReferencing stdPsRR;
        private PooledConnection m_Connection;
        private PreparedStatement stmt_Node;
        /**
         * startNodeIds and lastNodIds bound the reserved block; curNodeID is the next id to hand
         * out.
         */
        private int startNodeIds, lastNodIds, curNodeID;
        
        
        public NodeConsumer(User user, StandardPsRoadReferencing rr, int numberToInsert) throws Exception {
            super();
            
            this.stdPsRR = rr;
            this.m_Connection = this.stdPsRR.getPooledConnection (user);
            this.stmt_Node = this.m_Connection.prepareStatement(SQL[8]); // "INSERT INTO nodes (node_id, node_code, gps_lat, gps_lon) VALUES (?, ?, ?, ?)";
            
            // Generate the next numberToInsert ids
            this.lastNodIds = generateInt_KLUDGE(this.m_Connection, "gen_loc_id", numberToInsert);
            // With numberToInsert 100 and a returned value of 1100, the nodes get ids 1001 through
            // 1100, one per consumed node. Only numberToInsert ids are reserved, so feeding more
            // nodes than that runs past the block.
            this.startNodeIds = this.lastNodIds - numberToInsert + 1;
            
            // Initialise the current ID to generate
            this.curNodeID = this.startNodeIds;
        }
        

        @Override
        public boolean doFilterOther(Object obj) throws Exception {
            
            RoadNode node = (RoadNode) obj;
            
            // Post-increment, so the first node gets startNodeIds.
            int nodeId = this.curNodeID++;
            
            // map source ids to the newly generated ids and back
            map.put(node.getId(), nodeId);  // source to local
            // These entries let LinkConsumer translate the node ids a link holds.
            mapBack.put(nodeId, node.getId()); // local to source

            this.stdPsRR.insertRoadNode(nodeId, node, this.stmt_Node);
            
            // After the insert the node carries its new id, while map still keys it by the source
            // id it had.
            node.setId(nodeId);
            
            return true;
            
        }

        
        @Override
        public void doClose() {
            this.stdPsRR.releaseConnection(this.m_Connection, this.stmt_Node);
        }
        
    }
    
    
    /**
     * Inserts each RoadLink it receives under the next id of its reserved block, translating the
     * link's node ids from source to table ids through map before the insert and back through
     * mapBack after it, so the caller's link keeps its source node ids but takes the new link id.
     */
    private class LinkConsumer extends VehicleFilter {
        
        private StandardPsRoadReferencing stdPsRR;
        private PooledConnection m_Connection;
        private PreparedStatement stmt_Link;
        private int startLinkIds, lastLinkIds, curLinkId;
        
                
        public LinkConsumer(User user, StandardPsRoadReferencing rr, int numberToInsert) throws Exception {
            super();
            
            this.stdPsRR = rr;
            this.m_Connection = this.stdPsRR.getPooledConnection (user);
            this.stmt_Link = this.m_Connection.prepareStatement(SQL[5]); // "INSERT INTO roadlinks (link_id, node_id1, node_id2, node_id3, node_id4, length1, length2, speed1, speed2, link_desc1, link_desc2, road_id) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
            
            // Generate the next numberToInsert ids
            this.lastLinkIds = generateInt_KLUDGE(this.m_Connection, "gen_loc_id", numberToInsert);
            // The same arithmetic as for nodes: the ids used run from lastLinkIds - numberToInsert + 1
            // upward, one per consumed link.
            this.startLinkIds = this.lastLinkIds - numberToInsert + 1;
            
            // Initialise the current ID to generate
            this.curLinkId = this.startLinkIds;
        }        

        
        @Override
        public boolean doFilterOther(Object obj) throws Exception {

            RoadLink link = (RoadLink) obj;    
            // Object identity, not id, decides the case: when the end node of direction 1 is the
            // same object as the start node of direction 2, only the two direction-1 nodes are
            // translated, because translating the shared object a second time would look up an id
            // that is already a table id.
            if (link.getNode_dir1()[1] == link.getNode_dir2()[0]) {
                // we actually only need 3 nodes
                
                // Map the new IDs to IDs in route/link segments
                
                link.getNode_dir1()[0].setId(map.get(link.getNode_dir1()[0].getId()));
                // map.get returns null for a source id no NodeConsumer recorded, so every
                // referenced node must have been consumed first.
                link.getNode_dir1()[1].setId(map.get(link.getNode_dir1()[1].getId()));
            
                // The translated ids are bound here, and the link id passed in is the one returned
                // and stored on the link.
                link.setId(this.stdPsRR.addLink(this.curLinkId++, link, this.m_Connection, this.stmt_Link));

                // Translating back restores the source ids on the caller's node objects.
                link.getNode_dir1()[0].setId(mapBack.get(link.getNode_dir1()[0].getId()));
                link.getNode_dir1()[1].setId(mapBack.get(link.getNode_dir1()[1].getId()));
                
            } else {

                // Map the new IDs to IDs in route/link segments
                link.getNode_dir1()[0].setId(map.get(link.getNode_dir1()[0].getId()));
                link.getNode_dir1()[1].setId(map.get(link.getNode_dir1()[1].getId()));
                link.getNode_dir2()[0].setId(map.get(link.getNode_dir2()[0].getId()));
                link.getNode_dir2()[1].setId(map.get(link.getNode_dir2()[1].getId()));
                
                // The same insert for the four-node case, after all four nodes have been
                // translated.
                link.setId(this.stdPsRR.addLink(this.curLinkId++, link, this.m_Connection, this.stmt_Link));

                link.getNode_dir1()[0].setId(mapBack.get(link.getNode_dir1()[0].getId()));
                link.getNode_dir1()[1].setId(mapBack.get(link.getNode_dir1()[1].getId()));
                link.getNode_dir2()[0].setId(mapBack.get(link.getNode_dir2()[0].getId()));
                link.getNode_dir2()[1].setId(mapBack.get(link.getNode_dir2()[1].getId()));
                
            }
                         
            
            return true;
            
        }
        
        
        @Override
        public void doClose() {
            // Releases the connection and the statement prepared in the constructor.
            this.stdPsRR.release(this.m_Connection, this.stmt_Link, null);
        }
        
    }
    
   
}
