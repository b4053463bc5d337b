/*
 * Reads and writes point stations in a per-network SQL table through pooled JDBC connections. Each
 * public method takes a connection from the factory, prepares a numbered statement from getSql,
 * binds its parameters, and releases the connection, statement and result set in a finally block.
 * Rows become GCNetworkStation objects through toStation30, and stations are bound for insert
 * through setStation30. Those two methods fix the column and parameter order that the numbered
 * statements must match. Bulk sync numbers the stations from one generated start ID and inserts
 * them on a single connection, and a callback can stop the run after any row.
 */
package solvedex.opengeodb.psimpl;

import com.ixnovia.apputils.jdbc.PooledConnection;

import solvedex.opengeodb.OpenGeoNetworkID;
import solvedex.opengeodb.PsStations;
import solvedex.traffic.formats.CoordinateBoundingBox;
import solvedex.traffic.formats.CoordinateBoundingBoxImpl;
import solvedex.traffic.formats.CoordinateObject;
import solvedex.traffic.formats.LatLongCoordinate;
import solvedex.traffic.network.GCNetworkStation;
import solvedex.traffic.network.GCNetworkStationList;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.ToLongFunction;

/**
* <p>PsStationsDBImpl</p> 
* SolveDex! Point Station DB JDBC implementation in SQL. 
*/
	
public class PsStationsDBImpl extends PsAbstractDBImpl implements PsStations {

	public PsStationsDBImpl(PsOpenGeoDBFactory factory) {
		super(factory, "stations", "sites_key");
	}
	
	@Override
	public String[] getCreateTables(OpenGeoNetworkID networkID) {
		// Returns one create statement, for the stations table of the network's domain.
		return new String[] {
				factory.sql.SQLCreateTable.STATIONS(networkID.domain) 
			};
	}
	
	/**
	 * Builds the box by passing every station returned by statement 7 to the box's accept. An
	 * empty result leaves the box as it was newly constructed.
	 */
	@Override
	public CoordinateBoundingBox getBounds(OpenGeoNetworkID networkID) throws Exception {

		CoordinateBoundingBoxImpl result = new CoordinateBoundingBoxImpl();

		PooledConnection conn = factory.connect();

		PreparedStatement ps = null;
		ResultSet rs = null;

		try {

			String sql = getSql(7, networkID);

			ps = conn.prepareStatement(sql);

			rs = ps.executeQuery();
			
			while(rs.next()) {
				
				GCNetworkStation point = toStation30(rs);
				
				result.accept(point);
			}

		} finally {
			// The release runs in finally so the pooled connection is returned even when the query
			// or the row mapping throws. ps and rs may still be null here if an earlier step
			// failed.
			factory.release(conn, ps, rs);
		}

		return result;
	}

	/**
	 * Runs statement 3 with dirntype as its only parameter and appends every matching row in
	 * result-set order.
	 */
	@Override
	public GCNetworkStationList getStations(OpenGeoNetworkID networkID, int dirntype) throws Exception {

		GCNetworkStationList result = new GCNetworkStationList();

		PooledConnection conn = factory.connect();

		PreparedStatement ps = null;
		ResultSet rs = null;

		try {

			String sql = getSql(3, networkID);

			ps = conn.prepareStatement(sql);

			ps.setInt(1, dirntype);

			rs = ps.executeQuery();
			
			loadStation30(rs, result);

		} finally {
			factory.release(conn, ps, rs);
		}

		return result;
	}

	/**
	 * Statement 1 binds userID first and dirntype second, so the two must stay in that order to
	 * match its placeholders.
	 */
	@Override 
	public GCNetworkStationList getUserStations(OpenGeoNetworkID networkID, long userID, int dirntype) throws Exception {

		GCNetworkStationList result = new GCNetworkStationList();

		PooledConnection conn = factory.connect();

		PreparedStatement ps = null;
		ResultSet rs = null;

		try {

			String sql = getSql(1, networkID);

			ps = conn.prepareStatement(sql);

			ps.setLong(1, userID);
			ps.setInt(2, dirntype);

			rs = ps.executeQuery();

			loadStation30(rs, result);

		} finally {
			factory.release(conn, ps, rs);
		}

		return result;
	}	

