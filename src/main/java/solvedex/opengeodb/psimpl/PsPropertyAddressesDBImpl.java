/*
 * Reads and writes property addresses for one network through SQL statements fetched by number
 * with getSql. Each query method borrows a pooled connection, binds its parameters and turns the
 * rows into GCPropertyAddress objects. It then hands the connection, statement and result set back
 * to factory.release in a finally block. Most address queries share the row layout decoded by
 * toPropertyAddress15, and bulk writes go through an inserter that binds rows with
 * setPropertyAddress15. Streaming readers take a Predicate that receives each address and returns
 * false to stop early.
 */
package solvedex.opengeodb.psimpl;

import com.ixnovia.apputils.jdbc.PooledConnection;

import solvedex.opengeodb.OpenGeoNetworkID;
import solvedex.opengeodb.PsPropertyAddresses;
import solvedex.traffic.formats.CoordinateBoundingBox;
import solvedex.traffic.formats.CoordinateBoundingBoxImpl;
import solvedex.traffic.formats.LatLongCoordinate;
import solvedex.traffic.network.GCNetworkSegment;
import solvedex.traffic.network.GCNetworkSegmentList;
import solvedex.traffic.network.GCPropertyAddress;
import solvedex.traffic.network.GCPropertyAddressList;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.ToLongFunction;

