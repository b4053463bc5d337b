/*
 * Keeps a registry table, db_reg, that maps a database name to a server, a directory and a
 * description, and turns its rows into JDBC managers. init reads the connection type, driver and
 * credentials from configuration, and each registry lookup then copies those shared settings onto
 * the DBRegistry it builds. Numeric names are location ids and other names are tally site groups,
 * so getVBVDB keeps only the names that parse as int. loadDB caches one JdbcManager per registered
 * name in DataSourceManager and falls back to the "tallies" manager when no row matches. The
 * static dumpRecords method and DBField stream any result set to a DBRecordReceiver.
 */
package com.wellalin.traffic.ps;

import bias.app.BIAS;
import bias.app.BIASConfiguration;

import com.wellalin.traffic.ApplicationCustomizationFactory;
import com.wellalin.traffic.DBRegistry;
import com.wellalin.traffic.WimnetServiceImpl;
import com.ixnovia.apputils.jdbc.DataSourceManager;
import com.ixnovia.apputils.jdbc.JdbcManager;
import com.ixnovia.apputils.jdbc.PooledConnection;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;

public class PsDBRegistry implements PsInitializable {
	public static final String LOCALHOST="127.0.0.1";
	public static final String TALLIES_DB_ALIAS="tallies";
	
	/**
	 * These defaults stay until init replaces them, and they apply to every DBRegistry built by
	 * getDB, not to the registry's own connection.
	 */
	private JdbcManager.DBTYPE VBVjdbcType=JdbcManager.DBTYPE.interbase;
	private String VBVjdbcDriver="interbase.interclient.Driver";	
	private String VBVusername="sysdba";
	private String VBVpassword="masterkey";
	/**
	 * Timeout given to each DBRegistry: 3600 * 1000 = 3,600,000, held as a long.
	 */
	private long MAX_QUERY_TIME=3600 * 1000L;	// 1 hr

	@Override
	public void programOptionsSet(ApplicationCustomizationFactory customizations) throws Exception {
		// do nothing
	}

	@Override
	public void init(WimnetServiceImpl wimnetServiceImpl) throws Exception {
		BIAS.getConfiguration();
		
		try {
			// valueOf throws on a null or unknown name, and the catch then also skips the driver
			// line, so the driver keeps its default whenever the type is unusable.
			VBVjdbcType=JdbcManager.DBTYPE.valueOf(BIASConfiguration.getProperty("vbvdatabase.jdbctype"));
			VBVjdbcDriver=BIASConfiguration.getProperty("vbvdatabase.driver");							
		}
		catch(Exception e) {
			// missing or invalid settings are ignored
		}
		
		String pUnValue = BIASConfiguration.getProperty("vbvdatabase.username");
		String pPwValue = BIASConfiguration.getProperty("vbvdatabase.password");				
		// Username and password are replaced only as a pair, so if either one is missing both
		// defaults stay.
		if(pUnValue!=null && pPwValue!=null) {
			VBVusername=pUnValue;
			VBVpassword=pPwValue;
		}
	}

	@Override
	public void start() throws Exception {
	}
	
	/*
	 *  Public API
	 */

	public int countVBVDB() throws Exception {
		String SQL_COUNT="SELECT COUNT(db_address) FROM db_reg";
		int result=0;
		// Each method here borrows a pooled connection for the registry alias and returns it in
		// finally, so it is released even when an exception is thrown.
		PooledConnection conn=DataSourceManager.get(this, PsBase.getDBAlias());		
		PreparedStatement st = null;
		ResultSet rs=null;
		try {
			st = conn.prepareStatement(SQL_COUNT);		
			rs=st.executeQuery();
			// COUNT normally yields one row, and result stays 0 only if none comes back.
			if(rs.next()) {
				result=rs.getInt(1);
			}
		}
		finally {
			DataSourceManager.release(conn, st, rs);
		}
		
		return result;
	}
	
	public DBRegistry getDB (int id) throws Exception {
		// Registry names are strings, so location 42 is looked up as "42".
		return getDB(Integer.toString(id));
	}
	
	public DBRegistry getDB (String name) throws Exception {
		DBRegistry result=null;
		String SQL_GET="SELECT db_server, db_address, db_description FROM db_reg WHERE db_name = ?";
		PooledConnection conn=DataSourceManager.get(this, PsBase.getDBAlias());		
		PreparedStatement st = null;
		ResultSet rs=null;
		try {
			st = conn.prepareStatement(SQL_GET);
			st.setString(1, name);
			rs=st.executeQuery();
			// Only the first matching row is used, and with no match the method returns null,
			// which loadDB treats as not registered.
			if(rs.next()) {
				result=new DBRegistry(VBVjdbcType);
				result.setDriver(VBVjdbcDriver);
				result.setUserName(VBVusername);
				result.setPassword(VBVpassword);
				result.setServerName(rs.getString(1));
				// db_address holds the directory path, and setDirectory receives it together with
				// the name.
				result.setDirectory(rs.getString(2), name);
				result.setDescription(rs.getString(3));
				result.setTimeout(MAX_QUERY_TIME);
			}
		}
		finally {
			DataSourceManager.release(conn, st, rs);
		}
		
		return result;
	}
	