	/**
	 * Runs statement 120 filtered by the region ID string. An unknown region gives an empty list
	 * rather than null.
	 */
	@Override
	public GCNetworkStationList getStationsInRegion(OpenGeoNetworkID networkID, String regionID) throws Exception {

		GCNetworkStationList result = new GCNetworkStationList();

		PooledConnection conn = factory.connect();

		PreparedStatement ps = null;
		ResultSet rs = null;

		try {

			String sql = getSql(120, networkID);

			ps = conn.prepareStatement(sql);

			ps.setString(1, regionID);

			rs = ps.executeQuery();

			loadStation30(rs, result);

		} finally {
			factory.release(conn, ps, rs);
		}

		return result;
	}

	@Override
	public void syncStations(OpenGeoNetworkID networkID, List<? extends GCNetworkStation> pointList, long userID, String chainID, Predicate<Long> updater) throws Exception {

		PooledConnection conn = factory.connect();

		try {

			// Takes the start ID from GEN_ID for the list size and overwrites each station's ID
			// with consecutive values. For example, a start of 500 and three stations gives 500,
			// 501 and 502, and the caller's objects keep these IDs.
			long startid = GEN_ID(conn, pointList.size());

			for(int i = 0; i < pointList.size(); i++) {
				pointList.get(i).setID(startid+i);
			}
			
			// Runs on this same connection. insertStations leaves the connection open, so it is
			// released here.
			insertStations(conn, networkID, pointList, chainID, userID, updater);

		} finally {
			factory.release(conn, null, null);
		}
	}

	@Override
	public long addStation(OpenGeoNetworkID networkID, long userID, int dirntype, double lat, double lng,  
			String stationID, String regionName, String description) throws Exception {

		// The ID comes from factory.nextID and is what the caller gets back, not the update count
		// that the private overload yields.
		long pointID = factory.nextID();

		addStation(networkID, userID, pointID, dirntype, lat, lng, stationID, regionName, description);

		return pointID; 
	}

	public ToLongFunction<GCNetworkStation> newAddStations(String networkID, String chainID, long userID) throws Exception {
		return null;
	}

	/**
	 * Performs the same insert with no station ID, region name or description, so the station ID
	 * defaults to the decimal text of the point ID.
	 */
	@Override
	public void addStation(OpenGeoNetworkID networkID, long userID, long pointID, int dirntype, double lat, double lng) throws Exception { 
		addStation(networkID, userID, pointID, dirntype, lat, lng, null, null, null); 
	}

	/**
	 * Inserts one station built from the arguments using statement 0, the same insert used by bulk
	 * sync, and returns the update count. The chain ID is bound as null, and the creation time is
	 * the current clock.
	 */
	private int addStation(OpenGeoNetworkID networkID, long userID, 
			long pointID, int dirntype, double lat, double lng, 
			String stationID, String regionName, String description) throws Exception {

		PooledConnection conn = factory.connect();

		String sql = getSql(0, networkID);

		int result = 0;

		PreparedStatement ps = conn.prepareStatement(sql);
		try {

			// With no stationID, the point ID's decimal text is used, so point 42 gets station ID
			// "42". setStation30 upper-cases it on write.
			GCNetworkStation point = new GCNetworkStation(pointID, stationID != null ? stationID : Long.toString(pointID));

			point.created = System.currentTimeMillis();

			point.attributes.regionname = regionName;
			point.attributes.dirntype = dirntype;
			point.attributes.description = description;

			point.getCoordinate().setLatLng(lat, lng);

			setStation30(point, null, userID, ps);

			result = ps.executeUpdate();

		} finally {
			factory.release(conn, ps, null);
		}

		return result;
	}

	/**
	 * Statement 2 binds userID then siteID and maps only the first row. No row gives null.
	 */
	@Override
	public GCNetworkStation getStation(OpenGeoNetworkID networkID, long userID, long siteID) throws Exception {

		PooledConnection conn = factory.connect();

		PreparedStatement ps = null;
		ResultSet rs = null;

		try {

			String sql = getSql(2, networkID);

			ps = conn.prepareStatement(sql);

			ps.setLong(1, userID);
			ps.setLong(2, siteID);

			rs = ps.executeQuery();

			if(!rs.next()) return null;

			return toStation30(rs);

		} finally {
			factory.release(conn, ps, rs);
		}
	}
	
