/*
 * Stores and reads route groups in a group table and a linking table of member routes, using the
 * factory's pooled connections and numbered SQL templates that are filled with the network's
 * domain and org ID. Adding a group first inserts the group row, with a multi-linestring geometry
 * built from its routes, then one link row per route with a rising sequence number. Inserting or
 * removing a single member recomputes the group geometry by reloading the group with its routes.
 * Reads map result-set columns into route lists and can fill them with member routes through a
 * second query on the same connection.
 */
package solvedex.opengeodb.psimpl;

import com.ixnovia.apputils.jdbc.PooledConnection;

import solvedex.opengeodb.OpenGeoNetworkID;
import solvedex.opengeodb.PsRouteGroups;
import solvedex.traffic.formats.CoordinateBoundingBox;
import solvedex.traffic.formats.CoordinateBoundingBoxImpl;
import solvedex.traffic.network.GCNetworkLine;
import solvedex.traffic.network.GCNetworkRoute;
import solvedex.traffic.network.GCNetworkRouteList;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

/** Database-specific and able to create required tables */
public class PsRouteGroupsDBImpl extends PsAbstractDBImpl 
                        implements PsRouteGroups 
{
    /** Parent factory */
	public PsRouteGroupsDBImpl(PsOpenGeoDBFactory factory) {
        super(factory, "routegroups", null);
	}

	/**
	 * Builds group-table SQL for a template number, with the domain's top level and the org ID
	 * passed to the factory's template lookup.
	 */
	protected String getNetworkSQL(int sqlid, OpenGeoNetworkID networkID) {
		return factory.sql.getNetworkSql(sqlid, TABLE, networkID.domain.getTopLevel(), networkID.orgID);		
	}
	
	/**
	 * Same as getNetworkSQL, but aimed at the "routesingroup" linking table.
	 */
	protected String getRoutesInGroupSQL(int sqlid, OpenGeoNetworkID networkID) {
        return factory.sql.getNetworkSql(sqlid, "routesingroup", networkID.domain.getTopLevel(), networkID.orgID);		
	}

    /**
     * Template 88 is built against "routes" with the network's state ID in place of the top level;
     * the leftover {2} placeholder is then filled by plain string replacement with the domain's
     * top level.
     */
    protected String getSQL_88(OpenGeoNetworkID networkID) {
        String result = factory.sql.getNetworkSql(88, "routes", networkID.getStateID(), networkID.orgID);		
        result = result.replace("{2}", networkID.domain.getTopLevel());
        return result;
    }
	
    /**
     * Like getSQL_88 but for the group table; the {2} replacement runs after the factory has
     * filled the other placeholders.
     */
    protected String getSQL_83(OpenGeoNetworkID networkID) {
        String result = factory.sql.getNetworkSql(83, "routegroups", networkID.domain.getTopLevel(), networkID.orgID);
        result = result.replace("{2}", networkID.domain.getTopLevel());
        return result;
    }
    
    protected String getSQL_82(OpenGeoNetworkID networkID) {
        String result = factory.sql.getNetworkSql(82, "routegroups", networkID.domain.getTopLevel(), networkID.orgID);
        result = result.replace("{2}", networkID.domain.getTopLevel());
        return result;
    }


	/**
	 * Creates whichever of the two tables is missing and returns true if at least one was created,
	 * false when both already existed.
	 */
	public boolean lazyCreate(OpenGeoNetworkID networkID) throws Exception 
	{
		String ROUTEGROUPS = factory.sql.SQLCreateTable.ROUTEGROUPS_TABLE(networkID.domain);
		String ROUTESINGROUP = factory.sql.SQLCreateTable.ROUTESINGROUP_TABLE(networkID.domain);
		int created = 0; String sql;
		if (!factory.checkIfTableExists(ROUTEGROUPS)) {
			sql = factory.sql.SQLCreateTable.ROUTEGROUPS(networkID.domain);
			factory.execDDL(sql);
				
				// Geo-index if the geo-spatial database supports it
			factory.createGeoIndex(ROUTEGROUPS);
			++created;
		}
		
		// Checked separately, so an existing group table does not stop the linking table from
		// being created.
		if (!factory.checkIfTableExists(ROUTESINGROUP)) {
			sql = factory.sql.SQLCreateTable.ROUTESINGROUP(networkID.domain);
			factory.execDDL(sql);
			++created;
		}
		
		return created > 0;
	}
	
	
	/**
	 * Returns an empty array, so no DDL comes from here; table creation happens in lazyCreate.
	 */
	public String[] getCreateTables(OpenGeoNetworkID networkID) 
	{
		String[] result = {};
		return result;
	}

	
	/**
	 * Extract from a group of routes a list of vertices to build a multi-polyline 
	 */
	static public final List<List<double[]>> toLatLngVerticesFromRoutes(Iterable<? extends GCNetworkLine> group)
	{
		List<List<double[]>> latLngVertices = new ArrayList<List<double[]>>();
		
		// Each route is wrapped in its own one-element list, so toLatLngVerticesFromSegments
		// returns that route's points alone. Routes therefore stay separate parts of the
		// multi-polyline, and three routes give three inner lists.
		for (GCNetworkLine route : group) {
			List<GCNetworkLine> routelines = new ArrayList<GCNetworkLine>();
			routelines.add(route);
			List<double[]> routePoints = PsRoutesDBImpl.toLatLngVerticesFromSegments(routelines);
			latLngVertices.add(routePoints);
		}
                
	
		return latLngVertices;
	}
	

	/**
	 * Recompute the combined geometry (SFS) of this routegroup from the routes in the group. 
	 * @param routeGroupID Route group ID to update
	 * @return Rows updated. If zero then exception likely already thrown. Success = 1 (one row)
	 * @throws Exception
	 */
	public int recomputeGeometries(OpenGeoNetworkID networkID, long routeGroupID) throws Exception 
	{
		
		// Loads the group together with its member routes; getRouteGroup calls throwRecordNotFound
		// when no group row matches.
		GCNetworkRouteList allRoutesInGroup = getRouteGroup(networkID, routeGroupID, true);
		
		long lengthM = 0;
		for (GCNetworkRoute route : allRoutesInGroup) {
			lengthM += route.lengthM();
		}
		List<List<double[]>> latLngVertices = toLatLngVerticesFromRoutes(allRoutesInGroup);
		// The geometry is rebuilt from every current member, so the result reflects any link rows
		// just added or removed.
		String geom = org.ogc.SimpleFeaturesSQL.MULTILINESTRING.toString(latLngVertices);
		
		return updateGeometry(networkID, routeGroupID, geom);

	}
	
	
    
	/**
	 * Update geometry of routegroup. 
	 * @param routeGroupID Route group ID to update
	 * @param geom Geometry in (SFS) format.
	 * @return Rows updated. If zero then exception likely already thrown. Success = 1 (one row)
	 * @throws Exception
	 */
	protected int updateGeometry(OpenGeoNetworkID networkID, long routeGroupID, String geom) throws Exception 
	{
		
		PooledConnection conn = factory.connect();
		
		PreparedStatement ps = null;
		try {
			
			// The table name is the domain's top level, an underscore and TABLE, because template
			// 11 takes a plain table name rather than the network form.
			String table = networkID.domain.getTopLevel() + "_" +TABLE;
			String sql = factory.sql.getSql(11, table, networkID.orgID);				

			ps = conn.prepareStatement(sql);
				
			
			// Both branches bind parameter 1 as a string, so a null geometry is written as SQL
			// NULL.
			if (geom != null) {
				ps.setString(1, geom);
			}
			else {
				ps.setString(1, (String)null);
			}
				
			ps.setLong(2, routeGroupID);
			// Returns the affected row count, which is zero when no group has that ID.
			return ps.executeUpdate();
		}
		finally {
			factory.release(conn, ps, null);
		}

		
	}
    
    
    
	
	public GCNetworkRouteList getRouteGroup( OpenGeoNetworkID networkID, long subNetworkID, boolean addRouteElements) throws Exception
	{
		PooledConnection conn = factory.connect();
		PreparedStatement ps = null;
        ResultSet rs = null;
		try {
    
            // Template 84 selects one group by its ID, bound as parameter 1.
            String sql = getNetworkSQL(84, networkID) ;	
			ps = conn.prepareStatement(sql);
			ps.setLong(1, subNetworkID);
            rs = ps.executeQuery();
            
            // Only the first row is read; a missing row goes to throwRecordNotFound before any
            // mapping.
            if (!rs.next()) {
            	throwRecordNotFound("Network", subNetworkID);
            }
            
            GCNetworkRouteList result = toGCNetworkRouteList10(rs); 
            
            if (addRouteElements) {
            	// Runs on the same open connection, which the finally block releases only after
            	// the members are loaded.
            	addRouteElementsToGroup(conn, networkID, subNetworkID, result);
            }
            
            return result;            
		}
		finally {
            factory.release(conn, ps, rs);
		}
		
	}
	
	/**
	 * Appends the group's member routes to result in the order the query returns them. Only the
	 * statement and result set are released here; the caller owns the connection.
	 */
	protected void addRouteElementsToGroup(PooledConnection conn, OpenGeoNetworkID networkID,
			long subNetworkID, GCNetworkRouteList result) throws Exception {
		PreparedStatement ps = null;
        ResultSet rs = null;
		try {
	        String sql = getSQL_88(networkID);
	        ps = conn.prepareStatement(sql);
	        ps.setLong(1, subNetworkID);
	        rs = ps.executeQuery();
	        
	        while (rs.next()) {
	            GCNetworkRoute rt = factory.routes.toRoute10(rs, true, false);
	            result.add(rt);
	        }
		}
		finally {
			factory.release(null, ps, rs);
		}

		
	}


	/**
	 * Returns the group row without member routes.
	 */
	public GCNetworkRouteList getItem(OpenGeoNetworkID networkID, long numericID) throws Exception {
		return getRouteGroup(networkID, numericID, false);
	}
	
	/**
	 * Looks up groups one at a time, each on its own connection; null results are skipped, and
	 * output order follows the ID order.
	 */
	public List<GCNetworkRouteList> getItems(OpenGeoNetworkID networkID, Iterable<Long> IDs) throws Exception {
		ArrayList<GCNetworkRouteList> result = new ArrayList<GCNetworkRouteList>();
		for (Long ID : IDs) {
			GCNetworkRouteList routeGroup = getItem(networkID, ID);
			if (routeGroup != null) {
				result.add(routeGroup);
			}
		}
		
		return result;
	}
	
	/**
	 * Template 86 finds a group by name; member routes are then loaded using the ID read from that
	 * row.
	 */
	public GCNetworkRouteList getRouteGroupFromName( OpenGeoNetworkID networkID, String name, boolean addRouteElements) throws Exception
	{
		
		PooledConnection conn = factory.connect();
		PreparedStatement ps = null;
        ResultSet rs = null;
        String sql = getNetworkSQL(86, networkID);
		try {
     
			ps = conn.prepareStatement(sql);
			ps.setString(1, name);
            rs = ps.executeQuery();
            
            if (!rs.next()) {
            	throwRecordNotFound("Network", name);
            }
            
            GCNetworkRouteList result = toGCNetworkRouteList10(rs); 
            
            if (addRouteElements) {
            	addRouteElementsToGroup(conn, networkID, result.getAsLong(), result);
            }
            
            return result;            
		}
		finally {
            factory.release(conn, ps, rs);
		}
		
	}
	
	
	
	/**
	 * One timestamp is shared by the group row and all of its link rows. Sequence numbers start at
	 * 0 and follow iteration order, so three routes get 0, 1 and 2. Returns the new group ID.
	 */
	public long addRouteGroup(  OpenGeoNetworkID networkID, String chainID, long userID, GCNetworkRouteList group) throws Exception
	{

		PooledConnection conn = factory.connect();
		long result = 0;
		try {
			long created = System.currentTimeMillis();
            result = addRouteGroup(conn, networkID, created, chainID, userID, group);
			int seqID = 0;
			for (GCNetworkRoute rt : group) {
				addRouteGroupElement(conn, networkID, created, userID, result, seqID, rt.getAsLong());
				++seqID;
			}

		}
		finally {
            factory.release(conn, null, null);
		}
		return result;		
		
	}
	
	
	/**
	 * Template 82 deletes the link for this group and route. The geometry is recomputed only if a
	 * row was removed, and only after the connection is released, because recomputeGeometries
	 * opens its own connection.
	 */
	public int removeRouteGroupElement(OpenGeoNetworkID networkID, long routeGroupID, long routeID) throws Exception {
        PooledConnection conn = factory.connect();
        PreparedStatement ps = null;
        int result = 0;
        try {
            String sql = getSQL_82(networkID);	
            ps = conn.prepareStatement(sql);
            ps.setLong(1, routeGroupID);
            ps.setLong(2, routeID);
            result = ps.executeUpdate();          
            
        }
        finally {
            factory.release(conn, ps, null);
        }

        if (result > 0) {
        	recomputeGeometries(networkID, routeGroupID);
        }
        return result;
	}
	
	/**
	 * The caller chooses seqID. The value returned is the row count from the geometry update, not
	 * from the insert.
	 */
	public int insertRouteGroupElement(OpenGeoNetworkID networkID, String chainID, long userID, long routeGroupID
			, int seqID, long routeID) throws Exception 
	{
        PooledConnection conn = factory.connect();
		  
        try {
            addRouteGroupElement(conn, networkID, System.currentTimeMillis(), userID, routeGroupID, seqID, routeID);
		}
		finally {
            factory.release(conn, null, null);
		}
		return recomputeGeometries(networkID, routeGroupID);
	}

	/**
	 * Takes a new ID from factory.nextID and binds, in order, the ID, chain, user, created time,
	 * level, source ID, classification, total length, domain and geometry.
	 */
	private long addRouteGroup(PooledConnection conn, OpenGeoNetworkID networkID, long created,
            String chainID, long userID, GCNetworkRouteList group) throws Exception {
		PreparedStatement ps = null;
		try {
            long result = factory.nextID();
			String sql = getNetworkSQL(80, networkID);;
			ps = conn.prepareStatement(sql);
			
			
			
			
			int fieldID = 0;
            ps.setLong(++fieldID, result);
            ps.setString(++fieldID, chainID);
            ps.setLong(++fieldID, userID);
            ps.setTimestamp(++fieldID, super.newTimestamp(created));
            ps.setInt(++fieldID, group.getLevel());
            ps.setString(++fieldID, group.sourceID);
            ps.setInt(++fieldID, group.classification);
            ps.setLong(++fieldID, group.lengthM());
            ps.setString(++fieldID, networkID.domain.toString());
            
            List<List<double[]>> latLngVertices = toLatLngVerticesFromRoutes(group);			
			if (latLngVertices.size() == 0) {
				// Empty group: store a degenerate two-point line so the geometry is valid
				List<double[]> none = new ArrayList<double[]>();
				// A new double[2] holds zeros, so the placeholder line runs from (0,0) to (0,0).
				none.add(new double[2]);
				none.add(new double[2]);
				latLngVertices.add(none);
			}
			
			String geom = org.ogc.SimpleFeaturesSQL.MULTILINESTRING.toString(latLngVertices);					
		
			ps.setString(++fieldID, geom);
            ps.executeUpdate();
            
            return result;
		}
		finally {
			factory.release(null, ps, null);
		}		
	}


	/**
	 * Binds the route ID, group ID, sequence number (as a long), user and created time in that
	 * order, then returns the inserted row count.
	 */
	private int addRouteGroupElement(PooledConnection conn, OpenGeoNetworkID networkID, long created, long userID
                                        , long routegroupID, int seqID, long routeID) throws Exception {
        String sql = getRoutesInGroupSQL(85, networkID);;
		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement(sql);
            int fieldID = 0;
            ps.setLong(++fieldID, routeID);
            ps.setLong(++fieldID, routegroupID);
            ps.setLong(++fieldID, seqID);
            ps.setLong(++fieldID, userID);
            ps.setTimestamp(++fieldID, super.newTimestamp(created));
            
            return ps.executeUpdate();
            
		}
		finally {
			factory.release(null, ps, null);
		}		
	}

	/**
	 * Template 87 binds only the route ID, so no group narrows it through parameters. No geometry
	 * is recomputed here, and the caller's connection is left open.
	 */
	protected int removeRoute(PooledConnection conn, OpenGeoNetworkID networkID, long routeID) throws Exception {
		String sql = getRoutesInGroupSQL(87, networkID);
		PreparedStatement ps = conn.prepareStatement(sql);		
		try {
			ps.setLong(1, routeID);
			return ps.executeUpdate();
		}
		finally {
			factory.release(null, ps, null);
		}		
	}

    

	/**
	 * Template 81 takes no parameters; the groups come back without member routes.
	 */
	public List<GCNetworkRouteList> getAll(OpenGeoNetworkID networkID) throws Exception 
	{
        List<GCNetworkRouteList> result = new ArrayList<GCNetworkRouteList>();

		PooledConnection conn = factory.connect();
		PreparedStatement ps = null;
        ResultSet rs = null;
        String sql = getNetworkSQL(81, networkID);
		try {
            
            ps = conn.prepareStatement(sql);
            
            rs = ps.executeQuery();
            
            while (rs.next()) {
                GCNetworkRouteList def = toGCNetworkRouteList10(rs);
            	result.add(def);
            }
		}
		finally {
            factory.release(conn, ps, rs);
		}
				
		return result;		
		
	}
    

    /**
     * Template 83 finds the groups linked to a route. Member routes are added only after every
     * group row has been read, each through another query on the same connection.
     */
    public List<GCNetworkRouteList> getRouteGroupsForRoute(OpenGeoNetworkID networkID, long routeID, boolean addRouteElements) throws Exception {
        List<GCNetworkRouteList> result = new ArrayList<GCNetworkRouteList>();

        PooledConnection conn = factory.connect();
        PreparedStatement ps = null;
        ResultSet rs = null;
        String sql = getSQL_83(networkID);;
        try {
        	
            ps = conn.prepareStatement(sql);
            ps.setLong(1, routeID);
            
            rs = ps.executeQuery();
            
            while (rs.next()) {
            	GCNetworkRouteList def = toGCNetworkRouteList10(rs);
            	result.add(def);
            }
        	
            if (addRouteElements) {
            	for(GCNetworkRouteList def : result) {
            		addRouteElementsToGroup(conn, networkID, def.getAsLong(), def);
            	}
            }         
        }
        finally {
            factory.release(conn, ps, rs);
        }
        
        return result;
        
    }
    
	/**
	 * Keeps the length read from the database, so lengthM() returns the stored value instead of
	 * one computed from the members.
	 */
	static class GCNetworkRouteDefinitions extends GCNetworkRouteList
	{
		
		private long lengthM;
		private String regioncode;
		@Override
		public long lengthM() {
			return lengthM;
		}
	}
	
	/**
	 * Reads column 1 and columns 5 to 10 of a group row; columns 2 to 4 are not read. Column 9
	 * fills the stored length and column 10 fills regioncode.
	 */
	private GCNetworkRouteList toGCNetworkRouteList10(ResultSet rs ) throws Exception
	{
		GCNetworkRouteDefinitions def = new GCNetworkRouteDefinitions();
		def.setID(rs.getLong(1));		
        def.created = getTimestamp(rs, 5);
        def.setLevel(rs.getInt(6));
		def.sourceID = rs.getString(7);
        def.classification = rs.getInt(8);
		def.lengthM = rs.getLong(9);
		def.regioncode = rs.getString(10);
		return def;		
	}

	
	/**
	 * Returns a newly made box without any database query.
	 */
	public CoordinateBoundingBox getBounds(OpenGeoNetworkID networkID ) throws Exception 
	{
		return new CoordinateBoundingBoxImpl();
		
	}
	
    
}
