/*
 * Stores and reads routes in a per-network routes table through numbered SQL statements from the
 * factory, and keeps a companion route-elements store in step with it. Read methods open a pooled
 * connection, bind parameters, map each row with toRoute10, optionally attach the route's stored
 * segments over the same connection, and release everything in finally. Inserts draw a new ID from
 * the factory, write the row with a line geometry built from the segment vertices, then add the
 * segments. deleteItem removes group membership and segment links before the route row, and
 * lazyCreate creates the element table before the routes table.
 */
package solvedex.opengeodb.psimpl;

import com.ixnovia.apputils.jdbc.PooledConnection;

import solvedex.opengeodb.OpenGeoNetworkID;
import solvedex.opengeodb.PsRouteElements;
import solvedex.opengeodb.PsRoutes;
import solvedex.traffic.formats.ChannelDirEnum;
import solvedex.traffic.formats.CoordinateBoundingBox;
import solvedex.traffic.formats.CoordinateBoundingBoxImpl;
import solvedex.traffic.formats.LatLongCoordinate;
import solvedex.traffic.network.GCNetworkLine;
import solvedex.traffic.network.GCNetworkPoint;
import solvedex.traffic.network.GCNetworkRoute;
import solvedex.traffic.network.GCNetworkRouteList;
import solvedex.traffic.network.GCNetworkRoutePair;
import solvedex.traffic.network.GCNetworkSegment;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.ogc.SimpleFeaturesSQL;

/**
 * The essential Routes management.
 */
public class PsRoutesDBImpl  extends PsAbstractDBImpl  implements PsRoutes {

	/**
	 * Route-to-segment link store built on the same factory; its table is created in lazyCreate,
	 * its segments are attached on reads and its rows are removed in deleteItem.
	 */
	protected final PsRouteElementsDBImpl routeSegments;
	
	public PsRoutesDBImpl(PsOpenGeoDBFactory factory)  {
		super(factory, "routes", null);
		routeSegments = new PsRouteElementsDBImpl(factory);
	}

	@Override
	public String[] getCreateTables(OpenGeoNetworkID networkID) {
		return new String[]{factory.sql.SQLCreateTable.ROUTES(networkID.domain)};
	}

	@Override
	public PsRouteElements getPsRouteSegments() {
		return routeSegments;
	}

	@Override
	public boolean lazyCreate(OpenGeoNetworkID networkID) throws Exception {
		// The element table is created first, but the boolean returned reflects only the routes
		// table.
		routeSegments.lazyCreate(networkID);
		return super.lazyCreate(networkID);
	}

	@Override
	public CoordinateBoundingBox getBounds(OpenGeoNetworkID networkID) throws Exception {
		CoordinateBoundingBoxImpl result = new CoordinateBoundingBoxImpl();
		
		return result;
	}

	@Override
	public GCNetworkRoute getItem(OpenGeoNetworkID networkID, long ID) throws Exception {
		// getItem never loads segments; use getRoute with addSegments for that.
		return getRoute(networkID, ID, /*addSegments*/ false);
	}

	@Override
	public List<GCNetworkRoute> getItems(OpenGeoNetworkID networkID, Iterable<Long> IDs) throws Exception {
		ArrayList<GCNetworkRoute> result = new ArrayList<GCNetworkRoute>();
		// IDs with no matching row give null and are skipped, so the result can be shorter than
		// IDs while keeping their order.
		for (Long ID : IDs) {
			GCNetworkRoute route = getItem(networkID, ID);
			if (route != null) result.add(route);
		}
		return result;
	}