	/**
	 * Looks up by ID alone with verifyOrgID set, which selects statement 4.
	 */
	@Override
	public GCNetworkStation getItem(OpenGeoNetworkID networkID, long siteID) throws Exception {
		return getStation(networkID, siteID, true);
	}
	
	@Override
	public List<GCNetworkStation> getItems(OpenGeoNetworkID networkID, Iterable<Long> IDs) throws Exception {
		ArrayList<GCNetworkStation> result = new ArrayList<>();
		// Runs one query per ID. IDs with no station are dropped, so the list can be shorter than
		// IDs but keeps their order.
		for(Long ID : IDs) {
			GCNetworkStation station = getItem(networkID, ID);
			if(station != null) result.add(station);
		}
		return result;
	}

	@Override
	public GCNetworkStation getStation(OpenGeoNetworkID networkID, long siteID, boolean verifyOrgID) throws Exception {

		PooledConnection conn = factory.connect();

		PreparedStatement ps = null;
		ResultSet rs = null;

		try {

			// verifyOrgID picks statement 4, otherwise statement 5. Both take siteID as their only
			// parameter.
			int sqlID = verifyOrgID ? 4 : 5;

			String sql = getSql(sqlID, networkID);

			ps = conn.prepareStatement(sql);

			ps.setLong(1, siteID);

			rs = ps.executeQuery();

			if(!rs.next()) return null;

			return toStation30(rs);

		} finally {
			factory.release(conn, ps, rs);
		}
	}

	/**
	 * Unlike the other queries, this one builds the table name from the network's state ID, "_"
	 * and the stations table name. It then fetches statement 113 with the org ID directly from
	 * factory.sql.
	 */
	protected GCNetworkStationList getAllWithinRadius(OpenGeoNetworkID networkID, int dirntype, CoordinateObject coordinate, double radiusM) throws Exception {
		LatLongCoordinate latLng = coordinate.getCoordinate(); 

		GCNetworkStationList result = new GCNetworkStationList();

		PooledConnection conn = factory.connect();

		PreparedStatement ps = null;
		ResultSet rs = null;

		try {

			String table = networkID.getStateID() + "_" + factory.stations.TABLE;

			String sql = factory.sql.getSql(113, table, networkID.orgID);

			ps = conn.prepareStatement(sql);

			// Longitude is bound before latitude, and radiusM goes fourth, to match the
			// placeholder order of statement 113.
			ps.setInt(1, dirntype);
			ps.setDouble(2, latLng.longitude);
			ps.setDouble(3, latLng.latitude);
			ps.setDouble(4, radiusM);

			rs = ps.executeQuery();

			loadStation30(rs, result);

		} finally {
			factory.release(conn, ps, rs);
		}

		return result;

	}

	private void insertStations(PooledConnection conn, OpenGeoNetworkID networkID, List<? extends GCNetworkStation> pointList, String chainID, long userID, Predicate<Long> callback) throws Exception {

		// Prepares statement 0 once and reuses it for each station in list order, running each
		// station as its own update.
		String sql = getSql(0, networkID);

		PreparedStatement ps = null;

		try {

			ps = conn.prepareStatement(sql);

			for(GCNetworkStation point : pointList) {

				setStation30(point, chainID, userID, ps);

				ps.executeUpdate();
				
				// the callback may stop the insertion by returning false
				if(callback != null && !callback.test(point.getAsLong())) break;
			}

		} finally {
			// Only the statement is released here because the connection belongs to the caller.
			factory.release(null, ps, null);
		}

	}

	/**
	 * Appends rather than replaces, so existing list entries are kept. The cursor must be
	 * positioned before the first row to map every row.
	 */
	protected static void loadStation30(ResultSet rs, List<GCNetworkStation> result) throws Exception {

		while(rs.next()) {
			
			GCNetworkStation station = toStation30(rs);

			result.add(station);
		}
	}

	/**
	 * Column 1 is the ID and column 7 the station ID. The overload below fills everything else.
	 */
	protected static GCNetworkStation toStation30(ResultSet rs) throws Exception {
		
		long id = rs.getLong(1);

		GCNetworkStation result = new GCNetworkStation(id, rs.getString(7));

		toStation30(rs, result);
		
		return result;
	}