	public void newVBV (File directory, int locid, String description) throws Exception {
		insertDB(LOCALHOST, Integer.toString(locid), directory, description);
	}
	
	public void unregisterTallyDB (String siteGroup) throws Exception {
		unregisterDB(siteGroup);
	}
	
	public void unregisterVBV (int locid) throws Exception {
		unregisterDB(String.valueOf(locid));
	}
	
	
	/**
	 * Deleting a name that is not registered affects no rows, and this code raises nothing for
	 * that case.
	 */
	private void unregisterDB (String dbName) throws Exception {
		String SQL_UNREGISTER_DB="DELETE FROM db_reg WHERE db_name = ?";

		PooledConnection conn=DataSourceManager.get(this, PsBase.getDBAlias());
		PreparedStatement ps = null;
		try {
			ps=conn.prepareStatement(SQL_UNREGISTER_DB);
			ps.setString(1, dbName);
			ps.executeUpdate();
		}
		finally {
			DataSourceManager.release(conn, ps, null);
		}
	}
	
	private void insertDB (String server, String name, File folder, String description) throws Exception {
		String SQL_INSERT="INSERT INTO db_reg (db_server, db_name, db_address, db_description) VALUES (?, ?, ?, ?)";
		PooledConnection conn=DataSourceManager.get(this, PsBase.getDBAlias());		
		PreparedStatement st = null;
		try {
			st = conn.prepareStatement(SQL_INSERT);
			st.setString(1, server);
			st.setString(2, name);		
			// The absolute path is stored, so the entry does not depend on the process's working
			// directory.
			st.setString(3, folder.getAbsolutePath());
			st.setString(4, description);			
			st.executeUpdate();
		}
		finally {
			DataSourceManager.release(conn, st, null);
		}
	}
	
	/**
	 * Try the registered VBV DB first, else fall back to the 'tallies' database.
	 */
	public JdbcManager loadDB(int locid) throws Exception {
		JdbcManager result = loadDB(Integer.toString(locid));
		return result;
	}

	/**
	 * Try the registered VBV DB first, else fall back to the 'tallies' database.
	 */
	public synchronized JdbcManager loadDB(String id) throws Exception {
		JdbcManager jdbc=null;

		DBRegistry db=getDB(id);
		
		if (db!=null){
			// The DBRegistry name is the cache key, so repeated loads of one registered database
			// reuse one JdbcManager.
			jdbc=DataSourceManager.getJdbc(db.getName());
			
			if (jdbc==null){
				jdbc=new JdbcManager(db.getName(), db.getDescription(), db.getDBType(), db.getDriver(), db.getIBUrl(), db.getUserName(), db.getPassword(), db.getTimeout(), false);
				DataSourceManager.addJdbc(jdbc);
			}
			
		} 
		else {
			// This still returns null if no "tallies" manager has been added to DataSourceManager.
			jdbc=DataSourceManager.getJdbc("tallies");
		}
		
		return jdbc;
	}

	public void updateVBV (int locid, String directory) throws Exception {
		String SQL_UPDATE="UPDATE db_reg SET db_address = ? WHERE db_name = ?";
		PooledConnection con=DataSourceManager.get(this, PsBase.getDBAlias());
		PreparedStatement st = null;
		try {		
			st = con.prepareStatement(SQL_UPDATE);
			st.setString(1, directory);
			// The stored name is the decimal text of locid, which matches what newVBV inserts.
			st.setString(2,""+locid);
			st.executeUpdate();		
		}
		finally {
			DataSourceManager.release(con, st, null);
		}
	}
	
	public int[] getVBVDB() throws Exception {
		String SQL_GET="SELECT db_name FROM db_reg";
		PooledConnection pc = DataSourceManager.get(this, PsBase.getDBAlias());
		PreparedStatement ps = null;
		ResultSet rs=null;
		try {
			ps=pc.prepareStatement(SQL_GET);
			ArrayList<String> cache=new ArrayList<String>();
			rs=ps.executeQuery();
			// For example, names "12", "north" and "7" give the array {12, 7}, in result-set
			// order.
			while(rs.next()) {
				String name=rs.getString(1);
				try {
					Integer.parseInt(name);
					cache.add(name);
				}
				catch(NumberFormatException e) {
					// tally entries registered by site group name are not VBV locations
				}
			}
			int[] result=new int[cache.size()];
			for(int i =0; i < result.length; i++) {
				// Only db_name values that parse as an int were cached above.
				result[i]=Integer.parseInt(cache.get(i));
			}		
			return result;
		}
		finally {
			DataSourceManager.release(pc, ps, rs);
		}
	}
	