	@Override
	public GCNetworkRoute getRoute(OpenGeoNetworkID networkID, long ID, boolean addSegments) throws Exception {
		GCNetworkRoute result = null;
		PooledConnection conn = factory.connect();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			String sql = getSql(64, networkID);
			ps = conn.prepareStatement(sql);
			ps.setLong(1, ID);
			rs = ps.executeQuery();
			// Only the first row is used; an unknown ID leaves result null.
			if (rs.next()) {
				result = toRoute10(rs, /*addGeometry*/ false, /*addSequence*/ false);
				if (addSegments) {
					// Segments are fetched on the still-open connection, before finally releases
					// it.
					List<GCNetworkSegment> segments = routeSegments.getSegments(conn, networkID, ID);
					result.add(segments);
				}
			}
		}
		finally {
			factory.release(conn, ps, rs);
		}
		return result;
	}

	@Override
	public GCNetworkRoutePair getRouteFromName(OpenGeoNetworkID networkID, String routeName, boolean addSegments) throws Exception {
		GCNetworkRoutePair result = new GCNetworkRoutePair();
		// Two separate lookups, one per cardinality; either side of the pair may be null when no
		// route of that name and cardinality exists.
		result.positive = getRouteFromName(networkID, routeName, /*cardinalDir*/ true, addSegments);
		result.negative = getRouteFromName(networkID, routeName, /*cardinalDir*/ false, addSegments);
		return result;
	}

	public GCNetworkRoute getRouteFromName(OpenGeoNetworkID networkID, String routeName, boolean cardinalDir, boolean addSegments) throws Exception {
		// A null name returns null before any connection is taken.
		if (routeName == null) return null;
		String sql = getSql(66, networkID);
		final PooledConnection conn = factory.connect();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement(sql);
			// Names are stored upper-cased by set and updateRoute, so the lookup value is
			// upper-cased to match.
			ps.setString(1, toUpper(routeName));
			ps.setBoolean(2, cardinalDir);
			rs = ps.executeQuery();
			// Returning inside try still runs finally, so the connection is released on this path
			// too.
			if (!rs.next()) return null;
			final GCNetworkRoute result = toRoute10(rs, false, false);
			if (addSegments) {
				// The ID comes from the row just read, not from a parameter.
				List<GCNetworkSegment> segments = routeSegments.getSegments(conn, networkID, result.getAsLong());
				result.add(segments);
			}
			return result;
		}
		finally { factory.release(conn, ps, rs); }
	}

	@Override
	public GCNetworkRouteList getRouteFromNameStarting(OpenGeoNetworkID networkID, String text) throws Exception {
		GCNetworkRouteList result = new GCNetworkRouteList();
		// Null text yields an empty list rather than null, and no query is run.
		if (text == null) return result;
		PooledConnection conn = factory.connect();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			String sql = getSql(65, networkID);
			// The network's state ID is spliced into the SQL text at "{2}" before preparing; it is
			// not a bound parameter.
			sql = sql.replace("{2}", networkID.getStateID());
			ps = conn.prepareStatement(sql);
			// Search text is upper-cased like the stored names before toLIKE turns it into the
			// bound value.
			ps.setString(1, toLIKE(toUpper(text)));
			rs = ps.executeQuery();
			while (rs.next()) {
				final GCNetworkRoute route = toRoute10(rs, false, false);
				result.add(route);
			}
		}
		finally { factory.release(conn, ps, rs); }
		return result;
	}

	
	@Override
	public GCNetworkRouteList getRoutesFromSegment(OpenGeoNetworkID networkID, long segmentID, boolean addSegments) throws Exception {
		GCNetworkRouteList result = new GCNetworkRouteList();
		PooledConnection conn = factory.connect();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			String sql = getSql(68, networkID);
			sql = sql.replace("{2}", networkID.getStateID());
			ps = conn.prepareStatement(sql);
			ps.setLong(1, segmentID);
			rs = ps.executeQuery();
			while (rs.next()) {
				// With addSequence, column 11 of this query is read as each route's sequenceID.
				GCNetworkRoute route = toRoute10(rs, false, /*addSequence*/ true);
				if (addSegments) {
					List<GCNetworkSegment> segments = routeSegments.getSegments(conn, networkID, route.getAsLong());
					route.add(segments);
				}
				result.add(route);
			}
		}
		finally {  factory.release(conn, ps, rs); }
		return result;
	}


	@Override
	public List<GCNetworkPoint> getPointsInRoute(OpenGeoNetworkID networkID, long routeID) throws Exception {
		ArrayList<GCNetworkPoint> result = new ArrayList<GCNetworkPoint>();
		PooledConnection conn = factory.connect();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			// This statement is fetched raw and passed through getComplexSQL instead of getSql(n,
			// networkID).
			final String rawsql = factory.sql.getSql(46);
			String sql = getComplexSQL(rawsql, networkID);
			ps = conn.prepareStatement(sql);
			ps.setLong(1, routeID);
			rs = ps.executeQuery();
			// The points store consumes the whole result set and appends its points to result.
			factory.points.toPoint9(rs, result);
		}
		finally { this.factory.release(conn, ps, rs); }
		return result;
	}

	
	
	@Override
	public GCNetworkRouteList getAllRoutes(OpenGeoNetworkID networkID, boolean addSegments) throws Exception {
		GCNetworkRouteList result = new GCNetworkRouteList();
		PooledConnection conn = factory.connect();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			String sql = getSql(67, networkID);
			ps = conn.prepareStatement(sql);
			rs = ps.executeQuery();
			while (rs.next()) {
				// Only this reader parses column 11 as a linestring into segments; with
				// addSegments the stored segments are added after those geometry-derived ones.
				GCNetworkRoute route = toRoute10(rs, /*addGeometry*/ true, /*addSequence*/ false);
				if (addSegments) {
					List<GCNetworkSegment> segments = routeSegments.getSegments(conn, networkID, route.getAsLong());
					route.add(segments);
				}
				result.add(route);
			}
		}
		finally { factory.release(conn, ps, rs); }
		return result;
	}

	
	@Override
	public GCNetworkRouteList getRoutesInRegion(OpenGeoNetworkID networkID, String regionName, boolean addSegments) throws Exception {
		GCNetworkRouteList result = new GCNetworkRouteList();
		PooledConnection conn = factory.connect();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			// Statement 160 is fetched directly and its "{0}" is replaced by the state ID in the
			// SQL text.
			String sql = factory.sql.getSql(160).replace("{0}", networkID.getStateID());
			ps = conn.prepareStatement(sql);
			// Unlike name lookups, the region name is bound exactly as given, without
			// upper-casing.
			ps.setString(1, regionName);
			rs = ps.executeQuery();
			while (rs.next()) {
				GCNetworkRoute route = toRoute10(rs, /*addGeometry*/ false, /*addsequence*/ false);
				if (addSegments) {
					List<GCNetworkSegment> segments = routeSegments.getSegments(conn, networkID, route.getAsLong());
					route.add(segments);
				}
				result.add(route);
			}
		}
		finally { factory.release(conn, ps, rs); }
		return result;
	}


	@Override
	protected int deleteItem(PooledConnection conn, OpenGeoNetworkID networkID, long ID) throws Exception {
		// Adds up the counts from three deletes on one connection: group membership, then segment
		// links, then the route row via the superclass, so dependents go before the row.
		int result = 0;
		result += factory.routegroups.removeRoute(conn, networkID, ID);
		result += routeSegments.removeSegments(conn, networkID, ID);
		result += super.deleteItem(conn, networkID, ID);
		return result;
	}

	@Override
	public long[] addRoutePair(OpenGeoNetworkID networkID, String chainID, long userID, String routeName, ChannelDirEnum posDir) throws Exception {
		// The pair only holds the two new routes; the caller receives their IDs as {positive,
		// negative}.
		GCNetworkRoutePair result = new GCNetworkRoutePair();
		// do forward route
		result.positive = new GCNetworkRoute();
		// Positive route: cardinality true and direction posDir, with no segments, so its geometry
		// is stored as null.
		result.positive.sourceID = routeName;
		result.positive.setDirection(posDir);
		result.positive.setCardinality(true);
		final long posID = addRoute(networkID, chainID, userID, result.positive);

		// do negative route
		result.negative = new GCNetworkRoute();
		result.negative.sourceID = routeName;
		// The negative route shares the name but takes the opposite direction and cardinality
		// false.
		result.negative.setDirection(posDir.getOppositeDir());
		result.negative.setCardinality(false);
		final long negID = addRoute(networkID, chainID, userID, result.negative);

		return new long[]{posID, negID};
	}

	@Override
	public long addRoute(OpenGeoNetworkID networkID, String chainID, long userID, GCNetworkRoute route) throws Exception {
		PooledConnection conn = factory.connect();
		try {
			long result = addRouteObject11(conn, networkID, chainID, userID, route);
			// Segments are written after the row insert so they can reference the new ID; a route
			// without segments writes none.
			if (route.getNumberOfSegments() > 0) routeSegments.addSegments(conn, networkID, result, route.segments());
			return result;
		}
		finally { factory.release(conn, null, null); }
	}

	@Override
	public int updateRoute(OpenGeoNetworkID networkID, GCNetworkRoute route) throws Exception {
		int result = 0;
		PooledConnection conn = factory.connect();
		PreparedStatement ps = null;
		try {
			// Updates name (upper-cased), cardinality, direction ordinal and length by ID; owner,
			// level, creation time and geometry are untouched, and 0 is returned when no row
			// matches.
			String sql = getSql(69, networkID);
			ps = conn.prepareStatement(sql);
			ps.setString(1, toUpper(route.getSourceID()));
			ps.setBoolean(2, route.getCardinality());
			ps.setInt(3, route.getDirection().ordinal());
			ps.setDouble(4, route.lengthM());
			ps.setLong(5, route.getAsLong());
			result = ps.executeUpdate();
		}
		finally { this.factory.release(conn, ps, null); }
		return result;
	}

	
	private long addRouteObject11(PooledConnection conn, OpenGeoNetworkID networkID, String chainID, long userID, GCNetworkRoute route) throws Exception {
		// A null name is rejected before an ID is drawn or SQL is prepared.
		if (route.getSourceID() == null) throw new Exception("Route name must not be null");
		PreparedStatement ps = null;
		try {
			// The new ID and creation time are written onto the caller's route object, so the
			// caller sees them after addRoute returns.
			route.setID(factory.nextID());
			route.created = System.currentTimeMillis();
			String sql = getSql(60, networkID);
			ps = conn.prepareStatement(sql);
			set(chainID, userID, route, ps, 0);
			ps.executeUpdate();
			return route.getAsLong();
			}
		finally { factory.release(null, ps, null); }
	}
	
	/**
	 * Binds ten parameters at positions fieldID+1 to fieldID+10; addRouteObject11 passes 0, and
	 * the direction goes in as its ordinal, which toRoute10 reads back with fromCode.
	 */
	private void set(String chainID, long userID, GCNetworkRoute route, PreparedStatement ps, int fieldID) throws Exception {

		List<double[]> ll = toLatLngVerticesFromSegments(route.segments());
		ps.setLong(fieldID + 1, route.getAsLong());
		ps.setString(fieldID + 2, chainID);
		ps.setLong(fieldID + 3, userID);
		ps.setTimestamp(fieldID + 4, super.newTimestamp(route.created));
		ps.setInt(fieldID + 5, route.getLevel());
		ps.setString(fieldID + 6, toUpper(route.getSourceID()));
		ps.setBoolean(fieldID + 7, route.getCardinality());
		ps.setInt(fieldID + 8, route.getDirection().ordinal());
		ps.setDouble(fieldID + 9, route.lengthM());
		// Fewer than two vertices happens only with no segments, since one segment already yields
		// origin and destination; then geometry is null.
		if (ll.size() >= 2) {
			String geom = SimpleFeaturesSQL.LINESTRING.toString(ll);
			ps.setString(fieldID + 10, geom);
		}
		else ps.setString(fieldID + 10, null);
	}





	/*
	 * -------------------------------------- Utils --------------------------------------------
	 */
	
	@Override
	public int recomputeGeometry(OpenGeoNetworkID networkID, long routeID, Iterable<GCNetworkSegment> segments) throws Exception {
		// Length is summed across every segment before geometry is rebuilt from the same iterable,
		// so it must allow being iterated twice.
		long lengthM = 0;
		for (GCNetworkSegment s : segments) lengthM += s.lengthM();
		List<double[]> ll = toLatLngVerticesFromSegments(segments);
		// Length and geometry are written by separate statements, each on its own connection; only
		// the geometry update's row count is returned.
		updateLength(networkID, routeID, lengthM);
		String geom = ll.size() >= 2 ? SimpleFeaturesSQL.LINESTRING.toString(ll) : null;
		return super.updateGeometry(networkID, routeID, geom);
	}

	protected int updateLength(OpenGeoNetworkID networkID, long ID, long lengthM) throws Exception {
		int result = 0;
		PooledConnection conn = factory.connect();
		PreparedStatement ps = null;
		try {
			String sql = getSql(61, networkID);
			ps = conn.prepareStatement(sql);
			ps.setLong(1, lengthM);
			ps.setLong(2, ID);
			result = ps.executeUpdate();
		}
		finally { this.factory.release(conn, ps, null); }
		return result;
	}

	/*
	 * Make latlng temporary coordinate list from route elements which also MUST be the vertex latlng's
	 * because this is a toLatLngVertices list! thus the terminal vertex is always mentioned
	 * within the route.
	 */
	protected final static List<double[]> toLatLngVerticesFromSegments(Iterable<? extends GCNetworkLine> lines) {
		// Each line adds its origin and the last line adds its destination, so chained lines A→B,
		// B→C give A, B, C; empty input gives an empty list, and inner destinations are assumed to
		// equal the next origin.
		ArrayList<double[]> result = new ArrayList<double[]>();
		GCNetworkLine last = null;
		for (GCNetworkLine llc : lines) {
			last = llc;
			result.add(last.getOrigin().getCoordinate().toLatLngHeight());
		}
		if (last != null) result.add(last.getDestination().getCoordinate().toLatLngHeight());
		return result;
	}
	
	
	/**
	 * Column map: 1 ID, 3 owner, 5 created, 6 level, 7 name, 8 cardinality, 9 direction code, 10
	 * length; 2 and 4 are unread, and both flags read column 11, so callers set at most one.
	 */
	protected GCNetworkRoute toRoute10(ResultSet rs, boolean addGeometryAt11, boolean addSequenceAt11) throws Exception {
		GCNetworkRoute result = new GCNetworkRoute();
		result.setID(rs.getLong(1));
		result.owner = rs.getLong(3);
		result.created = getTimestamp(rs, 5);
		result.setLevel(rs.getInt(6));
		result.sourceID = rs.getString(7);
		result.setCardinality(rs.getBoolean(8));
		result.setDirection(ChannelDirEnum.fromCode(rs.getInt(9)));
		result.setLengthM(rs.getLong(10));
		if (addSequenceAt11) result.sequenceID = rs.getInt(11);
		if (addGeometryAt11) {
			String line = rs.getString(11);
			if (line != null) {
				List<double[]> latlngs = SimpleFeaturesSQL.LINESTRING.parseLatLng(line);
				// A linestring of k vertices gives k-1 segments, each starting where the previous
				// ended, e.g. three vertices give two; null or a single vertex gives none.
				if (latlngs.size() > 1) {
					LatLongCoordinate p1 = new LatLongCoordinate(latlngs.get(0));
					for (int i = 1; i<latlngs.size(); i++) {
						LatLongCoordinate p2 = new LatLongCoordinate(latlngs.get(i));
						GCNetworkSegment s = new GCNetworkSegment();
						s.setPoints(p1, p2);
						result.add(s); 
						p1 = p2;
					}
				}
			}
		}
		return result;
	}
	
	
}
