/*
 * Stores and queries statistic rows in a domain-specific table, each row holding eight index
 * columns, an annual value and twelve monthly values. Inserts write only the index and the annual
 * value. Reads select all 21 columns through getFields21 and map each row with toResult21, and
 * deletes remove whole batches by batch ID. The hour and TC columns use SQL NULL for a missing
 * value, which the reader maps back to -1, and the statistic type is stored as its enum ordinal.
 */
package solvedex.opengeodb.psimpl;

import com.ixnovia.apputils.jdbc.PooledConnection;

import solvedex.gcfuri.protocol.GCFDomain;
import solvedex.opengeodb.OpenGeoNetworkID;
import solvedex.opengeodb.PsStatistics;
import solvedex.opengeodb.statistics.OpenGeoDBStatistic;
import solvedex.opengeodb.statistics.OpenGeoDBStatisticList;
import solvedex.opengeodb.statistics.TypeOfStatisticEnum;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

public class PsStatisticsDBImpl extends PsAbstractDBImpl implements PsStatistics {
	
	protected PsStatisticsDBImpl(PsOpenGeoDBFactory factory) {
		super(factory, "statistics", "statistics_key");
	}

	@Override
	protected String[] getCreateTables(OpenGeoNetworkID networkID) {
		return getCreateTables(networkID.domain);
	}

	private String[] getCreateTables(GCFDomain domain) {
		return new String[] { factory.sql.SQLCreateTable.STATISTICS(domain) };
	}
	
	/**
	 * This column order fixes the indices used by setIndex8 and toResult21: columns 1 to 8 are the
	 * index, 9 is the annual value, and 10 to 21 are the months.
	 */
	private String getFields21() {
		return "id, refid, year, stat, stattype, hour, TC, batchid, V00_00, V01_00, V02_00, V03_00, V04_00, V05_00, V06_00, V07_00, V08_00, V09_00, V10_00, V11_00, V12_00";
	}
	
	@Override
	public long addAnnualValue(OpenGeoNetworkID networkID, OpenGeoDBStatistic.OpenGeoDBStatisticIndexing index, double annualValue) throws Exception {
		
		String table = factory.sql.SQLCreateTable.STATISTICS_TABLE(networkID.domain);
		
		String sql = "INSERT INTO " + table + " (id, refid, year, stat, stattype, hour, TC, batchid, V00_00) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";
		
		// The new record ID is written into the caller's index. The method itself returns the row
		// count from executeUpdate, not this ID.
		index.recid = factory.nextID();
		
		PreparedStatement ps = null;
		PooledConnection conn = factory.connect();
		
		try {
			
			ps = conn.prepareStatement(sql);
			
			ps.setLong(1, index.recid);
			ps.setLong(2, index.referenceid);
			ps.setInt(3, index.year);
			ps.setString(4, super.toUpper(index.stat));
			// The type is stored as its ordinal, so reordering TypeOfStatisticEnum changes how
			// existing rows are read back.
			ps.setInt(5, index.stattype.ordinal());
			
			// Negative hour or TC is stored as SQL NULL; on read, NULL is turned back into -1.
			if(index.hour > -1) ps.setInt(6, index.hour);
			else ps.setNull(6, Types.INTEGER);
				
			if(index.TC > -1) ps.setInt(7, index.TC);
			else ps.setNull(7, Types.INTEGER);
			
			ps.setLong(8, index.batchid);
			ps.setDouble(9, annualValue);
			
			return ps.executeUpdate();
			
		} finally {
			factory.release(conn, ps, null);
		}
	}
	
	/**
	 * Returns the distinct years for the reference in ascending order, or an empty list when it
	 * has none.
	 */
	@Override
	public List<Integer> getYears(OpenGeoNetworkID networkID, long refID) throws Exception {
		List<Integer> result = new ArrayList<Integer>();
		
		String table = factory.sql.SQLCreateTable.STATISTICS_TABLE(networkID.domain);
		
		String sql = "SELECT DISTINCT year FROM " + table + " WHERE refid = ? ORDER BY year";
		
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		PooledConnection conn = factory.connect();
		
		try {
			
			ps = conn.prepareStatement(sql);
			ps.setLong(1, refID);
			
			rs = ps.executeQuery();
			
			while(rs.next()) result.add(rs.getInt(1));
			
		} finally {
			factory.release(conn, ps, rs);
		}
		
		return result;
	}
	