public class PsPropertyAddressesDBImpl
		extends PsAbstractDBImpl
		implements PsPropertyAddresses {
	public PsPropertyAddressesDBImpl(PsOpenGeoDBFactory factories)
	{
		super(factories, "propertyaddresses", "sites_key");
	}
	protected String[] getCreateTables(OpenGeoNetworkID networkID)
	{
		return factory.sql.SQLCreateTable.PROPERTYADDRESSES(networkID.domain);
	}
	/**
	 * Reads one row whose columns 1 and 2 form the bottom-left corner and 3 and 4 the top-right,
	 * each pair passed in reverse order to setLatLng, so the query returns longitude before
	 * latitude; with no row the box comes back exactly as constructed.
	 */
	@Override public CoordinateBoundingBox getBounds(OpenGeoNetworkID networkID) throws Exception 
	{
		CoordinateBoundingBoxImpl result = new CoordinateBoundingBoxImpl();
		
		PooledConnection conn = factory.connect();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			String sql = getSql(41, networkID);
			ps = conn.prepareStatement(sql);
			rs = ps.executeQuery();
			if (rs.next())
			{
				result.bottomLeft().setLatLng(rs.getDouble(2), rs.getDouble(1));
				result.topRight().setLatLng(rs.getDouble(4), rs.getDouble(3));
			}
		}
		finally
		{
			factory.release(conn, ps, rs);
		}
        return result;
	}
	
	public GCPropertyAddress.PlaceInfoList getPostCodes(OpenGeoNetworkID networkID) throws Exception {
		PooledConnection conn = factory.connect();
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try
		{
			String sql = super.getSql(181, networkID);
			ps = conn.prepareStatement(sql);
			rs = ps.executeQuery();
			// Every row becomes a postcode/name pair through _toPlaceInfo, and the list is sorted
			// by name before it is returned.
			return _toPlaceInfo(rs).sortByName();
		}
		finally
		{
			factory.release(conn, ps, rs);
		}
	}
	public GCPropertyAddressList getAddressesNearTo(
			OpenGeoNetworkID networkID, 
			LatLongCoordinate coordinate, 
			double radiusM) throws Exception {
		PooledConnection conn = factory.connect();
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try
		{
			String sql = super.getSql(187, networkID);
			ps = conn.prepareStatement(sql);
			// Longitude is bound before latitude, and the radius goes third in metres.
			ps.setDouble(1, coordinate.getLongitude());
			ps.setDouble(2, coordinate.getLatitude());
			ps.setDouble(3, radiusM);
			rs = ps.executeQuery();
			return toPropertyAddresses15(networkID, rs);
		}
		finally
		{
			factory.release(conn, ps, rs);
		}
	}
	@Override
	public GCPropertyAddressList getAddressesWithin(
			OpenGeoNetworkID networkID, 
			Iterable<LatLongCoordinate> boundary) throws Exception {
		// The boundary is turned into polygon text and spliced into the SQL wherever "{2}" appears
		// instead of being bound, so the statement text differs for each boundary.
		String POLYGON = toPOLYGON(boundary);		
		String sql = getSql(188, networkID);
		sql = sql.replace("{2}", POLYGON);
		PooledConnection conn = factory.connect();
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try
		{
			ps = conn.prepareStatement(sql);
			rs = ps.executeQuery();
			return toPropertyAddresses15(networkID, rs);
		}
		finally
		{
			factory.release(conn, ps, rs);
		}
	}
	public GCPropertyAddressList getStreetsStartingWith(
			OpenGeoNetworkID networkID, 
			String streetName) throws Exception {
		PooledConnection conn = factory.connect();
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try
		{
			String sql = getSql(185, networkID);
			ps = conn.prepareStatement(sql);
			// Uppercasing and appending "%" turns the name into a prefix pattern, e.g. "main"
			// becomes "MAIN%"; rows carry only postcode, place name and street name.
			ps.setString(1, streetName.toUpperCase() + "%");
			rs = ps.executeQuery();
			GCPropertyAddressList result = new GCPropertyAddressList();
			while (rs.next())
			{
				// Rows have no address ID, so each result is built with ID 0 and only its place
				// and path names filled.
				GCPropertyAddress address = new GCPropertyAddress(0);
				address.place.postCode = rs.getString(1);
				address.place.name = rs.getString(2);
				address.path.name = rs.getString(3);
				
				result.add(address);
			}
			return result;
		}
		finally
		{
			factory.release(conn, ps, rs);
		}
	}

	/**
	 * Consumes the result set to its end, taking the postcode from column 1 and the place name
	 * from column 2.
	 */
	private GCPropertyAddress.PlaceInfoList _toPlaceInfo(ResultSet rs) throws Exception {
		GCPropertyAddress.PlaceInfoList result = new GCPropertyAddress.PlaceInfoList();
		while (rs.next())
		{
			GCPropertyAddress.PlaceInfo place = new GCPropertyAddress.PlaceInfo();
			place.postCode = rs.getString(1);
			place.name = rs.getString(2);
			
			result.add(place);
		}
		return result;
	}


	@Override
	public GCNetworkSegmentList getStreetsInPostcode(OpenGeoNetworkID networkID, String postCode) throws Exception
	{
		PooledConnection conn = factory.connect();
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try
		{
			String sql = getSql(184, networkID);
			ps = conn.prepareStatement(sql);
			ps.setString(1, postCode);
			rs = ps.executeQuery();
			return toGCNetworkSegmentList(rs);
		}
		finally
		{
			factory.release(conn, ps, rs);
		}
	}
	/**
	 * Only the path name from column 1 is kept, each segment built with ID 0.
	 */
	private GCNetworkSegmentList toGCNetworkSegmentList(ResultSet rs) throws SQLException {
		GCNetworkSegmentList result = new GCNetworkSegmentList();
		while (rs.next())
		{
			GCNetworkSegment segment = new GCNetworkSegment(0);
			segment.attributes.pathname = rs.getString(1);
			
			result.add(segment);
		}
		return result;
	}
	
	@Override
	public GCPropertyAddressList getAddressesInPostCodeAndStreet(OpenGeoNetworkID networkID, String postCode, String streetName) throws Exception {
		// A null postcode or street name gives an empty list without touching the database.
		if ((postCode == null) || (streetName == null))
		{
			return new GCPropertyAddressList();
		}
		PooledConnection conn = factory.connect();
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try
		{
			String sql = getSql(183, networkID);
			ps = conn.prepareStatement(sql);
			ps.setString(1, postCode);
			// The street name is uppercased while the postcode is bound as given.
			ps.setString(2, streetName.toUpperCase());
			rs = ps.executeQuery();
			return toPropertyAddresses15(networkID, rs);
		}
		finally
		{
			factory.release(conn, ps, rs);
		}
	}
	/**
	 * One prepared statement is re-executed for each source ID, skipping nulls, and all matching
	 * rows of every execution are appended to a single list; each ID is uppercased through toUpper
	 * before binding.
	 */
	@Override
	public GCPropertyAddressList getAddressesWithSourceID(OpenGeoNetworkID networkID, Iterable<String> sourceIDs) throws Exception 
	{
		PooledConnection conn = factory.connect();
		PreparedStatement ps = null;
		ResultSet rs = null;
		GCPropertyAddressList result = new GCPropertyAddressList();
		
		try
		{
			String sql = getSql(189, networkID);
			ps = conn.prepareStatement(sql);
			for (String sourceID : sourceIDs)
			{
				if (sourceID != null)
				{
					ps.setString(1, toUpper(sourceID));
					rs = ps.executeQuery();
					while (rs.next())
					{ 
						GCPropertyAddress address = toPropertyAddress15(networkID, rs);
						result.add(address);
					}
				}
			}
		}
		finally
		{
			factory.release(conn, ps, rs);
		}
		return result;
	}
	/**
	 * Looks up each ID with the same single-address statement as getItem and uses at most the
	 * first row. The count includes the address whose receiver call returned false, e.g. IDs 5, 6,
	 * 7 with a receiver rejecting 6 gives 2, while IDs with no row are not counted. A null ID
	 * throws on unboxing in setLong.
	 */
	public int getAddresses(
			OpenGeoNetworkID networkID, 
			Collection<Long> addressIDs, 
			Predicate<GCPropertyAddress> receiver) throws Exception
	{
		PooledConnection conn = factory.connect();
		PreparedStatement ps = null;
		ResultSet rs = null;
		int result = 0;

		try
		{
			String sql = getSql(180, networkID);
			ps = conn.prepareStatement(sql);

			for (Long ID : addressIDs)
			{
				ps.setLong(1, ID);
				
				rs = ps.executeQuery();
				try
				{
					if (rs.next())
					{
						result++;
						GCPropertyAddress address = toPropertyAddress15(networkID, rs);
						
						if (!receiver.test(address))
						{
							break;
						}
					}
				}
				finally
				{
					// Each result set is closed inside the loop, so the final release only has the
					// connection and statement left to hand back.
					rs.close();
				}
			}
		}
		finally
		{
			factory.release(conn, ps, null);
		}

		return result;
	}


	@Override
	public GCPropertyAddressList getAddressesInBuilding(
			OpenGeoNetworkID networkID, 
			GCPropertyAddress address) throws Exception
	{
		// All three parts are needed to identify a building; if any is missing the method returns
		// an empty list without a query.
		if ((address.place.postCode == null)
			|| (address.path.name == null)
			|| (!address.streetNumber.isSet()))
		{
			return new GCPropertyAddressList();
		}
		
		PooledConnection conn = factory.connect();
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try
		{
			String sql = getSql(186, networkID);
			ps = conn.prepareStatement(sql);
			ps.setString(1, address.place.postCode);
			// The check above tests path.name, but the bound value is the uppercased
			// path.toString().
			ps.setString(2, address.path.toString().toUpperCase());
			ps.setString(3, address.streetNumber.toUpperCase());
			rs = ps.executeQuery();
			return toPropertyAddresses15(networkID, rs);
		}
		finally
		{
			factory.release(conn, ps, rs);
		}
	}
	
	@Override
	public int addPropertyAddress(
			OpenGeoNetworkID networkID, 
			String chainID,
			long userID, 
			GCPropertyAddress address) throws Exception {
		
		int result = 0;
		return result;
	}
	
	/**
	 * A predicate that widens its bounding box to take in each address and always returns true, so
	 * a streaming read visits every row; the accumulated box stays in result.
	 */
	static class GCPropertyAddressBoundsCheck
		implements Predicate<GCPropertyAddress>
	{
		final CoordinateBoundingBoxImpl result = new CoordinateBoundingBoxImpl();
		@Override
		public boolean test(GCPropertyAddress point)
		{
			result.accept(point);
			return true;// keep going
		}
		
	}

	
	/**
	 * Returns the first row of the lookup by ID, or null when no row matches.
	 */
	@Override
	public GCPropertyAddress getItem(
			OpenGeoNetworkID networkID, 
			long ID) throws Exception {
		
		PooledConnection conn = factory.connect();
		PreparedStatement ps = null;
		ResultSet rs = null;

		try
		{
			String sql = getSql(180, networkID);
			ps = conn.prepareStatement(sql);
			ps.setLong(1, ID);
			rs = ps.executeQuery();
			if (rs.next())
			{
				return toPropertyAddress15(networkID, rs);
			}
			else
			{
				return null;
			}
		}
		finally
		{
			factory.release(conn, ps, rs);
		}
	}
	/**
	 * Calls getItem once per ID, so each ID borrows its own connection; IDs without a row are
	 * dropped and the rest keep their input order.
	 */
	public List<GCPropertyAddress> getItems(
			OpenGeoNetworkID networkID, 
			Iterable<Long> IDs) throws Exception {
		ArrayList<GCPropertyAddress> result = new ArrayList<GCPropertyAddress>();
		
		for (Long ID : IDs)
		{
			GCPropertyAddress address = this.getItem(networkID, ID);
			if (address != null)
			{
				result.add(address);
			}
		}
		return result;
	}
	/**
	 * Streams every row of statement 47 to the callback and returns how many the callback
	 * accepted.
	 */
	private int _getAllPropertyAddresses(
			OpenGeoNetworkID networkID, 
			Predicate<GCPropertyAddress> callback) throws Exception
	{
		PooledConnection conn = factory.connect();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try
		{
			String sql = getSql(47, networkID);
			ps = conn.prepareStatement(sql);
			rs = ps.executeQuery();
			return toPropertyAddress9(networkID, rs, callback);
		}
		finally
		{
			factory.release(conn, ps, rs);
		}
	}
	
	/**
	 * Column 1 is the ID, 3 the owner, 5 the creation time, 6 the level and 7 to 13 the text
	 * fields; 14 and 15 are longitude and latitude. Columns 2 and 4 are not read. The state is
	 * always copied from the network's domain rather than read from the row.
	 */
	private GCPropertyAddress toPropertyAddress15(OpenGeoNetworkID networkID, ResultSet rs) throws Exception
	{
		GCPropertyAddress result = new GCPropertyAddress(rs.getLong(1));
		result.state.copyFrom(networkID.domain);
		result.owner = rs.getLong(3);
		
		result.created = super.getTimestamp(rs, 5);
		result.setLevel(rs.getInt(6));
		result.sourceID = rs.getString(7);
		result.buildingInfo.set(rs.getString(8));
		result.streetNumber.set(rs.getString(9));
		result.path.set(rs.getString(10));
		result.place.name = rs.getString(11);
		result.place.postCode = rs.getString(12);
		result.regionname = rs.getString(13);
		
		result.getCoordinate().setLatLng(rs.getDouble(15), rs.getDouble(14));
		
		return result;
	}

	
	/**
	 * Binds fourteen parameters in a fixed order that the insert statement must match. A zero
	 * creation time is replaced by the current time. Every text value except the postcode is
	 * uppercased, and longitude is bound before latitude.
	 */
	private void setPropertyAddress15(GCPropertyAddress address, String chainID, long userID, PreparedStatement ps) throws Exception {
		int i = 1;
		ps.setLong(i++, address.getAsLong());
		ps.setString(i++, chainID);
		ps.setLong(i++, userID);
		ps.setTimestamp(i++, newTimestamp(address.created != 0 ? address.created : System.currentTimeMillis()));
		ps.setInt(i++, address.getLevel());
		ps.setString(i++, toUpper(address.sourceID));
		ps.setString(i++, toUpper(address.buildingInfo));
		ps.setString(i++, toUpper(address.streetNumber));
		ps.setString(i++, toUpper(address.path));
		ps.setString(i++, toUpper(address.place.name));
		ps.setString(i++, address.place.postCode);
		ps.setString(i++, toUpper(address.regionname));
		ps.setDouble(i++, address.getCoordinate().getLongitude());
		ps.setDouble(i++, address.getCoordinate().getLatitude());
	}
	
	/**
	 * Each call returns a fresh inserter tied to the given chain ID and user ID.
	 */
	@Override
	public ToLongFunction<GCPropertyAddress> newAddPropertyAddresses(
				OpenGeoNetworkID networkID, 
				String chainID,
				long userID) throws Exception
	{
		return new GCPropertyAddressInserter(this, networkID, chainID, userID);
	}

	/**
	 * Inserts one address per applyAsLong call through statement 182 and returns the new ID it
	 * assigned. updates accumulates the row counts reported by executeUpdate, and lastInsertions
	 * holds the latest count.
	 */
	static class GCPropertyAddressInserter
		extends PsSegmentsDBImpl.AbstractBulkInserter
		implements ToLongFunction<GCPropertyAddress>
	{
		// results
		private long updates = 0;
		private long lastInsertions = 0;

		private GCPropertyAddressInserter(
				PsPropertyAddressesDBImpl owner,
				OpenGeoNetworkID networkID, 
				String chainID,
				long userID) throws Exception
		{
			super(owner, networkID, chainID, userID, 182);
		}
		@Override
		public long applyAsLong(GCPropertyAddress address)
		{
			// The new ID is taken from the factory and written into the caller's address before
			// binding, so the address keeps that ID even when the insert fails.
			long result = parent.factory.nextID();
			try {
				address.setID(result);
				((PsPropertyAddressesDBImpl) parent).setPropertyAddress15(address, chainID, userID, ps);
				
				lastInsertions = executeUpdate();
			}
			catch (Exception e)
			{
				// ToLongFunction cannot throw checked exceptions, so failures are rethrown wrapped
				// in a RuntimeException.
				throw new RuntimeException(e);
			}
			updates += lastInsertions;
			return result;
		}
	}


	private GCPropertyAddressList toPropertyAddresses15(OpenGeoNetworkID networkID, ResultSet rs) throws Exception {
		GCPropertyAddressList result = new GCPropertyAddressList();
		toPropertyAddresses15(networkID, rs, result);
		return result;
	}
	protected void toPropertyAddresses15(OpenGeoNetworkID networkID, ResultSet rs, GCPropertyAddressList result) throws Exception {
		while (rs.next())
		{
			result.add(toPropertyAddress15(networkID, rs));
		}
	}
	/**
	 * Stops at the end of the rows or at the first address the callback rejects; unlike
	 * getAddresses the rejected one is not counted, e.g. accepting two rows and rejecting the
	 * third returns 2.
	 */
	protected int toPropertyAddress9(OpenGeoNetworkID networkID, ResultSet rs, Predicate<GCPropertyAddress> callback) throws Exception {
		int result = 0;
		
		while ((rs.next()) && callback.test(toPropertyAddress15(networkID, rs)))
		{
			result++;
		}
		return result;
	}
}
