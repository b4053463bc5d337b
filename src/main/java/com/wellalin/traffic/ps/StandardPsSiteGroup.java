/*
 * Stores and reads station groups (site groups) and the assignments of stations to them, using
 * pooled JDBC connections from getHomeConnection and numbered queries from QueryStringResource.
 * Each method takes its own connection and hands it back through release in a finally block, so no
 * connection is kept between calls except by the helper objects that have a close method. Group
 * rows become SiteGroup objects through setStationGroup, so every group query must return columns
 * in the order that method reads. Most methods depend on fields that init sets: spatialType,
 * isVersion5, standardGroupTypes and the optional listener. When the spatial type reports
 * isArcSDE, every assignment change also rewrites the site's comma-separated SITEGROUPLIST column
 * through CSVGroupNameEncoder.
 */
package com.wellalin.traffic.ps;

import bias.security.User;

import com.wellalin.traffic.SpatialType;
import com.wellalin.traffic.ThrowWimnetException;
import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.WimnetServiceImpl;
import com.wellalin.traffic.common.SiteGroup;
import com.wellalin.traffic.common.SiteGroupList;
import com.wellalin.traffic.common.StationGroupCategory;
import com.wellalin.traffic.common.StationGroupFieldEnum;
import com.wellalin.traffic.common.StationList;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.filters.VehicleFilter;
import com.ixnovia.apputils.jdbc.PooledConnection;
import com.ixnovia.io.StringTool;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class StandardPsSiteGroup extends PsBase implements PsSiteGroup
{
	
	/**
	 * Filled by init with exactly 16 categories; getStationGroupCategories hands out copies of it
	 * and never the array itself.
	 */
	private StationGroupCategory[] standardGroupTypes;
	
	/**
	 * Renames a group by copying its row to the new name and then pointing the relationship rows
	 * and survey schedule rows at the new name. Returns only the count of moved relationship rows.
	 * No statement here touches the fromID row in sitegroups.
	 */
	@Override
	public int changeGroupName(String fromID, String toID) throws Exception
	{
		PooledConnection conn = this.getHomeConnection(null);
		PreparedStatement ps = null;
		
		try
		{
			// Copies every column except sg_name from the fromID row. If fromID does not exist,
			// nothing is inserted and the updates below match no rows.
			ps = conn.prepareStatement("INSERT INTO sitegroups (sg_name, sg_desc, sg_cat, sg_ispolygon, sg_polygon, sg_ispublic, sg_owner, sg_year, sg_archived)  SELECT ?, sg_desc, sg_cat, sg_ispolygon, sg_polygon, sg_ispublic, sg_owner, sg_year, sg_archived FROM sitegroups WHERE sg_name = ?");
			ps.setString(1, toID);
			ps.setString(2, fromID);
			ps.executeUpdate();
			
			// Each statement is closed before the variable is reused, so release in finally only
			// has to deal with the last one.
			ps.close();
			ps = conn.prepareStatement("UPDATE sites_sitegroups SET sg_name = ? WHERE sg_name = ?");

			ps.setString(1, toID);
			ps.setString(2, fromID);
			
			// This count of moved relationships is the method's return value; the survey schedule
			// update count is ignored.
			int updateCount = ps.executeUpdate();
			ps.close();
			
			
			//update survey schedule
			ps = conn.prepareStatement("UPDATE surveyschedule SET projectid = ? WHERE projectid = ?");
			ps.setString(1, toID);
			ps.setString(2, fromID);
			ps.executeUpdate();
			ps.close();
			
			return updateCount;
		}
		finally
		{
			super.release(conn, ps, null);
		}
	}
	
	private SpatialType spatialType;
	private boolean isVersion5 = false;
	private AddRemoveGroupListener listener = null;
	
	/**
	 * Fills result from query 180: column 1 is the grouping key, columns 2 and 3 are the two RFC
	 * counts, and column 4 is the group name. The category is bound with toString().
	 */
	@Override
	public void getCountStationsByRFC(User user, StationGroupCategory category, MagicStationGroupingList result) throws Exception
	{
		PooledConnection connRFC = getHomeConnection(null);
		PreparedStatement psRFC = null;
		ResultSet rsRFC = null;
		
		try
		{
			psRFC = connRFC.prepareStatement(QueryStringResource.getQuery(180));
			psRFC.setString(1, category.toString());
			rsRFC = psRFC.executeQuery();
			
			while(rsRFC.next())
			{
				String groupName = rsRFC.getString(1);
				// getGrouping is called twice per row with the same key, once to set the counts
				// and once to set sgName.
				result.getGrouping(groupName).setRFCCount(rsRFC.getInt(2), rsRFC.getInt(3));
				result.getGrouping(groupName).sgName = rsRFC.getString(4);
			}
		}
		finally
		{
			super.release(connRFC, psRFC, rsRFC);
		}
	}
	
	/**
	 * Streams one StationWithSelectedGroups per site to the receiver. It builds the record from
	 * consecutive rows that share a site id, so query 201 must return rows ordered or grouped by
	 * site id. If receive returns false while a site boundary is being handled, the scan stops
	 * early. Example: rows (7,'North',regn), (7,'G1',other), (9,...) give one record for site 7
	 * with regionGroupName North and groupNames [G1], delivered when the first row for site 9
	 * arrives.
	 */
	@Override
	public void getCountStationsInGroupsByRegion(User user, final String[] groupCols, RegionGroupCountReceiver receiver) throws Exception 
	{
		//No columns, then shortcut
		if(groupCols.length == 0)
			return;
		
		// Each name adds " OR sg.sg_name = '...'", so the template's {0} must follow a condition
		// that these ORs extend. Example: {"A","B'x"} gives " OR sg.sg_name = 'A' OR sg.sg_name =
		// 'B''x'". A null name is turned into the text null by String.valueOf.
		final StringBuilder orConditions = new StringBuilder();
		
		for(String groupName : groupCols)
		{
			orConditions.append(" OR sg.sg_name = '");
			//quotes doubled so a group name cannot leave the SQL literal
			orConditions.append(String.valueOf(groupName).replace("'", "''"));
			orConditions.append("'");
		}

		final PooledConnection conn = this.getHomeConnection(null);
		
		PreparedStatement ps = null;
		ResultSet rs = null;

		// The region category name is used twice: as the query parameter and to tell region rows
		// apart from other group rows.
		final String CAT_PRIMARY_REGION = StationGroupCategory.regn.name();
		
		try
		{
			// The condition text goes in as argument {0}. MessageFormat inserts arguments as they
			// are, so only the template's own quotes follow MessageFormat quoting rules.
			String sql = MessageFormat.format(QueryStringResource.getQuery(201), orConditions.toString());
			
			ps = conn.prepareStatement(sql);
			ps.setString(1, CAT_PRIMARY_REGION);
			rs = ps.executeQuery();
			
			RegionGroupCountReceiver.StationWithSelectedGroups rec = null;
			// -1 marks that no site has been seen yet. The first row always starts a record,
			// provided no site id is -1.
			int lastSiteID = -1;
			
			while(rs.next())
			{
				final int newSiteID = rs.getInt(1);
				
				// A change of site id closes the previous record and hands it over before a new
				// one is started.
				if(newSiteID != lastSiteID)
				{
					if(rec != null)
						if(!receiver.receive(rec))
							return;
					
					lastSiteID = newSiteID;
					rec = new RegionGroupCountReceiver.StationWithSelectedGroups();
					rec.siteId = newSiteID;
					rec.moniType = rs.getInt(2);
				}
				
				final String cat = rs.getString(4);

				// A row in the region category sets regionGroupName, and a later region row for
				// the same site overwrites it. Rows in any other category are added to groupNames.
				if(CAT_PRIMARY_REGION.equals(cat))
					rec.regionGroupName = rs.getString(3);
				else
					rec.groupNames.add(rs.getString(3));
			}
			
			// Hands over the record for the last site, which no following row could trigger.
			if(rec != null)
				if(receiver.receive(rec))
					return;
		}
		finally
		{
			super.release(conn, ps, rs);
		}
	}
	
	/**
	 * Mutable holder for one station-to-group relationship, filled by newSSG or
	 * getStationsWithMinAssignmentsToGroupCategory. getGroup and getLatLng return the internal
	 * objects, so changes made through them change this holder. rfc is never assigned in this
	 * class and stays 0.
	 */
	static class SSG implements StationStationGroup
	{
		protected final SiteGroup group = new SiteGroup();
		protected int siteId;
		protected String stationId;
		protected int rfc;
		protected String reason;
		protected int monitype;
		/**
		 * Two-element array; newSSG puts result column 7 at index 0 and column 6 at index 1.
		 */
		protected final double[] ll = new double[2];
		@Override
		public int getSiteId()
		{
			return siteId;
		}
		@Override
		public String getStationId()
		{
			return stationId;
		}
		@Override
		public int getStationRFC()
		{
			return rfc;
		}
		@Override
		public SiteGroup getGroup()
		{
			return group;
		}
		@Override
		public double[] getLatLng()
		{
			return ll;
		}
		@Override
		public String getReason()
		{
			return reason;
		}
		@Override
		public int getMoniType()
		{
			return monitype;
		}
	}
	
	
	/**
	 * Only siteId and reason are set on each holder. reason carries column 2, the number from
	 * query 203, as a decimal string (for example 3 becomes "3"), and all other fields keep their
	 * defaults. The category is bound with getId().
	 */
	@Override
	public List<StationStationGroup> getStationsWithMinAssignmentsToGroupCategory(StationGroupCategory category, int minAssignments) throws Exception
	{
		final List<StationStationGroup> result = new ArrayList<StationStationGroup>();
		
		final PooledConnection conn = this.getHomeConnection(null);
		PreparedStatement ps = null;
		ResultSet rs = null;

		try
		{
			final String sql = QueryStringResource.getQuery(203);
			
			ps = conn.prepareStatement(sql);
			
			ps.setString(1, category.getId());
			ps.setInt(2, minAssignments);
			
			rs = ps.executeQuery();
			
			while(rs.next())
			{
				final SSG ssg = new SSG();
				ssg.siteId = rs.getInt(1);
				ssg.reason = Integer.toString(rs.getInt(2));

				result.add(ssg);
			}
		}
		finally
		{
			super.release(conn, ps, rs);
		}
		
		return result;
	}
	
	/**
	 * Same pattern as the RFC counts, but with query 181: column 1 is the key, column 4 the group
	 * name, and columns 2 and 3 go to setMonitypeCount.
	 */
	@Override
	public void getCountStationsByDeviceTypes(User user, StationGroupCategory category, MagicStationGroupingList result) throws Exception
	{
		PooledConnection connDevType = getHomeConnection(null);
		PreparedStatement psDevType = null;
		ResultSet rsDevType = null;
		
		try
		{
			psDevType = connDevType.prepareStatement(QueryStringResource.getQuery(181));
			psDevType.setString(1, category.toString());
			rsDevType = psDevType.executeQuery();
			
			MagicStationGroupingList.MagicStationGrouping devType = null;
			
			while(rsDevType.next())
			{
				devType = result.getGrouping(rsDevType.getString(1));
				devType.sgName = rsDevType.getString(4);
				devType.setMonitypeCount(rsDevType.getInt(2), rsDevType.getInt(3));
			}
		}
		finally
		{
			super.release(connDevType, psDevType, rsDevType);
		}
	}
	
	/**
	 * Must run before the other methods, since it sets the service, spatial type, release-5 flag
	 * and category list they read. The add/remove listener is created only when the spatial type
	 * reports isArcSDE; otherwise it stays null and the listener hooks are skipped.
	 */
	@Override
	public void init(WimnetServiceImpl s) throws Exception
	{
		this.service = s;
		spatialType = service.getConfiguration().getSpatialType();
		
		isVersion5 = service.getCompatibility().isRelease5_DB();
		
		if(spatialType.isArcSDE())
			listener = new SITEGROUPLISTAdapterForArc(this, service.getCompatibility().useLikeOperatorOrSSGTableForArcGroupQuery());
		
		int i = 0;
		// The size matches the 16 assignments below. Adding a category without raising the size
		// throws ArrayIndexOutOfBoundsException here.
		standardGroupTypes = new StationGroupCategory[16];
		
		standardGroupTypes[i++] = StationGroupCategory.regn;
		standardGroupTypes[i++] = StationGroupCategory.regn2;
		standardGroupTypes[i++] = StationGroupCategory.data;
		standardGroupTypes[i++] = StationGroupCategory.patta;
		standardGroupTypes[i++] = StationGroupCategory.pattn;
		standardGroupTypes[i++] = StationGroupCategory.pattg;
		standardGroupTypes[i++] = StationGroupCategory.pattp;
		standardGroupTypes[i++] = StationGroupCategory.patth;
		standardGroupTypes[i++] = StationGroupCategory.pattc;
		standardGroupTypes[i++] = StationGroupCategory.reprt;
		standardGroupTypes[i++] = StationGroupCategory.job;

		standardGroupTypes[i++] = StationGroupCategory.ramp;
		standardGroupTypes[i++] = StationGroupCategory.twrg;
		standardGroupTypes[i++] = StationGroupCategory.cmper;

		standardGroupTypes[i++] = StationGroupCategory.crm;

		standardGroupTypes[i++] = StationGroupCategory.other;
	}
	
	/**
	 * Returns column 1 of the first row of query 165, or 0 when there is no row.
	 * removeStationsFromGroup uses this to skip work on empty or unknown groups.
	 */
	@Override
	public int getNumberOfStationsInGroup(String group) throws Exception
	{
		PooledConnection conn = getHomeConnection(null);
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try
		{
			stmt = conn.prepareStatement(QueryStringResource.getQuery(165));
			stmt.setString(1, group);
			
			rs = stmt.executeQuery();
			
			if(rs.next())
				return rs.getInt(1);
			
			return 0;
		}
		finally
		{
			super.release(conn, stmt, rs);
		}
	}
	
	/**
	 * The array is indexed by the type number in column 1 and holds the count from column 2. Types
	 * missing from the result stay 0.
	 */
	@Override
	public int[] getNumberOfStationsInGroupByDeviceType(String group) throws Exception
	{
		// Five slots hold types 0 to 4. A row with any other type, such as 7, throws
		// ArrayIndexOutOfBoundsException, which the inner catch drops.
		int[] result = new int[5]; //Traffic Monitoring Types
		
		PooledConnection conn = getHomeConnection(null);
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try
		{
			stmt = conn.prepareStatement(QueryStringResource.getQuery(166));
			stmt.setString(1, group);
			
			rs = stmt.executeQuery();

			
			while(rs.next())
			{
				try
				{
					result[rs.getInt(1)] = rs.getInt(2);
				}
				catch(Exception ex)
				{
					//Ignore invalid moni types
				}
			}
			
			return result;
		}
		finally
		{
			super.release(conn, stmt, rs);
		}
	}
	
	/**
	 * Binds the parameters of query 28 in order: name, description, category, polygon flag,
	 * properties blob, public flag and owner. Parameters 8 and 9 (year and archive date) are bound
	 * only on a release-5 database, so the query must have 7 or 9 placeholders to match. The
	 * listener runs only after a successful insert and after the connection has been released.
	 */
	@Override
	public void addSiteGroup(User user, SiteGroup group) throws Exception
	{
		PooledConnection conn = getHomeConnection(user);
		PreparedStatement stmt = null;
		
		try
		{
			stmt = conn.prepareStatement(QueryStringResource.getQuery(28));
			stmt.setString(1, group.getName());
			stmt.setString(2, group.getDescription());
			stmt.setString(3, group.getCategoryAsString());
			stmt.setBoolean(4, group.isPolygon());
			// Column 5 stores the extra fields as a Properties blob whose keys are
			// BlobFieldProperty names; setStationGroup reads them back from the same column.
			conn.setBlob(stmt, 5, BlobFieldProperty.extraInfoToProps(group));
			stmt.setBoolean(6, group.isPublic());
			stmt.setString(7, user.getName());
			
			if(this.isVersion5)
			{
				stmt.setInt(8, group.getYear());
				conn.setDate(stmt, 9, group.getArchiveDate());
			}
			
			stmt.executeUpdate();
		}
		finally
		{
			super.release(conn, stmt, null);
		}
		
		if(listener != null)
			listener.afterAddGroup(user, group);
	}
	
	/**
	 * Runs query 29 only. Unlike removeAllStationsFromGroup, it does not call the listener.
	 */
	@Override
	public void deleteStationGroup(User user, String groupName) throws Exception
	{
		PooledConnection conn = getHomeConnection(user);
		PreparedStatement stmt = null;
		
		try
		{
			stmt = conn.prepareStatement(QueryStringResource.getQuery(29));
			stmt.setString(1, groupName);
			stmt.executeUpdate();

		}
		finally
		{
			release(conn, stmt, null);
		}
	}
	
	/**
	 * Runs query 32 with the site id; its update count is discarded.
	 */
	@Override
	public void removeStationFromGroups(User user, int siteid) throws Exception
	{
		PooledConnection conn = getHomeConnection(user);
		PreparedStatement stmt = null;
		
		try
		{
			stmt = conn.prepareStatement(QueryStringResource.getQuery(32));
			stmt.setInt(1, siteid);
			stmt.executeUpdate();
		}
		finally
		{
			release(conn, stmt, null);
		}
	}
	
	/**
	 * The listener runs before the delete. In its relationship-table mode it finds affected sites
	 * by joining sites_sitegroups, which would match nothing once query 33 has removed those rows.
	 * Returns the update count of query 33.
	 */
	@Override
	public int removeAllStationsFromGroup(User user, String groupName) throws Exception
	{
		if(listener != null)
			listener.beforeRemoveAllStationsInGroup(user, groupName);
		
		PooledConnection conn = getHomeConnection(user);
		PreparedStatement stmt = conn.prepareStatement(QueryStringResource.getQuery(33));
		
		try
		{
			stmt.setString(1, groupName);
			return stmt.executeUpdate();
		}
		finally
		{
			release(conn, stmt, null);
		}
	}
	
	/**
	 * Maps only the first matching row. When there is none, ThrowWimnetException.sitegroupNotFound
	 * is called after the connection has been released, and null is returned only if that call
	 * returns normally.
	 */
	@Override
	public SiteGroup getSiteGroup(String groupname) throws Exception
	{
		PooledConnection m_Connection = getHomeConnection(null);
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try
		{
			stmt = m_Connection.prepareStatement(QueryStringResource.getQuery(37));
			stmt.setString(1, groupname);
			rs = stmt.executeQuery();

			if(rs.next())
			{
				SiteGroup sg = new SiteGroup();
				setStationGroup(sg, rs);
				return sg;
			}
		}
		finally
		{
			release(m_Connection, stmt, rs);
		}

		ThrowWimnetException.sitegroupNotFound(groupname);
		return null;
	}
	
	/**
	 * Same as getSiteGroup, but query 43 matches on a description value.
	 */
	@Override
	public SiteGroup getSiteGroupByDescription(String value) throws Exception
	{
		PooledConnection m_Connection = getHomeConnection(null);
		PreparedStatement stmt_List = null;
		ResultSet rs = null;

		try
		{
			stmt_List = m_Connection.prepareStatement(QueryStringResource.getQuery(43));
			stmt_List.setString(1, value);
			rs = stmt_List.executeQuery();

			if(rs.next())
			{
				SiteGroup sg = new SiteGroup();
				setStationGroup(sg, rs);
				return sg;
			}
		}
		finally
		{
			release(m_Connection, stmt_List, rs);
		}

		ThrowWimnetException.sitegroupNotFound(value);
		return null;
	}
	
	/**
	 * Only description and category have their own columns. Every other field returns null and is
	 * compared in memory by getSiteGroupsBy.
	 */
	private String getDBField(StationGroupFieldEnum field)
	{
		switch(field)
		{
		case description: return "sg_desc";
		case category: return "sg_cat";
		default: return null;
		}
	}
	
	/**
	 * With a column, the database filters the rows. Without one, every group with sg_ispublic = 1
	 * is loaded and field.getValue is compared to value, so private groups never match in that
	 * branch.
	 */
	@Override
	public Collection<SiteGroup> getSiteGroupsBy(StationGroupFieldEnum field, String value) throws Exception
	{
		final ArrayList<SiteGroup> result = new ArrayList<SiteGroup>();
		
		final String dbField = getDBField(field);
		
		if(dbField != null)
			getSiteGroupsByDBField(dbField, value, result);
		else
		{
			final List<SiteGroup> partialresult = new ArrayList<SiteGroup>();
			
			//No DB field so get all the public groups
			getSiteGroupsByDBField("sg_ispublic", 1, partialresult);
			
			for(SiteGroup sg : partialresult)
				if(field.getValue(sg).equals(value))
					result.add(sg);
		}
		
		return result;
	}
	
	/**
	 * Query 75 takes the column name as its format argument. The value is bound by type: String as
	 * string, Integer as int, any other Number as double. A value of any other type leaves
	 * parameter 1 unbound.
	 */
	private void getSiteGroupsByDBField(String dbField, Object value, Collection<SiteGroup> result) throws Exception
	{
		PooledConnection m_Connection = getHomeConnection(null);
		PreparedStatement stmt_List = null;
		ResultSet rs = null;

		try
		{
			stmt_List = m_Connection.prepareStatement(QueryStringResource.formatQuery(75, new String[]{dbField}));
			
			if(value instanceof String)
				stmt_List.setString(1, (String)value);
			else if(value instanceof Integer)
				stmt_List.setInt(1, ((Integer)value).intValue());
			else if(value instanceof Number)
				stmt_List.setDouble(1, ((Number)value).doubleValue());
			
			rs = stmt_List.executeQuery();

			while(rs.next())
			{
				SiteGroup sg = new SiteGroup();
				setStationGroup(sg, rs);
				result.add(sg);
			}
		}
		finally
		{
			release(m_Connection, stmt_List, rs);
		}
	}
	
	/**
	 * Reads the shared column layout: 1 name, 2 description, 3 category, 4 polygon flag, 5
	 * properties blob, 6 public flag, 7 owner, and on release-5 databases 8 year and 9 archive
	 * date.
	 */
	private void setStationGroup(SiteGroup sg, ResultSet rs) throws Exception
	{
		sg.setName(rs.getString(1));
		sg.setDescription(rs.getString(2));
		
		try
		{
			// A category name that is not an enum constant, or a null one, throws inside valueOf.
			// The catch leaves the category as it was in the new SiteGroup.
			sg.setCategory(StationGroupCategory.valueOf(rs.getString(3)));
		}
		catch(Exception e)
		{
			//unknown category, left unset
		}
		
		sg.setIsPolygon(rs.getBoolean(4));
		
		BlobFieldProperty.propsToExtraInfo(super.getProps(rs, 5), sg);
		sg.setIspublic(rs.getBoolean(6));
		sg.setOwner(rs.getString(7));
		
		
		if(isVersion5)
		{
			sg.setYear(rs.getInt(8));
			Date archiveDate = rs.getDate(9);
			
			// The archive date is set only when it is non-null and more than 0 ms after the epoch
			// start; otherwise it stays unset.
			if(archiveDate != null)
				if(archiveDate.getTime() > 0l)
					sg.setArchiveDate(archiveDate.getTime());
		}
	}

	/**
	 * Public groups come from query 36 and private ones from query 39 for the user's name. With
	 * both flags set, the two results are appended in that order with no de-duplication. user is
	 * read only when getPrivate is true.
	 */
	@Override
	public SiteGroupList getSiteGroups(boolean getPublic, boolean getPrivate, User user) throws Exception
	{
		SiteGroupList result = new SiteGroupList();

		if(getPublic)
		{
			PooledConnection m_Connection = getHomeConnection(null);
			PreparedStatement stmt_List = null;
			ResultSet rs = null;

			try
			{
				stmt_List = m_Connection.prepareStatement(QueryStringResource.getQuery(36));
				rs = stmt_List.executeQuery();

				while(rs.next())
				{
					SiteGroup sg = new SiteGroup();
					setStationGroup(sg, rs);
					result.add(sg);
				}
			}
			finally
			{
				release(m_Connection, stmt_List, rs);
			}
		}

		if(getPrivate)
		{
			PooledConnection m_Connection = getHomeConnection(null);
			PreparedStatement stmt_List = null;
			ResultSet rs = null;

			try
			{
				stmt_List = m_Connection.prepareStatement(QueryStringResource.getQuery(39));
				stmt_List.setString(1, user.getName());
				rs = stmt_List.executeQuery();

				while(rs.next())
				{
					SiteGroup sg = new SiteGroup();
					setStationGroup(sg, rs);
					result.add(sg);
				}
			}
			finally
			{
				release(m_Connection, stmt_List, rs);
			}
		}

		return result;
	}
	
	/**
	 * Returns column 2 of query Select_Centroid_Group first and column 1 second. When the group
	 * has no row, it returns {0.0, 0.0}.
	 */
	@Override
	public double[] getCentroid(String stationGroupName) throws Exception
	{
		PooledConnection conn = getHomeConnection(null);
		PreparedStatement ps = null;
		ResultSet rs = null;
	
		try
		{
			ps = conn.prepareStatement(QueryStringResource.Select_Centroid_Group);
			ps.setString(1, stationGroupName);
			
			rs = ps.executeQuery();
			
			if(rs.next())
				return new double[] { rs.getDouble(2), rs.getDouble(1) };
			
			return new double[2];
		}
		finally
		{
			super.release(conn, ps, rs);
		}
	}
	
	/**
	 * The category is bound with getId(), while other queries here use name() or toString(), so
	 * the query must expect that form. Column 4 goes to longitude and column 5 to latitude; owner,
	 * category and flags are not read.
	 */
	@Override
	public SiteGroupList getCentroidsByGroupType(StationGroupCategory groupCat) throws Exception
	{
		SiteGroupList result = new SiteGroupList();
		
		PooledConnection conn = getHomeConnection(null);
		PreparedStatement ps = null;
		ResultSet rs = null;
			
		try
		{
			ps = conn.prepareStatement(QueryStringResource.Select_Centroid_ByCategory);
			ps.setString(1, groupCat.getId());
			
			rs = ps.executeQuery();
			
			while(rs.next())
			{
				SiteGroup sg = new SiteGroup();
				
				sg.setName(rs.getString(1));
				sg.setDescription(rs.getString(2));
				
				BlobFieldProperty.propsToExtraInfo(super.getProps(rs, 3), sg);
				sg.coordinate.longitude = rs.getDouble(4);
				sg.coordinate.latitude = rs.getDouble(5);
				
				result.add(sg);
			}
		}
		finally
		{
			super.release(conn, ps, rs);
		}
		
		return result;
	}

	/**
	 * One assignment object serves the whole batch and is closed in finally. With onError null,
	 * the first failure goes to throwException with the site id in its message. Otherwise each
	 * failure is recorded under its site id and the loop goes on.
	 */
	@Override
	public void addStationsToGroup(User user, int[] siteid, String sgName, String reason, Map<Integer, Exception> onError) throws Exception
	{
		PsSiteGroup.StationStationGroupAssignment ass = this.newBulkAssignment(user, true, false);
		
		try
		{
			for(int i=0; i<siteid.length; i++)
			{
				try
				{
					ass.addStationToGroup(siteid[i], sgName, reason);
				}
				catch(Exception ex)
				{
					if(onError == null)
						this.throwException("Id = "+siteid[i], ex);
					
					onError.put(siteid[i], ex);
				}
			}
		}
		finally
		{
			ass.close();
		}
	}
	
	/**
	 * Lists the stations of the source group, removes them from the target first so that adding
	 * them again does not create duplicate relationships, then adds each one with its group
	 * comment. Failures are collected, and after close one exception is raised carrying all failed
	 * ids and the last cause. Returns the size of the source group even when some adds failed.
	 */
	@Override
	public int copyToGroup(User user, String fromGroupName, String toGroupName) throws Exception 
	{
		//Get previous station IDs
		StationList stations = new StationList();
		super.getPs().getPsSite().getStations(PsSiteSearchKey.BY_STATIONGROUP, fromGroupName, false, false, -1, stations);
		//Remove any previously existing
		removeStationsFromGroup(user, stations.getIdsAsArray(), toGroupName);
		
		//Add to new group
		final List<Integer> failed = new ArrayList<Integer>();
		Exception lastException = null;
		PsSiteGroup.StationStationGroupAssignment ass = this.newBulkAssignment(user, true, false);
		try
		{
			for(TrafficMonitoringStation stn : stations)
			{
				try
				{
					ass.addStationToGroup(stn.getId(), toGroupName, stn.getCommentForGroupEntry());
				}
				catch(Exception ex)
				{
					lastException = ex;
					failed.add(stn.getId());
				}
			}
		}
		finally
		{
			ass.close();
		}
		
		if(lastException != null)
			this.throwException("Ids = "+failed.toString(), lastException);
		
		return stations.size();
	}
	
	/**
	 * Binds the parameters of query 30 in order (site, group, reason), with reason passed through
	 * PsBase.noNull. Shared by every assignment object through its stmtAdd.
	 */
	protected void addStationToGroup(PreparedStatement stmt, int siteid, String groupname, String reason) throws Exception
	{
		stmt.setInt(1, siteid);
		stmt.setString(2, groupname);
		stmt.setString(3, PsBase.noNull(reason));
		stmt.executeUpdate();
	}

	/**
	 * With isArcSDE, the subclass also keeps SITEGROUPLIST in step. Callers must close the
	 * returned object, which owns open connections. init releases what it opened if setup fails.
	 */
	@Override
	public PsSiteGroup.StationStationGroupAssignment newBulkAssignment(User user, boolean add, boolean remove) throws Exception
	{
		PsSiteGroup.StationStationGroupAssignment result = null;
		
		if(spatialType.isArcSDE())
		{
			ModifyGroupsInStationForArc x = new ModifyGroupsInStationForArc(this);
			x.init(user, add, remove);
			result = x;
		}
		else
		{
			StationStationGroupAssignmentImpl x = new StationStationGroupAssignmentImpl(this);
			x.init(user, add, remove);
			result = x;
		}
		
		return result;
	}

	/**
	 * Returns the number of ids whose removal deleted at least one row. Example: ids {4,5,6} where
	 * only 4 and 6 belong to the group gives 2. A group that query 165 counts as empty returns 0
	 * without opening an assignment.
	 */
	@Override
	public int removeStationsFromGroup(User user, int[] siteids, String sgName) throws Exception
	{

		int existingNumber = 0;
		//Check in the database if the group has any stations
		existingNumber = this.getNumberOfStationsInGroup(sgName);

		//Group is empty or does not exist
		if(existingNumber == 0)
			return 0;

		int result = 0;
		
		PsSiteGroup.StationStationGroupAssignment ass = this.newBulkAssignment(user, false, true);
		
		try
		{
			for(int i=0; i<siteids.length; i++)
				if(ass.removeStationFromGroup(siteids[i], sgName))
					result++;
				
			return result;
		}
		finally
		{
			ass.close();
		}
	}
	
	/**
	 * Binds site and group for query 34; true when at least one row was deleted.
	 */
	protected boolean removeStationFromGroup(PreparedStatement stmt, int siteid, String groupname) throws Exception
	{
		stmt.setInt(1, siteid);
		stmt.setString(2, groupname);
		return stmt.executeUpdate() > 0;
	}
	
	/**
	 * A null user is treated as the name "". isIn lists groups that contain the site, public and
	 * private. Otherwise getGroupsOut lists groups that do not contain it, using query 35.
	 */
	@Override
	public SiteGroupList getStationGroups(int siteid, boolean isIn, User user) throws Exception
	{
		SiteGroupList result = new SiteGroupList();
		
		String userName = user != null ? user.getName() : "";
				
		if(isIn)
			getGroupsIn(siteid, true, true, userName, result);
		else
			getGroupsOut(siteid, userName, result);
		
		return result;
	}
	
	
	/**
	 * Only public groups containing the site; the empty user name is what query 31 receives.
	 */
	@Override
	public SiteGroupList getPublicStationGroups(int siteid) throws Exception
	{
		SiteGroupList result = new SiteGroupList();
		
		getGroupsIn(siteid, true, false, "", result);
		
		return result;
	}
	
	/**
	 * The returned object keeps a connection and prepared statement open until its close is
	 * called.
	 */
	@Override
	public GetStationStationGroups getPublicStationGroups(User user) throws Exception
	{
		return new GetStationStationGroupsImpl(this, true, false, user.getName());
	}
	
	/**
	 * Prepares query 31 once in the constructor and runs it again for each getAssignments call, so
	 * many sites can be looked up on one connection. Rows are filtered by the public/private flags
	 * chosen at construction.
	 */
	static class GetStationStationGroupsImpl implements PsSiteGroup.GetStationStationGroups
	{
		private PooledConnection m_Connection;
		private PreparedStatement stmt_List = null;
		private String userName;
		private boolean getPublic;
		private boolean getPrivate;
		private StandardPsSiteGroup psG;
		
		public GetStationStationGroupsImpl(StandardPsSiteGroup psG, boolean getPublic, boolean getPrivate, String userName) throws Exception
		{
			final String sql = QueryStringResource.getQuery(31);
			
			this.userName = userName;
			this.psG = psG;
			m_Connection = psG.getHomeConnection(null);
			stmt_List = m_Connection.prepareStatement(sql);
			this.getPublic = getPublic;
			this.getPrivate = getPrivate;
		}

		@Override
		public SiteGroupList getAssignments(int siteID) throws Exception
		{
			final SiteGroupList result = new SiteGroupList();
			ResultSet rs = null;
			
			try
			{
				stmt_List.setInt(1, siteID);
				stmt_List.setString(2, userName);
				rs = stmt_List.executeQuery();

				while(rs.next())
				{
					final SiteGroup sg = new SiteGroup();
					psG.setStationGroup(sg, rs);
					
					// A group is kept if it is public and public groups were requested, or private
					// and private groups were requested.
					if((sg.isPublic() && getPublic) || (sg.isPrivate() && getPrivate))
					{
						result.add(sg);
					}
				}
				
				return result;
			}
			finally
			{
				rs.close();
			}

		}

		@Override
		public void close()
		{
			// Only the connection and statement are released; each ResultSet is closed by
			// getAssignments itself.
			psG.release(m_Connection, stmt_List, null);
		}
	}

	
	

	/**
	 * Query 31 takes the site id then the user name. The flags filter the rows after mapping, the
	 * same way as in GetStationStationGroupsImpl.
	 */
	private void getGroupsIn(int siteid, boolean getPublic, boolean getPrivate, String userName, SiteGroupList result) throws Exception
	{
		final String sql = QueryStringResource.getQuery(31);
		
		PooledConnection m_Connection = getHomeConnection(null);
		PreparedStatement stmt_List = null;
		ResultSet rs = null;
		
		try
		{
			stmt_List = m_Connection.prepareStatement(sql);
			stmt_List.setInt(1, siteid);
			stmt_List.setString(2, userName);
			rs = stmt_List.executeQuery();

			while(rs.next())
			{
				SiteGroup sg = new SiteGroup();
				setStationGroup(sg, rs);
				
				if((sg.isPublic() && getPublic) || (sg.isPrivate() && getPrivate))
				{
					result.add(sg);
				}
			}
		}
		finally
		{
			super.release(m_Connection, stmt_List, rs);
		}
	}
	
	/**
	 * Query 35 takes its parameters in the opposite order to query 31: user name first, then site
	 * id. Every returned row is kept.
	 */
	private void getGroupsOut(int siteid, String userName, SiteGroupList result) throws Exception
	{
		String sql = QueryStringResource.getQuery(35);
		
		PooledConnection m_Connection = getHomeConnection(null);
	    PreparedStatement stmt_List = null;
	    ResultSet rs = null;
	    
		try
		{		
			stmt_List = m_Connection.prepareStatement(sql);
       
			stmt_List.setString(1, userName);
			stmt_List.setInt(2, siteid);
	        
			rs = stmt_List.executeQuery();
	        
			while (rs.next())
			{
				SiteGroup sg = new SiteGroup();
				setStationGroup(sg, rs);
				result.add(sg);
			}
		}
		finally
		{
			super.release(m_Connection, stmt_List, rs);
		}
	}
	
	@Override
	public SiteGroupList getRegionSiteGroups(User user) throws Exception
	{
		return getSiteGroupsByCategory(user, false, StationGroupCategory.regn);
	}
	
	/**
	 * result[i] belongs to siteIds[i]: the region group of that site, or null when it has none.
	 * One prepared statement is run again per id, and each ResultSet is closed inside the loop.
	 * Only the first region row per site is used.
	 */
	@Override
	public SiteGroup[] getRegionStationGroups(int[] siteIds) throws Exception
	{
		SiteGroup[] result = new SiteGroup[siteIds.length];
		
		PooledConnection m_Connection = getHomeConnection(null);
	    PreparedStatement stmt_List = null;
	    ResultSet rs = null;
	    
		try
		{		
			stmt_List = m_Connection.prepareStatement(QueryStringResource.getQuery(152));       
			stmt_List.setString(1, StationGroupCategory.regn.name());
	        
	        for(int i=0; i<siteIds.length; i++)
	        {
	        	stmt_List.setInt(2, siteIds[i]);
	        	rs = stmt_List.executeQuery();
	        
				if (rs.next())
				{
					result[i] = new SiteGroup();

					setStationGroup(result[i], rs);
				}
				else
				{
					result[i] = null;
				}
				
				rs.close();
	        }
		}
		finally
		{
			super.release(m_Connection, stmt_List, rs);
		}
		
		return result;
	}
	
	/**
	 * Wraps the id in a one-element array, so the result is that site's region group or null.
	 */
	@Override
	public SiteGroup getRegionStationGroup(int siteID) throws Exception
	{
		SiteGroup[] region = getRegionStationGroups(new int[]{siteID});
		
		if(region.length == 0)
			return null;
		
		return region[0];
	}
	
	/**
	 * t[i] is paired with sites.get(i), so getIdsAsArray must return ids in list order. Sites
	 * without a region keep their current default primary region.
	 */
	@Override
	public void attachPrimaryRegions(StationList sites) throws Exception
	{
		SiteGroup[] t = this.getRegionStationGroups(sites.getIdsAsArray());
		
		for(int i=0; i<sites.size(); i++)
		{
			TrafficMonitoringStation spn = sites.get(i);
			
			if(t[i] != null)
				spn.setDefaultPrimaryRegion(t[i].getName(), t[i].getDescription());
		}
	}
	
	/**
	 * With includePrivate, query 185 is bound with the user name then the category. Otherwise
	 * query 151 is bound with the category only. The category is bound by name().
	 */
	@Override
	public SiteGroupList getSiteGroupsByCategory(User user, boolean includePrivate, StationGroupCategory category) throws Exception
	{
		SiteGroupList result = new SiteGroupList();
		PooledConnection m_Connection = getHomeConnection(user);
		PreparedStatement stmt_List = null;
		ResultSet rs = null;

		try
		{
			if(includePrivate)
			{
				stmt_List = m_Connection.prepareStatement(QueryStringResource.getQuery(185));
				stmt_List.setString(1, user.getName());
				stmt_List.setString(2, category.name());
			}
			else
			{
				stmt_List = m_Connection.prepareStatement(QueryStringResource.getQuery(151));
				stmt_List.setString(1, category.name());
			}
			
	        
			rs = stmt_List.executeQuery();
			
			
			while(rs.next())
			{
				SiteGroup sg = new SiteGroup();
				setStationGroup(sg, rs);
				result.add(sg);
			}
		}
		finally
		{
			super.release(m_Connection, stmt_List, rs);
		}

		return result;
	}
	
	/**
	 * The counter puts the trailing WHERE name parameter at 6, or at 8 on a release-5 database.
	 * The name is bound both as a new value and as the key, so this cannot rename a group;
	 * changeGroupName does that. Public flag and owner are not written here.
	 */
	@Override
	public void updateSiteGroup(User user, SiteGroup sg) throws Exception
	{
		PooledConnection conn = getHomeConnection(user);
		PreparedStatement stmt = null;
		
		try
		{
			int i=1;
			stmt = conn.prepareStatement(QueryStringResource.getQuery(72));
			
			stmt.setString(i++, sg.getName());
			stmt.setString(i++, sg.getDescription());
			stmt.setString(i++, sg.getCategoryAsString());
			stmt.setBoolean(i++, sg.isPolygon());
			conn.setBlob(stmt, i++, BlobFieldProperty.extraInfoToProps(sg));	
			
			if(this.isVersion5)
			{
				stmt.setInt(i++, sg.getYear());
				conn.setDate(stmt, i++, sg.getArchiveDate());
			}
			
			stmt.setString(i++, sg.getName());
			stmt.executeUpdate();
		}
		finally
		{
			release(conn, stmt, null);
		}

	}
	
	/**
	 * Each constant is one key in the Properties blob of column 5, and the constant's name is the
	 * stored key. Renaming a constant therefore stops existing rows from loading that value. All
	 * constants except polygon delegate to a StationGroupFieldEnum. polygon has no field and
	 * overrides both accessors.
	 */
	enum BlobFieldProperty
	{
		polygon(null)
		{
			@Override
			public void setValue(SiteGroup result, String value)
			{
				result.setPolygon(value);
			}
			@Override
			public String getValue(SiteGroup group)
			{
				return group.getPolygon();
			}
		},
		commentdesc(StationGroupFieldEnum.commentdesc),
		commentcodes(StationGroupFieldEnum.commentcodes),
		purpose(StationGroupFieldEnum.purpose),
		cobrand(StationGroupFieldEnum.cobrand),
		icon(StationGroupFieldEnum.icon),
		gisfield(StationGroupFieldEnum.gisfield),
		/**
		 * The stored key is the constant name clientid, not the field name surveyclientid; the
		 * same holds wherever the two names differ below.
		 */
		clientid(StationGroupFieldEnum.surveyclientid),
		surveyprojid2(StationGroupFieldEnum.surveyprojid2),
		surveyprojid3(StationGroupFieldEnum.surveyprojid3),
		surveyprojidgc(StationGroupFieldEnum.surveyprojidgc),
		contractorid(StationGroupFieldEnum.contractorid),
		surveyqc(StationGroupFieldEnum.surveyqcdata),
		survhours(StationGroupFieldEnum.surveyhours),
		surveyactive(StationGroupFieldEnum.surveyactive),
		survdata(StationGroupFieldEnum.surveydata),
		surveystaft(StationGroupFieldEnum.surveystartafter),
		surveyfinbf(StationGroupFieldEnum.surveyfinishbefore),
		surveydueby(StationGroupFieldEnum.surveydueby),
		surveydur(StationGroupFieldEnum.surveydurationrule),
		surveyreviewer(StationGroupFieldEnum.surveyreviewer),
		rampwf(StationGroupFieldEnum.rampwf)
		;

		public void setValue(SiteGroup result, String value)
		{
			field.setValue(result, value);
		}
		
		public String getValue(SiteGroup group)
		{
			return field.getValue(group);
		}
	
		/**
		 * A key missing from the blob passes null to setValue.
		 */
		public final void setSiteGroup(Properties props, SiteGroup result)
		{
			setValue(result, props.getProperty(this.name()));
		}
		
		/**
		 * Null values are skipped because Properties, being a Hashtable, rejects null values with
		 * an exception.
		 */
		public void setProperty(SiteGroup group, Properties result)
		{
			String value = getValue(group);
			
			if(value != null)
				result.setProperty(this.name(), value);
		}
		
		private final StationGroupFieldEnum field;
		
		BlobFieldProperty(StationGroupFieldEnum f)
		{
			field = f;
		}
		
		/**
		 * Every constant is applied, so each mapped field of result is overwritten, including with
		 * null for absent keys.
		 */
		public static void propsToExtraInfo(Properties props, SiteGroup result)
		{
			for(BlobFieldProperty ep : BlobFieldProperty.values())
			{
				ep.setSiteGroup(props, result);
			}
		}
		
		/**
		 * Builds the blob contents for addSiteGroup and updateSiteGroup; fields with null values
		 * are left out.
		 */
		public static Properties extraInfoToProps(SiteGroup group)
		{
			Properties result = new Properties();
			
			for(BlobFieldProperty ep : BlobFieldProperty.values())
			{
				ep.setProperty(group, result);
			}
			
			return result;
		}
	}


	/**
	 * Binds the parameters of query 76 in order: public flag, user name, group name.
	 */
	@Override
	public void setPublic(User user, String sgName, boolean isPublic) throws Exception
	{
		PooledConnection conn = getHomeConnection(user);
		PreparedStatement stmt = null;
		int i=1;
		
		try
		{
			stmt = conn.prepareStatement(QueryStringResource.getQuery(76));
			stmt.setBoolean(i++, isPublic);
			stmt.setString(i++, user.getName());
			stmt.setString(i++, sgName);
			
			stmt.executeUpdate();
		}
		finally
		{
			release(conn, stmt, null);
		}
	}
	
	/**
	 * Returns a copy so that callers cannot change the internal array.
	 */
	@Override
	public StationGroupCategory[] getStationGroupCategories(User user) throws Exception
	{
		StationGroupCategory[] result = new StationGroupCategory[standardGroupTypes.length];
		
		for(int i=0; i<standardGroupTypes.length; i++)
			result[i] = standardGroupTypes[i];
		
		return result;
	}
	
	/**
	 * A negative year selects query 168 without a year filter; otherwise query 224 filters by
	 * year. newSSG clears the category, so it is set to the requested one before each holder goes
	 * to out.consumeOther.
	 */
	@Override
	public void getStationStationGroups(StationGroupCategory category, int year, VehicleFilter out) throws Exception
	{
		PooledConnection m_Connection = getHomeConnection(null);
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try
		{
			if(year < 0)
			{
				stmt = m_Connection.prepareStatement(QueryStringResource.getQuery(168));
				stmt.setString(1, category.toString());
			}
			else
			{
				//with year
				stmt = m_Connection.prepareStatement(QueryStringResource.getQuery(224));
				stmt.setString(1, category.toString());
				stmt.setInt(2, year);
			}
			
			rs = stmt.executeQuery();
			
			while(rs.next())
			{
				SSG ssg = newSSG(rs);
				ssg.group.setCategory(category);
				
				out.consumeOther(ssg);
			}
		}
		finally
		{
			release(m_Connection, stmt, rs);
		}
	}
	
	/**
	 * includeNull true runs query 197 and false runs query 198; both take only the group name.
	 */
	@Override
	public List<StationStationGroup> getStationStationGroups(String groupName, boolean includeNull) throws Exception
	{
		ArrayList<StationStationGroup> result = new ArrayList<StationStationGroup>();
		
		PooledConnection m_Connection = getHomeConnection(null);
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try
		{
			int qry = 197;
			if(!includeNull) qry = 198;
			
			stmt = m_Connection.prepareStatement(QueryStringResource.getQuery(qry));
			stmt.setString(1, groupName);
			
			rs = stmt.executeQuery();
			
			while(rs.next())
			{
				SSG ssg = newSSG(rs);
				
				result.add(ssg);
			}
		}
		finally
		{
			release(m_Connection, stmt, rs);
		}
		
		return result;
	}
	
	/**
	 * Column layout shared by queries 168, 224, 197, 198 and 200: 1 site id, 2 station id, 3 group
	 * name, 4 description, 5 reason, 6 and 7 the two coordinates (stored swapped into ll), 8 moni
	 * type.
	 */
	private SSG newSSG(ResultSet rs) throws Exception
	{
		SSG ssg = new SSG();
		
		ssg.siteId = rs.getInt(1);
		ssg.stationId = rs.getString(2);
		
		ssg.group.setCategory(null);
		ssg.group.setName(rs.getString(3));
		ssg.group.setDescription(rs.getString(4));
		
		ssg.reason = rs.getString(5);
		ssg.ll[1] = rs.getDouble(6);
		ssg.ll[0] = rs.getDouble(7);
		ssg.monitype = rs.getInt(8);
		
		return ssg;
	}
	
	/**
	 * A null or empty reason is stored as SQL NULL, never as an empty string. Query 199 takes
	 * reason, site id, then group name.
	 */
	@Override
	public void setStationRelationshipComment(User user, int siteid, String groupName, String reason) throws Exception
	{
		PooledConnection m_Connection = getHomeConnection(user);
		PreparedStatement stmt = null;
		
		try
		{
			stmt = m_Connection.prepareStatement(QueryStringResource.getQuery(199));
			
			if(reason == null || reason.length() == 0)
				stmt.setNull(1, Types.VARCHAR);
			else
				stmt.setString(1, reason);
			
			stmt.setInt(2, siteid);
			stmt.setString(3, groupName);
			stmt.executeUpdate();
		}
		finally
		{
			release(m_Connection, stmt, null);
		}
	}
	
	/**
	 * Returns null when no relationship row exists for the site and group.
	 */
	@Override
	public StationStationGroup getStationStationGroup(int siteid, String groupName) throws Exception
	{
		PooledConnection m_Connection = getHomeConnection(null);
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try
		{
			stmt = m_Connection.prepareStatement(QueryStringResource.getQuery(200));
			stmt.setInt(1, siteid);
			stmt.setString(2, groupName);
			rs = stmt.executeQuery();
			
			if(!rs.next())
				return null;
			
			return newSSG(rs);
		}
		finally
		{
			release(m_Connection, stmt, rs);
		}
	}

	/*
	 * Add stations in a arc complaint way
	 */

	static class StationStationGroupAssignmentImpl implements StationStationGroupAssignment
	{
		/**
		 * Holds a separate connection and statement for adding and for removing, opened only for
		 * the actions requested in init. doInit, afterAssign, afterRemove and doClose are hooks
		 * that do nothing here and that subclasses override.
		 */
		protected final StandardPsSiteGroup parent;

		public StationStationGroupAssignmentImpl(StandardPsSiteGroup ps)
		{
			parent = ps;
		}

		private PreparedStatement stmtAdd;
		private PreparedStatement stmtRemove;
		private PooledConnection connAdd;
		private PooledConnection connRemove;

		private boolean adding;
		private boolean removing;

		/**
		 * If any step fails, everything opened so far is released and the exception is rethrown,
		 * so a failed init leaves no open connection. Pairs that were never opened are still null
		 * when passed to release.
		 */
		public final void init(User user, boolean shouldAdd, boolean shouldRemove) throws Exception
		{
			this.adding = shouldAdd;
			this.removing = shouldRemove;

			if(shouldAdd)
			{
				connAdd = parent.getHomeConnection(user);
				try
				{
					stmtAdd = connAdd.prepareStatement(QueryStringResource.getQuery(30));
				}
				catch(Exception ex)
				{
					parent.release(connAdd, stmtAdd, null);
					throw ex;
				}
			}

			if(shouldRemove)
			{
				connRemove = parent.getHomeConnection(user);
				try
				{
					stmtRemove = connRemove.prepareStatement(QueryStringResource.getQuery(34));
				}
				catch(Exception ex)
				{
					parent.release(connAdd, stmtAdd, null);
					parent.release(connRemove, stmtRemove, null);

					throw ex;
				}
			}

			try
			{
				// doInit runs only when at least one action was requested.
				if(shouldAdd || shouldRemove)
					doInit(user, shouldAdd, shouldRemove);
			}
			catch(Exception ex)
			{
				parent.release(connAdd, stmtAdd, null);
				parent.release(connRemove, stmtRemove, null);

				throw ex;
			}
		}

		@SuppressWarnings("unused")
		protected void doInit(User user, boolean shouldAdd, boolean shouldRemove) throws Exception
		{

		}

		/**
		 * Requires init with shouldAdd, since otherwise stmtAdd is null. afterAssign runs only if
		 * the insert did not throw.
		 */
		@Override
		public final void addStationToGroup(int siteid, String groupname, String reason) throws Exception
		{
			parent.addStationToGroup(stmtAdd, siteid, groupname, reason);
			afterAssign(siteid, groupname, reason);

		}

		@SuppressWarnings("unused")
		protected void afterAssign(int siteid, String groupname, String reason) throws Exception
		{

		}

		@Override
		public final boolean removeStationFromGroup(int siteid, String groupname) throws Exception
		{
			// afterRemove runs even when no row was deleted.
			boolean result = parent.removeStationFromGroup(stmtRemove, siteid, groupname);

			afterRemove(siteid, groupname);

			return result;
		}

		@SuppressWarnings("unused")
		protected void afterRemove(int siteid, String groupname) throws Exception
		{

		}

		/**
		 * Both pairs are released first. doClose runs in finally so that subclass resources are
		 * freed even if a release throws, and anything doClose throws is discarded.
		 */
		@Override
		public final void close()
		{
			try
			{
				parent.release(connAdd, stmtAdd, null);
				parent.release(connRemove, stmtRemove, null);
			}
			finally
			{
				try
				{
					doClose(adding, removing);
				}
				catch(Exception e)
				{
				}
			}
		}

		@SuppressWarnings("unused")
		protected void doClose(boolean didAdd, boolean didRemove) throws Exception
		{

		}

	}

	/**
	 * After each assignment change, reads that site's SITEGROUPLIST, applies the change through
	 * CSVGroupNameEncoder, and writes it back only if the list changed. doInit opens two more
	 * connections whatever the add/remove flags are, and doClose releases them.
	 */
	static class ModifyGroupsInStationForArc extends StationStationGroupAssignmentImpl
	{
		private PooledConnection conGet;
		private PooledConnection conUpdate;
		private PreparedStatement psGet = null;
		private PreparedStatement psUpdate = null;

		ModifyGroupsInStationForArc(StandardPsSiteGroup psBase)
		{
			super(psBase);
		}

		@Override
		public void doInit(User user, boolean shouldAdd, boolean shouldRemove) throws Exception
		{
			final String sqlGet = "SELECT SITEGROUPLIST FROM SITES WHERE SITE_ID = ?";
			final String sqlUpdate = "UPDATE SITES SET SITEGROUPLIST = ? WHERE SITE_ID = ?";

			conGet = parent.getHomeConnection(user);
			psGet = conGet.prepareStatement(sqlGet);

			conUpdate = parent.getHomeConnection(user);
			psUpdate = conUpdate.prepareStatement(sqlUpdate);
		}

		@Override
		public void afterAssign(int siteid, String sgName, String reason) throws Exception
		{
			ResultSet rsAddGet = null;

			try
			{
				psGet.setInt(1, siteid);

				rsAddGet = psGet.executeQuery();

				// A missing site row leaves the list untouched; the relationship row has already
				// been written by then.
				if(!rsAddGet.next())
					return;

				final CSVGroupNameEncoder commaSeparatedList = new CSVGroupNameEncoder(rsAddGet.getString(1));

				// addGroup returns false when the name is already an entry, so no UPDATE is
				// issued.
				if(commaSeparatedList.addGroup(sgName))
				{
					psUpdate.setString(1, commaSeparatedList.toString());
					psUpdate.setInt(2, siteid);

					psUpdate.execute();
				}
			}
			finally
			{
			    if(rsAddGet != null)
			        rsAddGet.close();
			}
		}

		@Override
		public void afterRemove(int siteid, String sgName) throws Exception
		{
			ResultSet rsRemoveGet = null;

			try
			{
				psGet.setInt(1, siteid);

				rsRemoveGet = psGet.executeQuery();

				if(!rsRemoveGet.next())
					return;

				final CSVGroupNameEncoder commaSeparatedList = new CSVGroupNameEncoder(rsRemoveGet.getString(1));
				// removeGroup returns false when the name is not a whole entry, so no UPDATE is
				// issued.
				if(commaSeparatedList.removeGroup(sgName))
				{
					psUpdate.setString(1, commaSeparatedList.toString());
					psUpdate.setInt(2, siteid);

					psUpdate.execute();
				}
			}
			finally
			{
                if(rsRemoveGet != null)
                    rsRemoveGet.close();
			}
		}

		@Override
		public void doClose(boolean didAdd, boolean didRemove) throws Exception
		{
			parent.release(conGet, psGet, null);
			parent.release(conUpdate, psUpdate, null);
		}

	}

	/**
	 * Rebuilds the SITEGROUPLIST field of every site from the
	 * station/site group relationships.
	 * @return number of station/site group relationships read
	 */
	public int rebuildArcStationList(User user, WimnetProgressMeter meter) throws Exception
	{
		//Get all site ids and and site group names, so that they can be sorted by site id.
		final HashMap<Integer,CSVGroupNameEncoder> map = new HashMap<Integer, CSVGroupNameEncoder>();
		// Reads every relationship row and builds one encoder per site id. idx counts rows; it is
		// both the progress value and the return value.
		final String sql = "SELECT SITE_ID, SG_NAME FROM SITES_SITEGROUPS";
		final PooledConnection conn = super.getHomeConnection(user);
		PreparedStatement ps = null;
		ResultSet rs = null;

		int idx = 0;

		try
		{
			ps = conn.prepareStatement(sql);
			rs = ps.executeQuery();

			while(rs.next())
			{
				meter.progress(idx++);

				int siteid = rs.getInt(1);
				String sgName = rs.getString(2);

				// The first name for a site starts its encoder, and later names are appended, with
				// exact duplicates skipped. Example: rows (3,A), (3,B), (5,A) give {3:"A,B,",
				// 5:"A,"}. Sites with no relationship rows are not in the map, so their
				// SITEGROUPLIST is not written.
				if(map.containsKey(siteid))
					map.get(siteid).addGroup(sgName);
				else
					map.put(siteid, new CSVGroupNameEncoder(sgName));
			}
		}
		finally
		{
			release(conn, ps, rs);
		}

		meter.action("Found all relationships", idx);

		// Runs after the reading connection has been released, so the rewrite uses a fresh
		// connection.
		upateArcStationList(map, user, meter);

		return idx;
	}


	/**
	 * Issues one UPDATE per site in the map, in HashMap key order, with the progress target set to
	 * the number of sites.
	 */
	private void upateArcStationList(HashMap<Integer,CSVGroupNameEncoder> map, User user, WimnetProgressMeter meter) throws Exception
	{
	    meter.setProgressTarget(map.size());
		PooledConnection conn = super.getHomeConnection(user);
		String sql = "UPDATE SITES SET SITEGROUPLIST = ? WHERE SITE_ID = ?";
		PreparedStatement ps = null;
		ResultSet rs = null;

		try
		{
			ps = conn.prepareStatement(sql);

			int idx = 0;
			for(int site_id:map.keySet())
			{
				meter.progress(idx++);
				ps.setString(1, map.get(site_id).toString());
				ps.setInt(2, site_id);

				ps.execute();
			}
		}
		finally
		{
			release(conn, ps, rs);
		}
	}

	/**
	 * Listener installed by init when the spatial type reports isArcSDE. afterAddGroup does
	 * nothing. Before a group is emptied, the group's name is removed from every site list that
	 * holds it.
	 */
	static class SITEGROUPLISTAdapterForArc implements AddRemoveGroupListener
	{
		private PsBase psBase;

		private String sqlGetLIKE = "SELECT SITE_ID, SITEGROUPLIST FROM SITES WHERE SITEGROUPLIST LIKE ?";
		private String sqlGetSSGTable = "SELECT s.site_id, s.sitegrouplist FROM sites s, sites_sitegroups ssg WHERE s.site_id = ssg.site_id AND ssg.sg_name = ?";

		private String sqlUpdate = "UPDATE SITES SET SITEGROUPLIST = ? WHERE SITE_ID = ?";

		/**
		 * True selects a LIKE search over SITES with the pattern from createContainsParam. False
		 * selects a join with sites_sitegroups, which must still contain the group's rows when
		 * this runs.
		 */
		private boolean useLikeOrSSSGTable;

		public SITEGROUPLISTAdapterForArc(PsBase ps, boolean useLikeOrSSSGTable)
		{
			psBase = ps;
			this.useLikeOrSSSGTable = useLikeOrSSSGTable;
		}

		@Override
		public void afterAddGroup(User user, SiteGroup group) throws Exception
		{

		}

		@Override
		public void beforeRemoveAllStationsInGroup(User user, String sgName) throws Exception
		{
			doRemove(user, sgName);
		}

		private void doRemove(User user, String sgName) throws Exception
		{
			PooledConnection conGet = psBase.getHomeConnection(user);
			PooledConnection conUpdate = psBase.getHomeConnection(user);

			PreparedStatement psGet = null;
			ResultSet rsGet = null;

			PreparedStatement psUpdate = null;

			try
			{
				if(useLikeOrSSSGTable)
				{
					psGet = conGet.prepareStatement(sqlGetLIKE);
					psGet.setString(1, QueryStringResource.createContainsParam(sgName));
				}
				else
				{
					psGet = conGet.prepareStatement(sqlGetSSGTable);
					psGet.setString(1, sgName);
				}

				rsGet = psGet.executeQuery();

				// A second connection runs the updates while rsGet on the first is still being
				// read.
				psUpdate = conUpdate.prepareStatement(sqlUpdate);

				while(rsGet.next())
				{
					int siteid = rsGet.getInt(1);
					CSVGroupNameEncoder commaSeparatedList = new CSVGroupNameEncoder(rsGet.getString(2));

					// A LIKE match may hold the name only inside a longer entry. removeGroup's
					// whole-entry check then returns false and that row is not written.
					if(commaSeparatedList.removeGroup(sgName))
					{
						psUpdate.setString(1, commaSeparatedList.toString());
						psUpdate.setInt(2, siteid);

						psUpdate.executeUpdate();
					}
				}
			}
			finally
			{
				psBase.release(conGet, psGet, rsGet);
				psBase.release(conUpdate, psUpdate, null);
			}
		}
	}

	/**
	 * Keeps a group list as entries each followed by a comma, such as "A,B,". A null list means
	 * the column had no value, and the list is written back in the same form by toString.
	 */
	static class CSVGroupNameEncoder
	{
		private String commaSeperatedList;

		/**
		 * A missing trailing comma is added, so "A,B" becomes "A,B,". An empty string becomes ",",
		 * and null stays null.
		 */
		public CSVGroupNameEncoder(String dbdata)
		{
			if(dbdata != null)
				if(!dbdata.endsWith(","))
					commaSeperatedList = dbdata.concat(",");
				else
					commaSeperatedList = dbdata;
		}

		public boolean removeGroup(String sgNameNoComma)
		{
			if(commaSeperatedList == null)
				return false;

			final String sgNameWithComma = sgNameNoComma.concat(",");

			// A match is a whole-entry match, so "A," is not found inside "bigA,". The check only
			// decides whether anything changes and whether the caller writes back.
			if(!this.contains(sgNameWithComma))
				return false;

			// Whole-entry removal: with a list "bigA,A," removing "A" gives "bigA,". Every
			// occurrence is removed, so duplicates in the list go too.
			final String entry = ",".concat(sgNameWithComma);
			String padded = ",".concat(commaSeperatedList);
			// The loop is needed because replace skips overlapping matches. For "A,A," the padded
			// text ",A,A," becomes ",A," after one pass and "," after the second. substring then
			// leaves "", an empty list rather than null.
			while(padded.contains(entry))
				padded = padded.replace(entry, ",");
			commaSeperatedList = padded.substring(1);

			return true;
		}

		public boolean addGroup(String sgNameNoComma)
		{
			// A null name is refused and reported as no change.
			if(sgNameNoComma == null)
				return false;

			final String sgNameWithComma = sgNameNoComma.concat(",");

			// With no list yet, the name alone becomes the list, for example "A,".
			if(commaSeperatedList == null)
			{
				commaSeperatedList = sgNameWithComma;
				return true;
			}

			// Membership is again a whole-entry test. Adding "A" to "bigA," therefore appends it,
			// while adding an entry already present returns false.
			if(!this.contains(sgNameWithComma))
			{
				commaSeperatedList = commaSeperatedList.concat(sgNameWithComma);
				return true;
			}

			return false;
		}

		/**
		 * A leading comma is added to both the list and the entry, so only whole entries match:
		 * ",bigA," does not contain ",A,". A null list contains nothing.
		 */
		private boolean contains(String sgNameWithComma)
		{
			return commaSeperatedList != null ? ",".concat(this.commaSeperatedList).contains(",".concat(sgNameWithComma)) : false;
		}

		/**
		 * May return null when the encoder was built from null and nothing was added.
		 */
		@Override
		public String toString()
		{
			return commaSeperatedList;
		}
	}

}