	/**
	 * Returns all statistics of one reference and year in the order the database yields them.
	 */
	@Override
	public OpenGeoDBStatisticList getForYear(OpenGeoNetworkID networkID, long refID, int year) throws Exception {
		
		String table = factory.sql.SQLCreateTable.STATISTICS_TABLE(networkID.domain);
		
		String sql = "SELECT " + getFields21() + " FROM " + table + " WHERE refid = ? AND year = ?";
		
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		PooledConnection conn = factory.connect();
		
		try {
			
			ps = conn.prepareStatement(sql);
			ps.setLong(1, refID);
			ps.setInt(2, year);
		
			rs = ps.executeQuery();
			
			return getResult21(rs);
			
		} finally {
			factory.release(conn, ps, rs);
		}
	}
	
	@Override
	public OpenGeoDBStatisticList getForYear(OpenGeoNetworkID networkID, long refID, int year, String[] statsOR) throws Exception {
		
		// one bound parameter per requested statistic
		int statCount = statsOR != null ? statsOR.length : 0;
		// For three stats the list is "?, ?, ?", and they bind to parameters 3, 4 and 5. A null
		// array counts as no stats.
		StringBuilder IDstring = new StringBuilder();
		for(int i = 0; i < statCount; i++) {
			if(i > 0) IDstring.append(", ");
			IDstring.append('?');
		}
		
		String table = factory.sql.SQLCreateTable.STATISTICS_TABLE(networkID.domain);
		
		String sql = "SELECT " + getFields21() + " FROM " + table + " WHERE refid = ? AND year = ? AND stat IN (" + IDstring +")";
		
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		PooledConnection conn = factory.connect();
		
		try {

			ps = conn.prepareStatement(sql);
			ps.setLong(1, refID);
			ps.setInt(2, year);
			// Statistic parameters start at index 3, after refid and year, and are upper-cased
			// like the values stored by addAnnualValue.
			for(int i = 0; i < statCount; i++) ps.setString(3 + i, super.toUpper(statsOR[i]));
		
			rs = ps.executeQuery();
			
			return getResult21(rs);
			
		} finally {
			factory.release(conn, ps, rs);
		}
	}
	
	/**
	 * Removes every row of the batch, whatever its reference or year, and returns the number of
	 * rows removed.
	 */
	@Override
	public int deleteBatchID(OpenGeoNetworkID networkID, long batchID) throws Exception {
		
		String table = factory.sql.SQLCreateTable.STATISTICS_TABLE(networkID.domain);
		
		String sql = "DELETE FROM " + table + " WHERE batchid = ?";
		
		PreparedStatement ps = null;
		PooledConnection conn = factory.connect();
		
		try {
			
			ps = conn.prepareStatement(sql);
			ps.setLong(1, batchID);
			
			return ps.executeUpdate();
			
		} finally {
			factory.release(conn, ps, null);
		}
	}
	
	/**
	 * Returns an empty list when no rows match.
	 */
	private OpenGeoDBStatisticList getResult21(ResultSet rs) throws SQLException {
		OpenGeoDBStatisticList result = new OpenGeoDBStatisticList();
		
		while(rs.next()) result.add(toResult21(rs));
		
		return result;
	}
	
	private void setIndex8(ResultSet rs, OpenGeoDBStatistic.OpenGeoDBStatisticIndexing result) throws SQLException {
		result.recid = rs.getLong(1);
		result.referenceid = rs.getLong(2);
		result.year = rs.getInt(3);
		result.stat = rs.getString(4);
		// An ordinal outside the enum's range throws ArrayIndexOutOfBoundsException.
		result.stattype = TypeOfStatisticEnum.values()[rs.getInt(5)];
		result.hour = rs.getInt(6);
		// getInt returns 0 for NULL, so wasNull is what tells a missing hour apart from hour 0.
		if(rs.wasNull()) result.hour = -1;
		result.TC = rs.getInt(7);
		if(rs.wasNull()) result.TC = -1;
		result.batchid = rs.getLong(8);
	}
	
	private OpenGeoDBStatistic toResult21(ResultSet rs) throws SQLException {
		
		OpenGeoDBStatistic result = new OpenGeoDBStatistic();
		setIndex8(rs, result.index);
		
		// Column 9, V00_00, is the annual value that addAnnualValue writes.
		result.value = rs.getDouble(9);
		
		// For m = 0 this reads column 10 (V01_00), and for m = 11 it reads column 21 (V12_00).
		for(int m = 0; m < 12; m++) result.setMonthValue(m, rs.getDouble(10 + m)); // fill in monthly stats
		
		return result;
	}
}
