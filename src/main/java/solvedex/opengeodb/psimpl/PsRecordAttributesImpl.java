/*
 * Stores and reads JSON-encoded attribute maps attached to records of the owner's table, keyed by
 * record type, record ID and an item ID string. They live in a per-network recordattributes table
 * whose name is built from the network's state ID, and every statement comes from the owner's
 * factory by number. A store deletes the rows already held for that record and item before
 * inserting the new one under a newly generated ID, so it replaces them rather than adding
 * alongside.
 */
package solvedex.opengeodb.psimpl;

import com.ixnovia.apputils.jdbc.PooledConnection;

import solvedex.JSONUtils;
import solvedex.opengeodb.OpenGeoNetworkID;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PsRecordAttributesImpl  {
	private final PsAbstractDBImpl owner;
	public PsRecordAttributesImpl(PsAbstractDBImpl owner)
	{
		this.owner = owner;
	}
	protected final String getRecordTypeName()
	{
		// The owner's table name serves as the record type, so attributes of different tables
		// sharing an ID stay apart.
		return owner.TABLE;
	}
	
	protected String getSql(int sqlID, OpenGeoNetworkID networkID)
	{
		String TABLE__RECORDATTRIBUTES = "recordattributes";
		return owner.factory.sql.getSql(sqlID, networkID.getStateID() + "_" + TABLE__RECORDATTRIBUTES, networkID.orgID);
	}

	/**
	 * Drops the table before recreating it with id, rectype, recid, filetype and filedata columns,
	 * so all existing rows are lost; its name comes from the domain with dots replaced by
	 * underscores.
	 */
	@SuppressWarnings("unused")
	private void createTable(OpenGeoNetworkID networkID) throws Exception
	{
		PooledConnection conn = owner.factory.connect();
		PreparedStatement ps = null;
		try
		{
			final String TABLE = networkID.domain.toString().replace('.', '_') + "_recordattributes";
			String sql = "DROP TABLE " + TABLE;
			ps = conn.prepareStatement(sql);
			ps.execute();
					
			sql = "CREATE TABLE " + TABLE + " (" +
					   "id BIGINT NOT NULL PRIMARY KEY, " +
					   "rectype VARCHAR(24) NOT NULL, " +
						   
					   "recid BIGINT NOT NULL, " +
					   "filetype VARCHAR(16) NOT NULL, " +
					   "filedata TEXT" +
					")";
			ps = conn.prepareStatement(sql);
			ps.execute();
		}
		finally
		{
			owner.factory.release(conn, ps, null);
		}
	}

	// itemID maps to ONE item of data, which is a map...
	
	public Map<String,Map<String,Object>> getAllItemInfo(OpenGeoNetworkID networkID, long ID) throws Exception
	{
	    PooledConnection conn = owner.factory.connect();
	    PreparedStatement ps = null;
	    try
	    {
					      	    	
		      	String sql = getSql(203, networkID);
		      	ps = conn.prepareStatement(sql);
		      	// Only the record type is bound here; the private overload binds the ID as the
		      	// second parameter, so one prepared statement can serve many IDs.
		      	ps.setString(1, getRecordTypeName());
				return getAllItemInfo(ps, ID);
	    }
	    finally
	    {
	    	owner.factory.release(conn, ps, null);
	    }
	}
	
	
	/**
	 * Maps each item ID from column 1 to the JSON parsed from column 2, a later row with the same
	 * item ID replacing an earlier one. Only the result set is released here, and the statement
	 * stays with the caller.
	 */
	private Map<String,Map<String,Object>> getAllItemInfo(PreparedStatement ps, long ID) throws Exception
	{
		    Map<String,Map<String,Object>> result = new HashMap<String,Map<String,Object>>();
			ResultSet rs = null;
		    try
		    {
		        ps.setLong(2, ID);
				rs = ps.executeQuery();
				while (rs.next())
				{
					String itemID = rs.getString(1);
					Map data = JSONUtils.stringToJSONObj(rs.getString(2));
					result.put(itemID, data);
				}
		    }
		    finally
		    {
		    	owner.factory.release(null, null, rs);
		    }
	
			return result;
	}
	
	
	/**
	 * Reuses one prepared statement for every ID; IDs without any rows are left out of the result
	 * map.
	 */
	public Map<Long,Map<String,Map<String,Object>>> getAllItemInfo(OpenGeoNetworkID networkID, List<Long> IDs) throws Exception
	{
	    Map<Long,Map<String,Map<String,Object>>> result = new HashMap<Long,Map<String,Map<String,Object>>>();
	    PooledConnection conn = owner.factory.connect();
	    PreparedStatement ps = null;
	    try
	    {
	    	String sql = getSql(203, networkID);
	      	ps = conn.prepareStatement(sql);
	      	ps.setString(1, getRecordTypeName());
			for (Long ID : IDs)
			{
				Map<String,Map<String,Object>> oneItem = getAllItemInfo(ps, ID.longValue());
				if ((oneItem != null) && (oneItem.size() > 0))
				{
					result.put(ID, oneItem);
				}
			}
	    }
	    finally
	    {
	    	owner.factory.release(conn, ps, null);
	    }

	    return result;
	}
	
	
	public Map<String,Object> getItemInfo(OpenGeoNetworkID networkID, long ID, String itemID) throws Exception
	{
		PooledConnection conn = owner.factory.connect();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try
		{
	      	String sql = getSql(200, networkID);
	      	ps = conn.prepareStatement(sql);
	      	
	      	ps.setString(1, getRecordTypeName());
	      	ps.setLong(2, ID);
	      	ps.setString(3, itemID);

			rs = ps.executeQuery();
			// Returns null when no row matches; otherwise only the first row's JSON is parsed.
			if (!rs.next()) return null;
			return JSONUtils.stringToJSONObj(rs.getString(1));
		}
		finally
		{
			owner.factory.release(conn, ps, rs);
		}
	}
	
    
	/**
	 * Returns the number of rows deleted, not inserted. A null JSON string is stored as SQL NULL.
	 */
	public int storeItemInfo(OpenGeoNetworkID networkID, long geoID, String itemID, Map<String,Object> values) throws Exception
	{
		String filedata = JSONUtils.toString(values);
		int deletedItems = 0;
		PooledConnection conn = owner.factory.connect();
		try
		{
			// The new row ID is generated on the same connection before the old rows are deleted.
			long nextID = owner.GEN_ID(conn, 1);
			
			// delete existing items with the same record and item ID
			deletedItems = deleteItemInfo(conn, networkID, geoID, itemID);
			
			PreparedStatement ps = null;
			try
			{
				String sql = getSql(202, networkID);
		      	ps = conn.prepareStatement(sql);

				ps.setLong(1, nextID);
				ps.setString(2, getRecordTypeName());
				ps.setLong(3, geoID);
				ps.setString(4, itemID);
				if (filedata != null)
				{
					ps.setString(5, filedata);
				}
				else
				{
					ps.setNull(5, java.sql.Types.VARCHAR);
				}
				ps.executeUpdate();
			}
			finally
			{
				owner.factory.release(null, ps, null);
			}
		}
		finally
		{
			owner.factory.release(conn, null, null);
		}
		return deletedItems;
	}
	public int deleteItemInfo(OpenGeoNetworkID networkID, long ID, String itemID) throws Exception
	{
		PooledConnection conn = owner.factory.connect();
		try
		{
			return deleteItemInfo(conn, networkID, ID, itemID);
		}
		finally
		{
			owner.factory.release(conn, null, null);
		}
	}
	/**
	 * Runs on the caller's connection so storeItemInfo can delete and insert on one connection;
	 * releases only its own statement.
	 */
	private int deleteItemInfo(PooledConnection conn, OpenGeoNetworkID networkID, long ID, String itemID) throws Exception
	{
		PreparedStatement ps = null;
		try
		{
			String sql = getSql(201, networkID);
	      	ps = conn.prepareStatement(sql);
	      	ps.setString(1, getRecordTypeName());
	      	ps.setLong(2, ID);
	      	ps.setString(3, itemID);
			
	      	return ps.executeUpdate();
		}
		finally
		{
			owner.factory.release(null, ps, null);
		}
	}
}