	/**
	 * 
	 * @param database name of the database to query
	 * @param tableName name of the table to query
	 * @return the number of records in this table
	 * @throws Exception
	 */
	public int countRecords(String database, String tableName) throws Exception {
		PooledConnection pc=DataSourceManager.get(this, database);
		PreparedStatement ps=null;
		ResultSet rs=null;		
		try {
			ps=pc.prepareStatement("SELECT COUNT(*) FROM "+tableName);
			rs=ps.executeQuery();
			// An empty result yields 0.
			if(!rs.next()) {
				return 0;
			}
			return rs.getInt(1);
		}
		finally {
			DataSourceManager.release(pc, ps, rs);
		}		
	}

	public void dumpRecords(String database, String tableName, DBRecordReceiver receiver) throws Exception {
		PooledConnection pc=DataSourceManager.get(this, database);
		PreparedStatement ps=null;
		ResultSet rs=null;
		try {
			ps=pc.prepareStatement("SELECT * FROM "+tableName);
			rs=ps.executeQuery();
			dumpRecords(rs, receiver);
		}
		finally {
			DataSourceManager.release(pc, ps, rs);
		}
	}
	
	/**
	 * Passes every row of the result set to the receiver until it asks to stop.
	 */
	public static void dumpRecords(ResultSet rs, DBRecordReceiver receiver) throws Exception {
		// Column names are read once, and onStart sees them and the metadata before any row, even
		// when the result is empty.
		String[] fieldNames=toFieldNames(rs);
		
		receiver.onStart(fieldNames, rs.getMetaData());
		
		while(rs.next()) {
			// A fresh DBField is made for each column of each row, so receivers may keep rows; a
			// SQL NULL leaves both DBField fields null, and its toString then returns null.
			DBField[] row=new DBField[fieldNames.length];
			for(int i=0; i < fieldNames.length; i++) {
				row[i]=new DBField();
				Object o=rs.getObject(i+1);
				if(null!=o) {
					if(o instanceof byte[]) {
						row[i].setByteArray((byte[])o);
					}
					else {
						row[i].set(o);
					}
				}
			}
			
			// Returning false stops reading early, and the caller's finally still releases the
			// result set.
			boolean continueProcessing=receiver.receiveRec(row);
			if(!continueProcessing) {
				break;
			}
		}	
	}
	
	public static String[] toFieldNames(ResultSet rs) throws Exception {		  
		 ResultSetMetaData rsmd = rs.getMetaData();
		 int numberOfColumns = rsmd.getColumnCount();
		 String[] data = new String[numberOfColumns];
		 for (int i = 1; i <= numberOfColumns; ++i) {
			 // JDBC columns are 1-based and the array is 0-based, so column 1 lands in data[0].
			 data[i-1]=rsmd.getColumnName(i);
		 }  
		 return data;		
	}
	
	/**
	 * Callback pair for dumpRecords: onStart is called once, then receiveRec is called for each
	 * row in result order.
	 */
	public interface DBRecordReceiver {
		
		public void onStart(String[] fieldNames, ResultSetMetaData rsmd);
		
		/**
		 * @return true if this receiver wishes for this operation to continue
		 */
		public boolean receiveRec(DBField[] um) throws Exception;		
	}
	
	public static class DBField {
		/**
		 * Holds the column value exactly as getObject returned it; arrayString is set only for
		 * byte arrays.
		 */
		public Object asNative;
		public String arrayString;
		
		public final static int BLOB_DISPLAY_LEN=256;
		/**
		 * Stores the BLOB; if it starts with an ASCII byte, its first BLOB_DISPLAY_LEN bytes
		 * are kept as display text, otherwise the display text is "BLOB".
		 */
		public void setByteArray(byte[] b) {
			set(b);
			// An empty array leaves arrayString null, so toString falls back to the array object's
			// own toString.
			if(b.length > 0) {
				// Java bytes are signed, so b[0] < 0 covers the values 128 to 255; for example, a
				// first byte of 0x41 gives text and 0xFF gives "BLOB".
				if(b[0] < 0 || b[0] > 127) {
					arrayString="BLOB";
				}
				else {
					String sb=null;
					// For example, 300 bytes starting with an ASCII letter keep only bytes 0 to
					// 255 as text, decoded with the platform default charset, while the full array
					// stays in asNative.
					if(b.length <= BLOB_DISPLAY_LEN) {
						sb=new String(b);
					}
					else {
						sb=new String(b, 0, BLOB_DISPLAY_LEN); 
					}
					arrayString=sb;
				}
			}
		}
		
		public String toString() {
			// Display text takes precedence over the native value.
			if(null!=arrayString) {
				return arrayString;
			}
			if(null!=asNative) {
				return asNative.toString();
			}
			return null;			
		}
		
		public void set(Object value) {
			asNative=value;
		}
		
	}

	public String toString() {
		return "PsDBRegistry";
	}


}