	/**
	 * Reads columns 5 to 30 and leaves 2 to 4 and 20 unread. Each field sits one column later than
	 * its bind position in setStation30. For example, the timestamp is parameter 4 there and
	 * column 5 here, and latitude is parameter 29 there and column 30 here.
	 */
	protected static void toStation30(ResultSet rs, GCNetworkStation result) throws Exception {
		
		result.created = getTimestamp(rs, 5);
		result.setLevel(rs.getInt(6));
		
		result.attributes.dsc = rs.getString(8);
		result.attributes.devtype = rs.getInt(9);
		result.attributes.meastype = rs.getInt(10);
		result.attributes.dirntype = rs.getInt(11);
		
		result.attributes.regionname = rs.getString(12);
		result.attributes.urbanareaname= rs.getString(13);
		
		result.attributes.pathid = rs.getString(14);
		result.attributes.pathname = rs.getString(15);
		result.attributes.pathclass = rs.getInt(16);
		
		result.attributes.description = rs.getString(17);
		
		result.attributes.groupname = rs.getString(18);
		
		result.attributes.speedlimit_kph = rs.getDouble(19);
		// skip speedlimit_mph
		
		result.approaches.set(rs.getString(21));
		result.destinations.set(rs.getString(22));
		
		result.attributes.surfaceType = rs.getString(23);
		result.attributes.surfaceWidth = rs.getInt(24);
		
		// The count date is read as a java.sql.Date and kept as epoch milliseconds.
		result.attributes.count.setDate(rs.getDate(25).getTime());
		result.attributes.count.value = rs.getInt(26);
		result.attributes.count.pctcv = rs.getDouble(27);
		result.attributes.count.speed85pct = rs.getDouble(28);
		
		// setLatLng takes latitude first, so column 30 is passed before column 29, which holds
		// longitude.
		result.getCoordinate().setLatLng(rs.getDouble(30), rs.getDouble(29));
	}

	/**
	 * Binds all 29 insert parameters in a fixed order through the running idx. Adding or moving a
	 * field shifts every later parameter, so the change must be matched in the SQL and in
	 * toStation30. Most text fields go through toUpper, but chainID, dsc, approaches and
	 * destinations do not.
	 */
	private void setStation30(GCNetworkStation point, String chainID, long userID, PreparedStatement ps) throws SQLException {
		int idx = 1;

		ps.setLong(idx++, point.getAsLong());
		ps.setString(idx++, chainID);
		ps.setLong(idx++, userID);
		ps.setTimestamp(idx++, newTimestamp(point.created));

		ps.setInt(idx++, point.getLevel());
		ps.setString(idx++, toUpper(point.getStationID()));
		ps.setString(idx++, point.attributes.dsc);

		ps.setInt(idx++, point.attributes.devtype);
		ps.setInt(idx++, point.attributes.meastype);
		ps.setInt(idx++, point.attributes.dirntype);

		ps.setString(idx++, toUpper(point.attributes.regionname));
		ps.setString(idx++, toUpper(point.attributes.urbanareaname));
		
		ps.setString(idx++, toUpper(point.attributes.pathid));
		ps.setString(idx++, toUpper(point.attributes.pathname));
		ps.setInt(idx++, point.attributes.pathclass);

		ps.setString(idx++, toUpper(point.attributes.description));

		ps.setString(idx++, toUpper(point.attributes.groupname));

		ps.setDouble(idx++, point.attributes.speedlimit_kph);
		// Both speed limits are written, though only kph is read back.
		ps.setDouble(idx++, point.attributes.speedlimit_mph());

		ps.setString(idx++, point.approaches.toString());
		ps.setString(idx++, point.destinations.toString());

		ps.setString(idx++, toUpper(point.attributes.surfaceType));
		ps.setInt(idx++, point.attributes.surfaceWidth);

		ps.setDate(idx++, newDate(point.attributes.count.getTime()));
		// The count is written from adt() and read back into count.value.
		ps.setInt(idx++, point.attributes.count.adt());
		ps.setDouble(idx++, point.attributes.count.pctcv);
		ps.setDouble(idx++, point.attributes.count.speed85pct);

		ps.setDouble(idx++, point.getCoordinate().getLongitude());
		ps.setDouble(idx++, point.getCoordinate().getLatitude());
	}
}
