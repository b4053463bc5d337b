/*
 * Links traffic monitoring sites to road segments through a "ref_segmentid" property row in
 * SITEPROPS, and reads those links back joined with SITES and the annualstats table. init must run
 * first: it stores the current-segments object, whose connection pool backs getConnection and
 * release, and the service that supplies the PS site for station lookups. Each attach call first
 * runs the detach query for the site, then its own statement. The publication queries filter
 * annualstats by year, stat property and locid -1. They return results as lists, maps or station
 * lists, or push them into a caller's segment list or callback.
 */
package com.wellalin.traffic.sectioncomp.dbimpl;

import com.wellalin.traffic.WimnetServiceImpl;
import com.wellalin.traffic.common.StationList;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.ps.PsSiteSearchKey;
import com.wellalin.traffic.ps.PsSiteSingleStationSearchKey;
import com.wellalin.traffic.ps.QueryStringResource;
import com.wellalin.traffic.ps.StandardPsSite;
import com.wellalin.traffic.sectioncomp.NetworkTrafficSegmentList;
import com.wellalin.traffic.sectioncomp.PsStationSegmentAttachments;
import com.wellalin.traffic.sectioncomp.PsStationSegments;
import com.wellalin.traffic.sectioncomp.SectionAnnualStats;
import com.wellalin.traffic.sectioncomp.SectionPubComputer;
import com.wellalin.traffic.sectioncomp.VCW;
import com.ixnovia.apputils.jdbc.PooledConnection;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PsStationSegmentsImpl implements PsStationSegments, PsStationSegmentAttachments
{
	
	/**
	 * Source of the PS site used by getPsSite and by getSegmentsAttachedToLRSID; null until init
	 * runs.
	 */
	private WimnetServiceImpl service;
	/**
	 * Owns the database connections; getConnection and release delegate to it, so any database
	 * method called before init throws a NullPointerException.
	 */
	private PsSegmentsCurrentImpl ps;
	
	private StandardPsSite getPsSite()
	{
		return (StandardPsSite)service.getPs().getPsSite();
	}
	
	
	/**
	 * The client segment ID reference in SITEPROPS table
	 */
	private static String REF_SEGMENTID = "ref_segmentid";
	
	/**
	 * Has no parameters, so it can be nested inside other prepared queries without shifting their
	 * parameter positions.
	 */
	private String SITEIDS_WITH_SEGMENTS = "SELECT s.site_id FROM SITES s INNER JOIN SITEPROPS sp ON s.site_id = sp.site_id WHERE sp.sp_name = '"+REF_SEGMENTID+"'";
	
	/**
	 * Same join as SITEIDS_WITH_SEGMENTS but yields owner (station) IDs, which is what
	 * annualstats.stationid is compared against.
	 */
	private String STATIONIDS_WITH_SEGMENTS = "SELECT s.site_ownerid FROM SITES s INNER JOIN SITEPROPS sp ON s.site_id = sp.site_id WHERE sp.sp_name = '"+REF_SEGMENTID+"'";
	
	protected static final String SEGMENTIDS_WITH_STATIONS = "SELECT DISTINCT(sp.sp_value) FROM siteprops sp INNER JOIN SITES s ON s.site_id = sp.site_id WHERE sp.sp_name = '"+REF_SEGMENTID+"'";
	
	/**
	 * Takes two parameters, year then stat, and only looks at rows with locid -1.
	 */
	private String STATIONS_WITH_PUBSTAT = "SELECT DISTINCT(stationid) FROM annualstats WHERE locid = -1 AND asyear = ? AND asproperty = ?";
	
	
	/**
	 * Returns owner ID, LRS ID, LRS DFO and segment value in columns 1 to 4. Its only placeholders
	 * are the two from STATIONS_WITH_PUBSTAT, so callers bind year as parameter 1 and stat as
	 * parameter 2.
	 */
	private String STATIONS_WITH_SEGMENTS_AND_PUBSTAT = 
	
		"SELECT s.site_ownerid, s.lrs_id, s.lrs_dfo, sp.sp_value "+
		"FROM SITES s, SITEPROPS sp "+
		"WHERE (s.site_id = sp.site_id AND sp.sp_name = '"+REF_SEGMENTID+"') "+
		"AND s.site_id IN ("+SITEIDS_WITH_SEGMENTS+") "+
        "AND s.site_ownerid IN ("+STATIONS_WITH_PUBSTAT+")"
        ;
        
		
	/**
	 * Takes a single LRS ID parameter and returns site ID, owner ID and segment value, in the
	 * order CallBackStationsOnSegments.foundStation receives them.
	 */
	private String SITEIDS_WITH_SEGMENTS_WITH_LRS = 
	
		"SELECT s.site_id, s.site_ownerid, sp.sp_value "+
		"FROM SITES s INNER JOIN SITEPROPS sp ON s.site_id = sp.site_id "+
		"WHERE sp.sp_name = '"+REF_SEGMENTID+"' "+
		"AND sp.sp_value IN (SELECT DISTINCT(s_cseg_id) FROM segments_current WHERE lrs_id = ?)"	        
		;			
	
	
	
	public void init(SectionPubComputer.PsSegmentInit initObject) throws Exception
	{
		ps = (PsSegmentsCurrentImpl)initObject.getCurrentSegments();
	    service = initObject.getService();
	}
	
	
	/**
	 * Reads result column 2 from query 23, which must take the property name as parameter 1 and
	 * the client segment ID as parameter 2.
	 */
	public List<String> getStationsAttachedToSegment(String segmentClientID) throws Exception
	{
		return getStationsAttachedToSegmentClientID(QueryStringResource.getQuery(23), segmentClientID, 2);
	}
	
	/**
	 * Does not read SITEPROPS: each station found for the LRS ID becomes its own
	 * SectionAnnualStats, with lrsID passed for both ID arguments and zero for both numbers.
	 */
	public List<SectionAnnualStats> getSegmentsAttachedToLRSID(String lrsID) throws Exception
	{
		
		StationList stations = new StationList();
		service.getPs().getPsSite().getStations(PsSiteSearchKey.BY_LRSID, lrsID, true, false, -1, stations);  
		
		ArrayList<SectionAnnualStats> result = new ArrayList<SectionAnnualStats>();
		for(TrafficMonitoringStation station : stations)
		{
			SectionAnnualStats segment = new SectionAnnualStats(lrsID, lrsID, 0, 0);
			segment.updateFromStation(station, true, null);
			result.add(segment);
		}
		
		return result;
	}
	
	private PooledConnection getConnection() throws Exception
	{
		return ps.getConnection();
	}
	
	private void release(PooledConnection conn, Statement p, ResultSet rs)
	{
		ps.release(conn, p, rs);
	}
	
	
	/**
	 * Binds the property name first and the client ID second, and collects column
	 * selectResultFieldID from every row; an empty list comes back when nothing matches, and the
	 * statement and connection are released even if the query throws.
	 */
	private List<String> getStationsAttachedToSegmentClientID(String sql, String segmentClientID, int selectResultFieldID) throws Exception
	{
		List<String> result = new ArrayList<String>();
		PooledConnection pc = getConnection();
		PreparedStatement s = null;
		ResultSet rs = null;
		try
		{
			s = pc.prepareStatement(sql);
			s.setString(1, REF_SEGMENTID);
			s.setString(2, segmentClientID);
			rs = s.executeQuery();
			while(rs.next())
			{
				result.add(rs.getString(selectResultFieldID));
			}
		}
		finally
		{
			release(pc, s, rs);
		}

		return result;
	}
	
	

	/**
	 * Gives at most one element: an empty list when the station has no client segment ID,
	 * otherwise one segment built from the station's two LRS ID forms with the station's data
	 * copied into it.
	 */
	public List<SectionAnnualStats> getSegmentsAttachedToStation(String stationID) throws Exception
	{
		TrafficMonitoringStation station = getPsSite().getStation(PsSiteSingleStationSearchKey.BY_STATIONID, stationID, false);
		
		ArrayList<SectionAnnualStats> result = new ArrayList<SectionAnnualStats>();
		if(station.getLRS_ClientSegmentID() != null)
		{
			SectionAnnualStats segment = new SectionAnnualStats(station.getLRS().getLRSId(true), station.getLRS().getLRSId(false), 0, 0);
			station.copyTo(segment);
			result.add(segment);
		}
		
		return result;
	}

	
	/**
	 * The detach runs on its own connection before query 42 binds site ID, property name and the
	 * key as a decimal string, e.g. 1234L is stored as "1234". Only the second statement's update
	 * count is returned.
	 */
	public int attachSegment(int siteID, long segmentKey) throws Exception
	{
		detachSegment(siteID);
		
		PooledConnection pc = getConnection();
		PreparedStatement s = null;
		try
		{
			s = pc.prepareStatement(QueryStringResource.getQuery(42));
			s.setInt(1, siteID);
			s.setString(2, REF_SEGMENTID);
			s.setString(3, Long.toString(segmentKey));
			
			return s.executeUpdate();
		}
		finally
		{
			release(pc, s, null);
		}
	}

	
	/**
	 * Same sequence as the numeric overload, but the client segment ID string is stored as given.
	 */
	public int attachSegment(int siteID, String segmentClientID, boolean verifySegmentExists) throws Exception
	{
		detachSegment(siteID);
		
		PooledConnection pc = getConnection();
		PreparedStatement s = null;
		try
		{
			s = pc.prepareStatement(QueryStringResource.getQuery(42));
			s.setInt(1, siteID);
			s.setString(2, REF_SEGMENTID);
			s.setString(3, segmentClientID);
			
			return s.executeUpdate();
		}
		finally
		{
			release(pc, s, null);
		}
	}

	
	/**
	 * Runs query 167 with the site ID and the property name and returns the update count it
	 * reports.
	 */
	public int detachSegment(int siteID) throws Exception
	{
		PooledConnection pc = getConnection();
		PreparedStatement s = null;
		try
		{
			s = pc.prepareStatement(QueryStringResource.getQuery(167));
			
			s.setInt(1, siteID);
			s.setString(2, REF_SEGMENTID);
	
			return s.executeUpdate();
		}
		finally
		{
			release(pc, s, null);
		}
	}


	
	/**
	 * One prepared statement is reused: the property name is bound once and parameter 2 is rebound
	 * per ID. The counts are summed, e.g. three IDs updating 2, 0 and 1 rows return 3. An empty
	 * list returns 0 without executing.
	 */
	public int detachFromSegments(List<Long> segmentIDs) throws Exception
	{
		int result = 0;
		PooledConnection pc = getConnection();
		PreparedStatement s = null;
		try
		{
			s = pc.prepareStatement(QueryStringResource.getQuery(223));

			s.setString(1, REF_SEGMENTID);
			
			for(Long segmentID : segmentIDs)
			{
				s.setLong(2, segmentID);
				result += s.executeUpdate();
			}
		}
		finally
		{
			release(pc, s, null);
		}
		
		return result;
	}

	
	
	public Map<String, Integer> getRoutesWithSegments() throws Exception
	{
		HashMap<String, Integer> result = new HashMap<String, Integer>();
		
		return result;
	}


	/**
	 * The flag only switches IN to NOT IN. COUNT(*) counts matching annualstats rows rather than
	 * distinct stations, and 0 is returned if no row comes back.
	 */
	public int countStationsWithPublication(boolean attachedToSegment, int year, String stat) throws Exception
	{
		String sql = "SELECT COUNT(*) FROM annualstats ans WHERE ans.stationid " + (attachedToSegment ? "" : "NOT ") + "IN (" + STATIONIDS_WITH_SEGMENTS + ") AND ans.asyear = ? AND ans.asproperty = ? AND ans.locid = -1";
	
		PooledConnection conn = getConnection();
		PreparedStatement s = null;
		ResultSet rs = null;
		try
		{
			s = conn.prepareStatement(sql);
			s.setInt(1, year);
			s.setString(2, stat);
			rs = s.executeQuery();
			if(rs.next()) return rs.getInt(1);
			return 0;
		}
		finally
		{
			release(conn, s, rs);
		}
	}
	
	
	/**
	 * Groups owner IDs under the segment value in column 4. A station appears once for each
	 * segment-reference row its site has.
	 */
	public Map<String, List<String>> getStationIDsBySegmentID(int year, String stat) throws Exception
	{
		HashMap<String, List<String>> result = new HashMap<String, List<String>>();
		
		PooledConnection conn = getConnection();
		PreparedStatement s = null;
		ResultSet rs = null;
		try
		{
			String sql;
			sql = STATIONS_WITH_SEGMENTS_AND_PUBSTAT;
			s = conn.prepareStatement(sql);
			s.setInt(1, year);
			s.setString(2, stat);
			rs = s.executeQuery();
			while(rs.next())
			{
				String s_cseg_id = rs.getString(4);
				List<String> stationIDs = result.get(s_cseg_id);
				if(stationIDs == null)
				{
					stationIDs = new ArrayList<String>();
					result.put(s_cseg_id, stationIDs);
				}
				stationIDs.add(rs.getString(1));
			}
		}
		finally
		{
			release(conn, s, rs);
		}
		
		
		return result;
	}
	
	
	public StationList getStationsWithPublication(boolean attachedToSegment, int year, String stat) throws Exception
	{
		String sql_selectStationIDs = null;
		String sql2 = null;
		// sql_selectStationIDs takes the year and the stat as its two parameters
		if(attachedToSegment)
		{
			// sql_selectStationIDs holds the only two placeholders, year then stat, so sql2
			// inherits exactly those two parameters.
			sql_selectStationIDs = "SELECT DISTINCT(ans.stationid) FROM annualstats ans WHERE ans.stationid     IN (" + STATIONIDS_WITH_SEGMENTS + ") AND ans.asyear = ? AND ans.asproperty = ? AND ans.locid = -1";
			sql2 = "SELECT "+QueryStringResource.stdSitePropsWithPrefix+", sp.sp_value FROM sites s, siteprops sp WHERE s.site_id = sp.site_id AND sp.sp_name = '"+REF_SEGMENTID+"' AND s.site_ownerid IN (" + sql_selectStationIDs + ") ORDER BY s.site_ownerid";
		}
		else
		{
			sql_selectStationIDs = "SELECT DISTINCT(ans.stationid) FROM annualstats ans WHERE ans.stationid NOT IN (" + STATIONIDS_WITH_SEGMENTS + ") AND ans.asyear = ? AND ans.asproperty = ? AND ans.locid = -1";
			// The literal null column keeps the column layout identical to the attached case, so
			// fields+1 below is valid in both branches.
			sql2 = "SELECT "+QueryStringResource.stdSitePropsWithPrefix+", null FROM sites s WHERE s.site_ownerid IN (" + sql_selectStationIDs + ") ORDER BY s.site_ownerid";
		}
		
		StationList result = new StationList();

		PooledConnection conn = getConnection();
		PreparedStatement s = null;
		ResultSet rs = null;
		try
		{
			s = conn.prepareStatement(sql2);
			s.setInt(1, year);
			s.setString(2, stat);
			rs = s.executeQuery();
			while(rs.next())
			{
				TrafficMonitoringStation station = new TrafficMonitoringStation(0);
				// convertToStation returns how many leading columns it consumed, so the segment
				// value sits right after them.
				int fields = getPsSite().convertToStation(rs, station);
				station.setLRS_ClientSegmentID(rs.getString(fields+1)); // this will be null if attachedToSegment = false
				result.add(station);
			}
		}
		finally
		{
			release(conn, s, rs);
		}
		
		// An empty list skips the annual stats query entirely.
		if(result.size() == 0)
			return result;
		
		// Now we have a list of stations *on* (or *off* if attachedToSegment is false), we attach the annual stats to them.
		
		attachAnnualStats(year, stat, sql_selectStationIDs, result);
		
		
		return result;
	}


	private void attachAnnualStats(int year, String stat, String sql_selectStationIDs, StationList result) throws Exception
	{
		// Embedding the subquery adds its own two placeholders before the outer ones, so sql3
		// needs four parameters: year, stat for the subquery, then year, stat again.
		String sql3 = "SELECT stationid, asvalue FROM annualstats WHERE stationid IN ("+sql_selectStationIDs+") AND asyear = ? AND asproperty = ? AND locid = -1";
		
		PooledConnection conn = getConnection();
		PreparedStatement s = null;
		ResultSet rs = null;
		try
		{
			s = conn.prepareStatement(sql3);
			s.setInt(1, year);
			s.setString(2, stat);
			s.setInt(3, year);
			s.setString(4, stat);
			rs = s.executeQuery();
			while(rs.next())
			{
				// Rows whose station ID is not in the list are skipped.
				TrafficMonitoringStation station = result.getSiteFromClientId(rs.getString(1));
				if(station != null)
					station.addPublication(year, stat, rs.getDouble(2));
			}
		}
		finally
		{
			release(conn, s, rs);
		}
	}

	
	/**
	 * Uses vcw.pubStat as the publication property and hands each row's owner ID, LRS ID and DFO
	 * to the result under its segment ID.
	 */
	public void selectStationsWithSegmentIDAndPublishedAADT(int year, VCW vcw, NetworkTrafficSegmentList result) throws Exception
	{
		PooledConnection conn = getConnection();
		PreparedStatement p = null;
		ResultSet rs = null;
		try
		{
			
			p = conn.prepareStatement(STATIONS_WITH_SEGMENTS_AND_PUBSTAT);
			p.setInt(1, year);
			p.setString(2, vcw.pubStat);
			
			rs = p.executeQuery();
			while(rs.next())
			{
				String segmentID = rs.getString(4);
				result.addStationRef(vcw, segmentID, rs.getString(1), rs.getString(2), rs.getDouble(3)); 
			}			
			
		}
		finally
		{
			release(conn, p, rs);
		}
		
	}


	/**
	 * Receives one call per row of SITEIDS_WITH_SEGMENTS_WITH_LRS.
	 */
	public interface CallBackStationsOnSegments
	{
	
		void foundStation(int siteID, String stationID, String segmentID);

	}
	
	/**
	 * Rows are pushed to the callback while the connection is still open, and it is released only
	 * after the last callback returns or one throws.
	 */
	public void getStationsWithSegmentsOnLRS(String lrsID, CallBackStationsOnSegments result) throws Exception
	{
		PooledConnection conn = getConnection();
		PreparedStatement p = null;
		ResultSet rs = null;
		try
		{
			p = conn.prepareStatement(SITEIDS_WITH_SEGMENTS_WITH_LRS);
			p.setString(1, lrsID);
			rs = p.executeQuery();
			while(rs.next())
			{
				result.foundStation(rs.getInt(1), rs.getString(2), rs.getString(3));
			}
		}
		finally
		{
			release(conn, p, rs);
		}
	}

}
