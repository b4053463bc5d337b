/*
 * Reads and writes traffic monitoring stations, their logging positions, name/value properties,
 * group memberships, relationships and attached files in a relational home database through pooled
 * JDBC connections. Most read methods run a numbered query from QueryStringResource, map each row
 * with convertToStation or toLocation, optionally load properties and positions through further
 * queries, and push each result into a VehicleFilter instead of returning a collection. The
 * getStations switch is the entry point for multi-station searches and getStation for single
 * lookups; both fan out to shared helpers such as pumpStationRecords, getSiteList and
 * getSiteByCriteria. init must run before anything else, because it sets the service, the
 * capabilities that control geometry columns, distance scaling and N-char binding, and the
 * relationship helper. Each method takes its own connection from getHomeConnection and returns it
 * through release in a finally block.
 */
package com.wellalin.traffic.ps;

import bias.security.User;

import com.wellalin.traffic.ApplicationCustomizationFactory;
import com.wellalin.traffic.SpatialType;
import com.wellalin.traffic.ThrowWimnetException;
import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.WimnetServiceImpl;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.ContentPurpose;
import com.wellalin.traffic.common.ImageObjectInfo;
import com.wellalin.traffic.common.ImageObjectInfoList;
import com.wellalin.traffic.common.LanePurpose;
import com.wellalin.traffic.common.LoggingPosition;
import com.wellalin.traffic.common.LoggingPositionList;
import com.wellalin.traffic.common.RegionalHierarchy;
import com.wellalin.traffic.common.SiteXMLParser;
import com.wellalin.traffic.common.StationCoordinates;
import com.wellalin.traffic.common.StationFieldEnum;
import com.wellalin.traffic.common.StationList;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.TrafficMonitoringStationRelationship;
import com.wellalin.traffic.filters.VehicleFilter;
import com.ixnovia.apputils.Nullifier;
import com.ixnovia.apputils.jdbc.PooledConnection;
import com.ixnovia.io.StringTool;

import solvedex.traffic.formats.LatLongCoordinate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Database-backed implementation of both the station interface and the station-files interface, so
 * getFiles can hand back this same object.
 */
public class StandardPsSite extends PsBase implements PsSite, PsSiteFiles
{
	/**
	 * Regional hierarchy taken from the application customizations in programOptionsSet; it stays
	 * null until that call.
	 */
	protected RegionalHierarchy hierarchy;

	/**
	 * Delegate that stores station-to-station relationships; created in init, and used by
	 * deleteStation and the relationship methods.
	 */
	private PsStationRelationships psRelationships;
	
	/**
	 * Spatial setting read from the service configuration in init; it decides
	 * functionGeometryEnabled and is passed to doInit.
	 */
	private SpatialType spatialType;
	/**
	 * Shared feature and storage settings; init fills them in, and every later query reads them to
	 * choose geometry columns, scale distances and pick setString or setNString.
	 */
	private PsSiteCapabilities capabilities = new PsSiteCapabilities();
	
	/**
	 * Stores the service and fills the capabilities before creating the relationship helper and
	 * calling doInit, so both see final settings. It then probes the files table with countFiles
	 * and turns site files off if that throws, and last tries the logging_positions column
	 * migration, whose failures are swallowed so init still completes.
	 */
	@Override
	public final void init( WimnetServiceImpl s ) throws Exception
	{
		service = s;
		spatialType = service.getConfiguration().getSpatialType();
		
		capabilities.functionVirtualSitesEnabled = true;
		capabilities.functionSiteFilesEnabled = true;
		capabilities.functionGeometryEnabled = spatialType.usesSpatialTechnology();		
		capabilities.storageDistanceFactor = service.getCompatibility().getSitesTableDistanceFactor();
		capabilities.useRegularOrNCharFieldsForStationReferences = service.getCompatibility().getUseNormalOrNStringInSites();
		
		psRelationships = new PsStationRelationships( service, this );
		
		doInit( spatialType );
		
		//	if the files table can be read the feature is available; otherwise an exception is thrown
		try
		{
			countFiles();
		}
		catch( Exception ex )
		{
			//	mark as disabled
			capabilities.functionSiteFilesEnabled = false;
		}
		
		try
		{
			checkMigrateLoggingPositions();
		}
		catch( Exception e ) 
		{
			//	migration errors are ignored
		}
	}
	
	/**
	 * Adds three spatial columns to logging_positions one at a time on a single connection;
	 * because exec throws on failure, any column after a failing ALTER is not attempted, and the
	 * exception reaches init, which ignores it.
	 */
	private void checkMigrateLoggingPositions() throws Exception
	{
		PooledConnection conn = getHomeConnection( null );
		try
		{
			//	add the spatial columns; the first failure stops the remaining ones
			exec( conn, "ALTER TABLE logging_positions ADD lrs_lat FLOAT" );
			exec( conn, "ALTER TABLE logging_positions ADD lrs_lng FLOAT" );
			exec( conn, "ALTER TABLE logging_positions ADD lrs_geom geography" );
		}
		finally
		{
			release( conn, null, null );
		}
	}
	
	/**
	 * Runs one SQL statement on a connection the caller owns, releasing only the statement so the
	 * caller can run further statements on the same connection.
	 */
	private void exec( PooledConnection conn, String sql ) throws Exception
	{
		PreparedStatement ps = null;
		
		try
		{
			ps = conn.prepareStatement( sql );
			ps.execute();
		}
		finally
		{
			release( null, ps, null );
		}
	}
	
	/**
	 * Keeps the regional hierarchy from the customization factory; it runs separately from init
	 * and overwrites any earlier value.
	 */
	@Override
	public final void programOptionsSet( ApplicationCustomizationFactory customizations ) throws Exception
	{
		hierarchy = customizations.getRegionalHierarchy();
	}
	
	/**
	 * Empty hook for subclasses, called at the end of init's setup with the configured spatial
	 * type, after the capabilities and relationship helper exist.
	 */
	protected void doInit( SpatialType st ) throws Exception {}
	
	@Override
	public final PsSiteCapabilities getCapabilities()
	{
		return capabilities;
	}
	
	/**
	 * Overridable access to the numbered query text; most methods here call
	 * QueryStringResource.getQuery directly, so an override only changes the places that go
	 * through this method.
	 */
	protected String getQuery( int index ) throws Exception
	{
		return QueryStringResource.getQuery( index );
	}
	
	/**
	 * Finds stations whose stored position lies inside a polygon by first collecting matching site
	 * ids, then closing that connection and loading the full stations with extended properties
	 * through the BY_SITEIDLIST path. The return value is the number of matching ids, and zero
	 * returns early without a second lookup.
	 */
	protected int getStationsInPolygon( List<double[]> vertices, boolean attachPositions, VehicleFilter out ) throws Exception
	{
		PooledConnection conn = getHomeConnection( null );
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		List<Integer> siteIDs = new ArrayList<Integer>();
		
		try
		{
			//	later: a) ensure that polygon is long/lat or lat/long as appropriate
			//	b) validate polygon (at least 3 unique vertices, not scribbly)
			
			String[] geometryFields = getCapabilities().functionGeometryEnabled ? new String[] { "S.lrs_geom" } : new String[] {	QueryStringResource.ST.getLatField_WithAlias( 's' ),	QueryStringResource.ST.getLngField_WithAlias( 's' ) };
			String whereOp = QueryStringResource.spatial.getInsidePolygon_SQLWhereOperand( geometryFields, vertices );
			String SQL = "SELECT S.site_id FROM sites S WHERE " + whereOp;
			
			ps = conn.prepareStatement( SQL );
			rs = ps.executeQuery();
			
			while ( rs.next() )
			{
				siteIDs.add( rs.getInt( 1 ) );
			}
		}
		finally
		{
			release( conn, ps, rs );
		}
		
		if ( siteIDs.size() == 0 ) return 0;

		int[] siteids = new int[ siteIDs.size() ];
		
		for ( int i = 0; i < siteids.length; i++ )
		{
			siteids[ i ] = siteIDs.get( i );
		}
		
		this.getStations( PsSiteSearchKey.BY_SITEIDLIST, siteids, true, attachPositions, -1, out );
		
		return siteIDs.size();
	}
	
	/**
	 * Streams stations inside a circle of radiusKm around lat and lng. Unlike the polygon search
	 * it loads each station inside the result loop through getSite, without extended properties,
	 * so a second connection is taken for every matching row while the first is still open.
	 */
	protected int getStationsInCircle( double lat, double lng, double radiusKm, boolean attachPositions, VehicleFilter out ) throws Exception
	{
		int result = 0;
		
		PooledConnection conn = getHomeConnection( null );
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try
		{
			// Same column choice as the polygon search: one geometry column when geometry is
			// enabled, else the latitude and longitude pair.
			String[] geometryFields = getCapabilities().functionGeometryEnabled ? new String[] { "S.lrs_geom" } : new String[] {	QueryStringResource.ST.getLatField_WithAlias( 's' ),	QueryStringResource.ST.getLngField_WithAlias( 's' ) };
			String whereOp = QueryStringResource.spatial.getInsideCircle_SQLWhereOperand( geometryFields, lat, lng, radiusKm );

			String SQL = "SELECT S.site_id FROM sites S WHERE " + whereOp;
		
			ps = conn.prepareStatement( SQL );
			rs = ps.executeQuery();
			
			while ( rs.next() )
			{
				int siteid = rs.getInt( 1 );
				
				TrafficMonitoringStation station = this.getSite( siteid, false, attachPositions );
				
				out.consume( station );
				
				result++;
			}
		}
		finally
		{
			release( conn, ps, rs );
		}
		
		return result;
	}

	/**
	 	<i>Note: update and delete methods accept both physical and virtual stations.</i>
	 */
	@Override
	public int numberOfSites( StationFieldEnum property, Object value ) throws Exception
	{
		// A null property counts every station. dateUpdated is matched in the site-properties
		// table with a Long value; any other property is compared against its column in the sites
		// table.
		if ( property == null ) return countAll();
		
		if ( property == StationFieldEnum.dateUpdated )
		{
			return countInSiteProps( StationFieldEnum.dateUpdated.dbOtherPropFieldName, (Long) value );
		}
		else
		{
			return countInSitesTable( property, value );
		}
	}
	
	/**
	 * Counts all stations with query 112; an empty result gives 0.
	 */
	private int countAll() throws Exception
	{
		PooledConnection m_Connection = getHomeConnection( null );
		PreparedStatement stmt_List = null;
		ResultSet rs = null;
		
		try
		{
			stmt_List = m_Connection.prepareStatement( QueryStringResource.getQuery( 112 ) );

			rs = stmt_List.executeQuery();
			if ( !rs.next() ) return 0;
			return rs.getInt( 1 );
		}
		finally
		{
			release( m_Connection, stmt_List, rs );
		}
	}
	
	/**
	 * Counts stations whose named site property equals the value; value is unboxed into setLong,
	 * so it must not be null.
	 */
	private int countInSiteProps( String propertyName, Long value ) throws Exception
	{
		PooledConnection m_Connection = getHomeConnection( null );
		PreparedStatement stmt_List = null;
		ResultSet rs = null;
		
		try
		{
			stmt_List = m_Connection.prepareStatement( QueryStringResource.getQuery( 226 ) );

			stmt_List.setString( 1, propertyName );
			stmt_List.setLong( 2, value );
			
			rs = stmt_List.executeQuery();
			if ( !rs.next() ) return 0; 
			return rs.getInt( 1 );
		}
		finally
		{
			release( m_Connection, stmt_List, rs );
		}
	}
	
	/**
	 * Builds a WHERE clause onto query 112, so that query has to end where a WHERE can be
	 * appended. A null value counts rows where the column IS NULL, an infinite Double counts rows
	 * where it IS NOT NULL, and any other value is compared as its toString text; for example
	 * Double.POSITIVE_INFINITY with road counts stations that have any road set.
	 */
	private int countInSitesTable( StationFieldEnum property, Object value ) throws Exception
	{
		PooledConnection m_Connection = getHomeConnection( null );
		PreparedStatement stmt_List = null;
		ResultSet rs = null;
		
		try
		{
			if ( value != null )
			{
				String sql = null;

				// A finite Double leaves sql null here, so it falls through to the equality branch
				// below and is bound as text such as "12.5".
				if ( value instanceof Double )
				{
					Double v = (Double) value;
					if ( v.isInfinite() )
					{
						sql = QueryStringResource.getQuery( 112 ) + " WHERE " + property.dbFieldName + " IS NOT NULL";
						stmt_List = m_Connection.prepareStatement( sql );
					}
				}
								
				if ( sql == null )
				{
					sql = QueryStringResource.getQuery( 112 ) + " WHERE " + property.dbFieldName + " = ?";
					stmt_List = m_Connection.prepareStatement( sql );
					if ( value != null ) stmt_List.setString( 1, value.toString() );
				}
			}
			else
			{
				String sql = QueryStringResource.getQuery( 112 ) + " WHERE " + property.dbFieldName + " IS NULL";
				stmt_List = m_Connection.prepareStatement( sql );
			}

			rs = stmt_List.executeQuery();
			if ( !rs.next() ) return 0;
			return rs.getInt( 1 );
		}
		finally
		{
			release( m_Connection, stmt_List, rs );
		}
	}
	
	/**
	 * Lowercases the given id through convertStationIdCase, wraps it with the ends-with wildcard
	 * and searches site_ownerid in mode 1, with extended properties on.
	 */
	private StationList getStationIdEndingWith( String stationIdStartsWithMixedCase, boolean attachLocations ) throws Exception
	{
		String stationIdWildcard = QueryStringResource.createEndsWithParam( convertStationIdCase( stationIdStartsWithMixedCase ) );
		
		return getStartingEndingContains( "site_ownerid", 1, stationIdWildcard, true, attachLocations );
	}
	
	/**
	 * Lowercases the given id and searches site_ownerid in starts-with mode 0, with extended
	 * properties on.
	 */
	private StationList getStationIdStartingWith( String stationIdStartsWithMixedCase, boolean attachLocations ) throws Exception
	{
		String stationId = convertStationIdCase( stationIdStartsWithMixedCase );
		
		return getStartingEndingContains( "site_ownerid", 0, stationId, true, attachLocations );
	}
	
	/**
	 * Filter-based variant of the pattern search below: it builds the whole StationList first,
	 * then passes every station to out and returns how many there were.
	 */
	private final int getStartingEndingContains(
			StationFieldEnum field,
			int searchStartEndingContains,
			String fieldValueNoWildcard,
			boolean extendedProperties,
			boolean attachLocations,
			VehicleFilter out
			) throws Exception
	{
		StationList list = getStartingEndingContains( field.dbFieldName, searchStartEndingContains, fieldValueNoWildcard, extendedProperties, attachLocations );
		
		for ( int i = 0; i < list.size(); i++ )
		{
			out.consume( list.get( i ) );
		}
		
		return list.size();
	}
	
	/**
	 	searchStartEndingContains: 0 starting with, 1 ending with, 2 contains
	 */
	protected final StationList getStartingEndingContains(
			String fieldName,
			int searchStartEndingContains,
			String fieldValueNoWildcard,
			boolean extendedProperties,
			boolean attachLocations
			) throws Exception
	{
		String fieldValueWithWildcard = null;
		
		switch ( searchStartEndingContains )
		{
		case 0:
			fieldValueWithWildcard = QueryStringResource.createStartsWithParam( fieldValueNoWildcard );
			break;
		case 1:
			fieldValueWithWildcard = QueryStringResource.createEndsWithParam( fieldValueNoWildcard );
			break;
		case 2:
			fieldValueWithWildcard = QueryStringResource.createContainsParam( fieldValueNoWildcard );
			break;
		}
		
		PooledConnection m_Connection = getHomeConnection( null );
		PreparedStatement stmt_List = null;
		ResultSet rs = null;
		
		try
		{
			String sql = QueryStringResource.formatQuery( 
					202,
					new String[] {
								fieldName
								} );
			stmt_List = m_Connection.prepareStatement( sql );
			stmt_List.setString(1, fieldValueWithWildcard);

			StationList result = new StationList();
			
			rs = stmt_List.executeQuery();
			while (rs.next() )
			{
				result.add( getSiteByCriteria( StationFieldEnum.wellalinId, rs.getString( 1 ), extendedProperties, attachLocations, true ) );
			}
			
			return result;
		}
		finally
		{
			release( m_Connection, stmt_List, rs );
		}
	}
	
	/**
	 * Without a group name this delegates to getStations with BY_DEVTYPEID and returns its count;
	 * with a group name it filters the group members on the devtype column and returns -1 instead
	 * of a count.
	 */
	@Override
	public int getStationsWithDeviceTypeId( String stationGroupName, int deviceTypeId, boolean extendedProperties, boolean attachPositions, int maxNumber, VehicleFilter out ) throws Exception
	{
		if ( stationGroupName == null )
		{
			return this.getStations( PsSiteSearchKey.BY_DEVTYPEID, deviceTypeId, extendedProperties, attachPositions, maxNumber, out );
		}
		else
		{
			this.getStationsByCriteriaInGroup( stationGroupName, "devtype", Integer.toString( deviceTypeId ), extendedProperties, attachPositions, maxNumber, out );
			return -1;
		}
	}
			
	/**
	 * Formats the field name and value straight into query 175 with MessageFormat and binds only
	 * the group name as a parameter. The rows carry the group entry comment after the station
	 * columns, so the records are pumped with that flag set. A limit of zero or less means no
	 * limit.
	 */
	private int getStationsByCriteriaInGroup(
			String stationGroupName,
			String fieldName,
			String fieldValue,
			boolean allProperties,
			boolean attachLocations,
			int limit,
			VehicleFilter out
			) throws Exception
	{
		int maxNumber = limit > 0 ? limit : Integer.MAX_VALUE;
		
		int result = 0;
		
		PooledConnection m_Connection = getHomeConnection( null );
		PreparedStatement stmt_List = null;
		ResultSet rs = null;
		
		try 
		{
			String sql = MessageFormat.format( QueryStringResource.getQuery( 175 ), fieldName, fieldValue );
			
			stmt_List = m_Connection.prepareStatement( sql );
			stmt_List.setString( 1, stationGroupName );

			rs = stmt_List.executeQuery();

			result = pumpStationRecords( m_Connection, rs, allProperties, attachLocations, true, maxNumber, out );
		}
		finally
		{
			release( m_Connection, stmt_List, rs );
		}
		
		return result;
	}
	
	/**
	 * Turns each row into a station, then optionally reads the group comment from the column after
	 * the station columns, loads all site properties, and attaches positions as physical or
	 * virtual to match the station. The count stops when it reaches maxNumber, so 0 or a negative
	 * maxNumber never matches and every row is read; for example maxNumber 2 over five rows
	 * consumes two stations and returns 2.
	 */
	private int pumpStationRecords( PooledConnection m_Connection, ResultSet rs, boolean allProperties, boolean attachLocations, boolean hasSite_SiteGroupComment, int maxNumber, VehicleFilter out ) throws Exception
	{
		int result = 0;
		
		while (rs.next() )
		{
			TrafficMonitoringStation station = newStation( 0 );

			// convertToStation returns how many columns it consumed, so fields + 1 is the first
			// column after the station data.
			int fields = convertToStation( rs, station );
			
			if ( hasSite_SiteGroupComment )
			{
				station.setCommentForGroupEntry( rs.getString( fields + 1 ) );
			}
			
			if ( allProperties )
			{
				station._addAllProperties( this.getSiteLocProps( true, station.getId() ) );
			}
			
			if ( attachLocations )
			{
				LoggingPositionList list = this.getLoggingPositionsAtSite( station.getId(), station.isPhysical(), allProperties );
				station._addPositions( list );
			}

			out.consume( station );
			
			if ( ++result == maxNumber ) break;
		}
		
		return result;
	}
			
	/**
	 * Collects the ids of sites whose named property equals the value, then releases that
	 * connection before loading the stations with extended properties through getSiteList. The
	 * return value is the number of ids found, and no ids returns 0 at once.
	 */
	@Override
	public int getStationsWithProperty( String propertyName, String propertyValue, boolean attachLocations, VehicleFilter out ) throws Exception
	{
		ArrayList<Integer> siteIDs = new ArrayList<Integer>();
		
		PooledConnection m_Connection = getHomeConnection( null );
		PreparedStatement stmt_List = null;
		ResultSet rs = null;
		
		try
		{
			stmt_List = m_Connection.prepareStatement( QueryStringResource.getQuery( 23 ) );
			
			stmt_List.setString( 1, propertyName );
			stmt_List.setString( 2, propertyValue );
			
			rs = stmt_List.executeQuery();
			
			while ( rs.next() )
			{
				siteIDs.add( rs.getInt( 1 ) );
			}
		}
		finally
		{
			release( m_Connection, stmt_List, rs );
		}
		
		if ( siteIDs.size() == 0 ) return 0;

		int[] siteids = new int[ siteIDs.size() ];
		
		for ( int i = 0; i < siteids.length; i++ )
		{
			siteids[ i ] = siteIDs.get( i );
		}
		
		this.getSiteList( null, siteids, -1, true, attachLocations, out );
		
		return siteIDs.size();
	}

	/**
	 * Streams every station that has the named property with any value; query 164 returns site ids
	 * as text, each reloaded with extended properties, and the count is the number of rows.
	 */
	@Override
	public int getStationsWithProperty( String propertyName, boolean attachPositions, VehicleFilter out ) throws Exception
	{
		int result = 0;

		PooledConnection m_Connection = getHomeConnection( null );
		PreparedStatement stmt_List = null;
		ResultSet rs = null;
		
		try
		{
			stmt_List = m_Connection.prepareStatement( QueryStringResource.getQuery( 164 ) );
			
			stmt_List.setString( 1, propertyName );
			
			rs = stmt_List.executeQuery();
			
			while ( rs.next() )
			{
				out.consume( this.getSiteByCriteria( StationFieldEnum.wellalinId, rs.getString( 1 ), true, attachPositions, true ) );
				result++;
			}
		}
		finally
		{
			release( m_Connection, stmt_List, rs );
		}
		
		return result;
	}

	/**
	 * Counts logging positions with query 10; an empty result gives 0.
	 */
	@Override
	public int numberOfLoggingPositions() throws Exception
	{
		PooledConnection m_Connection = getHomeConnection( null );
		PreparedStatement stmt_List = null;
		ResultSet rs = null;
		
		try
		{
			stmt_List = m_Connection.prepareStatement( QueryStringResource.getQuery( 10 ) );
			rs = stmt_List.executeQuery();
			if ( !rs.next() ) return 0;
			return rs.getInt( 1 );
		}
		finally
		{
			release( m_Connection, stmt_List, rs );
		}
	}
	
	/**
	 	<i>Note: update and delete methods accept both physical and virtual stations.</i>
	 */
	@Override
	public int[] getLoggerSiteIDs( String sitegroup ) throws Exception
	{
		// An empty group name is treated like null, and both select every station id through query
		// 38; a real name selects the ids of that group's members through query 11. The ids come
		// back in query order in a plain int array.
		PooledConnection m_Connection = getHomeConnection( null );
		PreparedStatement stmt_List = null;
		ResultSet rs = null;
		
		try
		{
			if ( sitegroup != null && sitegroup.length() == 0 ) sitegroup = null;
			
			if ( sitegroup != null )
			{
				stmt_List = m_Connection.prepareStatement( QueryStringResource.getQuery( 11 ) );
				stmt_List.setString( 1, sitegroup );
			}
			else
			{
				stmt_List = m_Connection.prepareStatement( QueryStringResource.getQuery( 38 ) );
			}
			
			rs = stmt_List.executeQuery();
			
			ArrayList<Integer> resV  = new ArrayList<Integer>();
			while (rs.next()) resV.add(Integer.valueOf(rs.getInt( 1 )));
			int[] res = new int[resV.size()];
			for ( int i = 0; i < resV.size(); i++ ) {
				Integer t = resV.get( i );
				res[ i ] = t.intValue();
			}
			return res;
		}
		finally
		{
			release( m_Connection, stmt_List, rs );
		}
	}
	
	/**
	 	<p><i>Note: update and delete methods accept both physical and virtual stations.</i></p>
	 */
	@Override
	public List<Object> getStationKeys( PsSiteSingleStationSearchKey key, String stationGroupName ) throws Exception
	{
		// Lists station keys of a group: BY_SITEID gives Integer site ids and BY_STATIONID gives
		// String station ids, both from query 161. Other keys are passed to throwException.
		switch ( key )
		{
		case BY_SITEID:
			return getStationKeys( stationGroupName, 1 );
		case BY_STATIONID:
			return getStationKeys( stationGroupName, 2 );
		default:
			throwException( "Option not supported", key );
			return null;
		}
	}
	
	/**
	 * Null and empty group names are both reported as a missing group before any query runs. Field
	 * index 1 reads column 1 as an int, and any other index reads that column as a string, so
	 * index 2 gives the station id column.
	 */
	private List<Object> getStationKeys( String stationGroup, int qry161FieldIndex ) throws Exception 
	{
		if ( stationGroup == null ) 
		{
			ThrowWimnetException.sitegroupNotFound( "" );
		}

		if ( stationGroup.length() == 0 ) 
		{
			ThrowWimnetException.sitegroupNotFound( "" );
		}
		
		List<Object> result = new ArrayList<Object>();
		
		PooledConnection m_Connection = getHomeConnection( null );
		PreparedStatement stmt_List = null;
		ResultSet rs = null;
		
		try
		{
			stmt_List = m_Connection.prepareStatement( QueryStringResource.getQuery( 161 ) );
			stmt_List.setString( 1, stationGroup );

			rs = stmt_List.executeQuery();

			if ( qry161FieldIndex == 1 )
			{
				while ( rs.next() )
				{
					result.add( rs.getInt( 1 ) );
				}
			}
			else
			{
				while ( rs.next() )
				{
					result.add( rs.getString( qry161FieldIndex ) );
				}
			}
		}
		finally
		{
			release( m_Connection, stmt_List, rs );
		}
		
		return result;
	}

	/**
	 * Streams every station and calls meter.add once per station. With neither extended properties
	 * nor positions it maps rows of query 99 directly; otherwise query 98 supplies site ids and
	 * each station is reloaded through getSiteByCriteria, which adds a query per station.
	 */
	private int getAllStations(
			boolean extendedProperties,
			boolean attachPositions,
			VehicleFilter out,
			WimnetProgressMeter.MeterCounter meter
			) throws Exception
	{
		PooledConnection conn = getHomeConnection( null );
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		int result = 0;
		
		try
		{
			if ( !extendedProperties && !attachPositions )
			{
				stmt = conn.prepareStatement( QueryStringResource.getQuery( 99 ) );
			
				rs = stmt.executeQuery();

				while ( rs.next() )
				{
					TrafficMonitoringStation station = newStation(0);

					convertToStation( rs, station );
					
					out.consume( station );

					meter.add();
					result++;
				}
			}
			else
			{
				stmt = conn.prepareStatement( QueryStringResource.getQuery( 98 ) );
									
				rs = stmt.executeQuery();

				while ( rs.next() )
				{
					TrafficMonitoringStation station = this.getSiteByCriteria( StationFieldEnum.wellalinId, rs.getString( 1 ), extendedProperties, attachPositions, true );
					
					out.consume( station );

					meter.add();
					result++;
				}
			}
		}
		finally
		{
			super.release( conn, stmt, rs );
		}
		
		return result;			
	}
	
	/**
	 * Normalises station ids to lower case before they are bound in lookups; subclasses can
	 * override this to change the case rule for every station-id search that goes through it.
	 */
	protected String convertStationIdCase( String stationId )
	{
		//	to lower case
		return stationId.toLowerCase();
	}
	
	/**
	 * Dispatches a search key to its helper and returns a count. The meaning of parameter depends
	 * on the key: a Long for BY_UPDATED, int or String arrays for the list keys, a double array
	 * for BY_CENTROID, a list of vertices for BY_POLYGON and an Integer for the virtual lookups.
	 * Some keys return the number of ids asked for instead of the number consumed, and a few
	 * return 0 or -1 by their own rules.
	 */
	@Override
	public int getStations( PsSiteSearchKey key, Object parameter, boolean extendedProperties, boolean attachLocations, int maxNumber, VehicleFilter out )
		throws Exception
	{
		int result = 0;
		
		switch ( key )
		{
		case BY_PARENTID:
			// Parent and logger ids go through convertStationIdCase, so they are matched in lower
			// case like station ids.
			result = this.getStationsByCriteria( StationFieldEnum.parentId, convertStationIdCase( parameter.toString() ), extendedProperties, attachLocations, maxNumber, new String[] { "site_ownerid" }, out );
			break;
		case BY_ALLPARENTS:
			result = this.getAllParents( extendedProperties, attachLocations, maxNumber, out );
			break;
		case BY_ARCHIVED:
			result = this.getArchived( extendedProperties, attachLocations, maxNumber, out );
			break;
			
		case BY_UPDATED:
			result = this.getUpdatedSince( (Long) parameter, extendedProperties, attachLocations, maxNumber, out );
			break;
			
		case BY_LOGGERID:
			result = this.getStationsByCriteria( StationFieldEnum.loggerId, convertStationIdCase( parameter.toString() ), extendedProperties, attachLocations, maxNumber, new String[] { "site_ownerid" }, out );
			break;
		// The result is the length of the id array, not the number of stations that matched.
		case BY_LOGGERIDLIST:
			{
				String[] siteids = (String[]) parameter;
				this.getSiteList( StationFieldEnum.loggerId, siteids, maxNumber, extendedProperties, attachLocations, out );
				result = siteids.length;
				break;
			}
			
		// Query type 1 selects stations whose camera id column is set; the value argument is
		// ignored.
		case BY_WITHCAMERAS:
			result = getStationsByCriteria( 1, StationFieldEnum.cameraId, null, extendedProperties, attachLocations, maxNumber, new String[] { "site_cameraid" }, out );
			break;
		// Query type 2 selects stations where the TMG id is not set, reading the other-properties
		// table when the field has a property name.
		case BY_WITHTMGID:
			result = getStationsByCriteria( 2, StationFieldEnum.TMGID, null, extendedProperties, attachLocations, maxNumber, new String[] { "site_ownerid" }, out );
			break;
		case BY_ROADNAME:
			result = getStationsByCriteria( StationFieldEnum.road, parameter.toString(), extendedProperties, attachLocations, maxNumber, new String[] { "site_ownerid" }, out );
			break;
		case BY_ROADNAMECONTAINS:
			result = getStartingEndingContains( StationFieldEnum.road, 2, parameter.toString(), extendedProperties, attachLocations, out );
			break;			
			
		// Exit numbers are stored as a site property, so this searches by the property code rather
		// than a sites column, ordered by route and lrs_id.
		case BY_EXITNUMBER:
			result = this.getStationByProperty( StationFieldEnum.exitNum.getPAUStationCodeFull(), parameter.toString(), extendedProperties, attachLocations, maxNumber, new String[] { "route", "lrs_id" }, out );
			break;
			
		// Accepts either a LanePurpose or its short id, and matches its index as the value of the
		// ref_mfr location property; an unknown short id is passed to throwException.
		case BY_HASLANEPURPOSE:
			{
				LanePurpose lp = null;
				if ( parameter instanceof LanePurpose )
			    {
					lp = (LanePurpose) parameter;
			    }
			    else
			    {
			    	lp = LanePurpose.fromShortId( parameter.toString() );
			    }
				if ( lp == null ) throwException( "Invalid lane purpose", parameter );
				
				result = this.getStationsByLocPropsNameValue( "ref_mfr", Integer.toString( lp.getIndex() ), extendedProperties, attachLocations, maxNumber, out );
				break;
			}
		// The nullified parameter goes to the location-property search; when it is null that
		// search matches any position having ref_segmentid at all.
		case BY_HASLOC_SEGMENTID:
			{
				String ref_segmentid = Nullifier.nullify( parameter );
				result = this.getStationsByLocPropsNameValue( "ref_segmentid", ref_segmentid, extendedProperties, attachLocations, maxNumber, out );
				break;
			}
		// Adds the matches on the route column to the matches on three alternative route
		// properties; a station that matches more than one of these is consumed and counted once
		// per match, and maxNumber applies to each lookup separately.
		case BY_ROUTE:
			{
				int result0 = this.getStationsByCriteria( StationFieldEnum.route, parameter.toString(), extendedProperties, attachLocations, maxNumber, new String[] { "route", "lrs_id" }, out );
				int result1 = this.getStationByProperty( StationFieldEnum.routealt1.getPAUStationCodeFull(), parameter.toString(), extendedProperties, attachLocations, maxNumber, new String[] { "route", "lrs_id" }, out );
				int result2 = this.getStationByProperty( StationFieldEnum.routealt2.getPAUStationCodeFull(), parameter.toString(), extendedProperties, attachLocations, maxNumber, new String[] { "route", "lrs_id" }, out );
				int result3 = this.getStationByProperty( StationFieldEnum.routealt3.getPAUStationCodeFull(), parameter.toString(), extendedProperties, attachLocations, maxNumber, new String[] { "route", "lrs_id" }, out );
				
				result = result0 + result1 + result2 + result3;
				break;
			}
		case BY_ROUTESTARTINGWITH:
			result = this.getStartingEndingContains( StationFieldEnum.route, 0, parameter.toString(), extendedProperties, attachLocations, out );
			break;
		case BY_ROUTEENDINGWITH:
			result = this.getStartingEndingContains( StationFieldEnum.route, 1, parameter.toString(), extendedProperties, attachLocations, out );
			break;
			
		case BY_DESCRIPTION:
			result = this.getStationsByCriteria( StationFieldEnum.description, parameter.toString(), extendedProperties, attachLocations, maxNumber, new String[] { "site_ownerid" }, out );
			break;
			
		case BY_DESCRIPTIONSTARTINGWITH:
			result = this.getStartingEndingContains( StationFieldEnum.description, 0, parameter.toString(), extendedProperties, attachLocations, out );
			break;
		case BY_DESCRIPTIONENDINGWITH:
			result = this.getStartingEndingContains( StationFieldEnum.description, 1, parameter.toString(), extendedProperties, attachLocations, out );
			break;
		case BY_DESCRIPTIONCONTAINS:
			result = this.getStartingEndingContains( StationFieldEnum.description, 2, parameter.toString(), extendedProperties, attachLocations, out );
			break;
			
		case BY_CITY:
			result = this.getStationsByCriteria( StationFieldEnum.city, parameter.toString(), extendedProperties, attachLocations, maxNumber, new String[] { "site_ownerid" }, out );
			break;
			
		// An empty or null parameter is expanded to the three monitoring types "1", "2" and "3",
		// and the three counts are summed.
		case BY_DEVTYPEID:
			if ( parameter == null || parameter.toString().length() == 0 )
			{
				int result1 = this.getStationsByCriteria( StationFieldEnum.monitype, "1", extendedProperties, attachLocations, maxNumber, new String[] { "site_ownerid" }, out );
				int result2 = this.getStationsByCriteria( StationFieldEnum.monitype, "2", extendedProperties, attachLocations, maxNumber, new String[] { "site_ownerid" }, out );
				int result3 = this.getStationsByCriteria( StationFieldEnum.monitype, "3", extendedProperties, attachLocations, maxNumber, new String[] { "site_ownerid" }, out );
				result = result1 + result2 + result3;
			}
			else
			{
				result = this.getStationsByCriteria( StationFieldEnum.monitype, parameter.toString(), extendedProperties, attachLocations, maxNumber, new String[] { "site_ownerid" }, out );
			}
			break;
			
		case BY_LRSID:
			result = this.getStationsByCriteria( StationFieldEnum.LRSId, parameter.toString(), extendedProperties, attachLocations, maxNumber, new String[] { "lrs_dfo_start", "site_ownerid" }, out );
			break;
		case BY_LRSIDSTARTINGWITH:
			result = this.getStartingEndingContains( StationFieldEnum.LRSId, 0, parameter.toString(), extendedProperties, attachLocations, out );
			break;
			
		// BY_LRSON selects stations with an LRS id set, ordered by lrs_id then start DFO;
		// BY_LRSOFF below selects those without.
		case BY_LRSON:
			result = this.getStationsByCriteria( 1, StationFieldEnum.LRSId, null, extendedProperties, attachLocations, maxNumber, new String[] { "lrs_id", "lrs_dfo_start" }, out );
			break;

		case BY_LRSOFF:
			result = this.getStationsByCriteria( 2, StationFieldEnum.LRSId, null, extendedProperties, attachLocations, maxNumber, new String[] { "site_ownerid" }, out );
			break;

		// Year, location count and direction count parameters are parsed with Integer.parseInt, so
		// non-numeric text throws NumberFormatException.
		case BY_YEAR:
			result = getStationsByCreateYear( Integer.parseInt( parameter.toString() ), extendedProperties, attachLocations, maxNumber, out );
			break;

		case BY_NUMLOCATIONS:
			result = getStationsByNumberOfLocations( Integer.parseInt( parameter.toString() ), extendedProperties, attachLocations, maxNumber, out );
			break;

		case BY_NUMTODIRECTIONS:
			result = getStationsByNumberOfToDirections( Integer.parseInt( parameter.toString() ), extendedProperties, attachLocations, maxNumber, out );
			break;
			
		case BY_INTERSECTION:
			result = getStationsByNumberOfToDirectionsGreaterThan2( extendedProperties, attachLocations, maxNumber, out );
			break;

		// Like BY_DEVTYPEID, but matches the class-data monitoring property; an empty parameter
		// sums the matches for "1", "2" and "3".
		case BY_CLASSDATA:
			if ( parameter == null || parameter.toString().length() == 0 )
			{
				int result1 = getStationByProperty( StationFieldEnum.monitypec.getPAUStationCodeFull(), "1", extendedProperties, attachLocations, maxNumber, null, out );
				int result2 = getStationByProperty( StationFieldEnum.monitypec.getPAUStationCodeFull(), "2", extendedProperties, attachLocations, maxNumber, null, out );
				int result3 = getStationByProperty( StationFieldEnum.monitypec.getPAUStationCodeFull(), "3", extendedProperties, attachLocations, maxNumber, null, out );
				result = result1 + result2 + result3;
			}
			else
			{
				result = getStationByProperty( StationFieldEnum.monitypec.getPAUStationCodeFull(), parameter.toString(), extendedProperties, attachLocations, maxNumber, null, out );
			}
			break;

		// Wraps the full scan in a progress meter named GetAllStations and marks it completed even
		// if the scan throws; the counter is created with a step of 500.
		case ALL:
			{
				WimnetProgressMeter meter = WimnetWebHelper.getWimnetService().newProgressMeter( "GetAllStations", null );
				try
				{
					result = this.getAllStations( extendedProperties, attachLocations, out, meter.createCounter( 500 ) );
				}
				finally
				{
					meter.completed();
				}
			}
			break;

		// Starts-with and ends-with station id searches build the whole list first and then feed
		// the filter, so memory use grows with the number of matches.
		case BY_STATIONIDSTARTINGWITH:
			{
				StationList list = getStationIdStartingWith( parameter.toString(), attachLocations );
				
				for ( int i = 0; i < list.size(); i++ )
				{
					out.consume( list.get( i ) );
				}
				
				result = list.size();
			}
			break;
		case BY_STATIONIDENDINGWITH:
			{
				StationList list = getStationIdEndingWith( parameter.toString(), attachLocations );
				
				for ( int i = 0; i < list.size(); i++ )
				{
					out.consume( list.get( i ) );
				}
				
				result = list.size();
			}
			break;
			
		// The count is the number of site ids given, whatever getSiteList actually found.
		case BY_SITEIDLIST:
			{
				int[] siteids = (int[]) parameter;
				this.getSiteList( null, siteids, maxNumber, extendedProperties, attachLocations, out );
				result = siteids.length;
			}
			break;
			
		case BY_STATIONIDLIST:
			{
				String[] stationIds = (String[]) parameter;
				this.getSiteList( StationFieldEnum.stationId, stationIds, maxNumber, extendedProperties, attachLocations, out );
				result = stationIds.length;
			}
			break;			
			
		// A null group name goes down the getLoggerSiteIDs path and so returns every station.
		case BY_STATIONGROUP:
			{
				String stationGroupName = parameter!=null ? parameter.toString() : null;
				
				result = getStationList( stationGroupName, maxNumber, extendedProperties, attachLocations, out );
			}
			break;
			
		// A single group name goes through getStationList and is counted; several names merge
		// through the union helper, and result then stays 0.
		case BY_STATIONGROUPS_UNION:
			{
				String[] stationGroupNames = (String[]) parameter;
				
				if ( stationGroupNames.length == 1 )
				{
					result = getStationList( stationGroupNames[0], maxNumber, extendedProperties, attachLocations, out );
				}
				else
				{
					getStationsByStationGroups_UNION( stationGroupNames, extendedProperties, attachLocations, maxNumber, out );
				}
			}
			break;

		// Same split as the union case: one group is counted, several are intersected without a
		// count.
		case BY_STATIONGROUPS_INTERSECTION:
			{
				String[] stationGroupNames = (String[]) parameter;
				
				if ( stationGroupNames.length == 1 )
				{
					result = getStationList( stationGroupNames[0], maxNumber, extendedProperties, attachLocations, out );
				}
				else
				{
					getStationsByStationGroups_INTERSECTION( stationGroupNames, extendedProperties, attachLocations, maxNumber, out );
				}
			}
			break;
			
		// Data type is matched as the proc_sitedatatype site property, and attachLocations is
		// passed on.
		case BY_DATATYPE:
			{
				String PROP_NAME = "proc_sitedatatype";
				result = getStationsWithProperty( PROP_NAME, parameter.toString(), attachLocations, out );
			}
			break;
			
		// The parameter is a three-element array: latitude, longitude and radius in kilometres.
		case BY_CENTROID:
			{
				double[] lat_lng_radiuskm = (double[]) parameter;
				result = getStationsInCircle( lat_lng_radiuskm[ 0 ], lat_lng_radiuskm[ 1 ], lat_lng_radiuskm[ 2 ], attachLocations, out );
				break;
			}
		
		case BY_POLYGON:
			{
				List<double[]> polygon = (List<double[]>) parameter;
				result = getStationsInPolygon( polygon, attachLocations, out );
				break;
			}

		// The virtual lookups return StationLists that are then fed to the filter one by one, and
		// the count is the list size.
		case BY_VIRTUALLOCID:
			{
				int locid = (Integer) parameter;
				StationList list = getVirtualStationsFromLocId( locid, extendedProperties, attachLocations );
				for ( int i = 0; i < list.size(); i++ )
				{
					out.consume( list.get( i ) );
				}
				result = list.size();
				break;
			}
			
		case BY_VIRTUALSTATIONS:
			{
				int siteid = (Integer) parameter;
				StationList list = getVirtualStationsFromSiteId( siteid, extendedProperties, attachLocations );
				for ( int i = 0; i < list.size(); i++ )
				{
					out.consume( list.get( i ) );
				}
				result = list.size();
				break;
			}
			
		case BY_VIRTUALSTATION_GROUP:
			{
				String groupName = (String) parameter;
				StationList list = getVirtualStationsFromStationGroup( groupName, extendedProperties, attachLocations );
				for ( int i = 0; i < list.size(); i++ )
				{
					out.consume( list.get( i ) );
				}
				result = list.size();
				break;
			}
			
		// Publication job stations are streamed without being counted, so result stays 0 for this
		// key.
		case BY_PUBLICATIONJOBKEY:
			{
				getStationsInPublicationsJob( (String) parameter, extendedProperties, attachLocations, out );
			}
			
		default:
			break;
		}
		
		return result;
	}
	
	/**
	 * Intersects groups by site id: the first group seeds a map, and each later group keeps only
	 * the stations already present, storing the later group's copy. For example groups {1,2,3},
	 * {2,3,4} and {3,5} leave only station 3. The order out receives follows HashMap iteration,
	 * and maxNumber limits each group's fetch, not the result.
	 */
	protected final void getStationsByStationGroups_INTERSECTION( String[] stationGroupNames, boolean extendedProperties, boolean attachLocations, int maxNumber, VehicleFilter out ) throws Exception
	{
		//	instead of common methods used in offline processing, a suggestion is to do something that produces SQL
		
		HashMap<Integer,TrafficMonitoringStation> currentUnion = new HashMap<Integer,TrafficMonitoringStation>();
		
		StationList l = new StationList();
		
		getStationList( stationGroupNames[ 0 ], maxNumber, extendedProperties, attachLocations, l );
		
		for ( TrafficMonitoringStation tm1 : l )
		{
			currentUnion.put( tm1.getId(), tm1 );
		}
		
		for ( int i = 1; i < stationGroupNames.length; i++ )
		{
			HashMap<Integer,TrafficMonitoringStation> newUnion = new HashMap<Integer,TrafficMonitoringStation>();
			
			l = new StationList();
			
			getStationList( stationGroupNames[ i ], maxNumber, extendedProperties, attachLocations, l );
			
			for ( TrafficMonitoringStation tm1 : l )
			{
				TrafficMonitoringStation tm2 = currentUnion.get( tm1.getId() );
				if ( tm2 != null )
				{
					newUnion.put( tm1.getId(), tm1 );
				}
			}
			
			currentUnion = newUnion;
		}
		
		Iterator<TrafficMonitoringStation> it = currentUnion.values().iterator();
		while ( it.hasNext() )
		{
			out.consume( it.next() );
		}
	}
	
	/**
	 * Gathers every group's stations into one list, group by group in the given order, before any
	 * of them reaches out, so out only starts receiving once all groups have been read.
	 */
	protected final void getStationsByStationGroups_UNION( String[] stationGroupNames, boolean extendedProperties, boolean attachLocations, int maxNumber, VehicleFilter out ) throws Exception
	{
		//	instead of common methods used in offline processing, a suggestion is to do something that produces SQL
		
		//	crossing datasets so don't force uniqueness
		
		StationList l = new StationList();
		l.setFilterNormalOrUnique( false );
		
		for ( int i = 0; i < stationGroupNames.length; i++ )
		{
			getStationList( stationGroupNames[ i ], maxNumber, extendedProperties, attachLocations, l );
		}
		
		Iterator<TrafficMonitoringStation> it = l.iterator();
		
		while ( it.hasNext() )
		{
			out.consume( it.next() );
		}
	}

	/**
	 * Streams the stations of a publication job from query 232. Properties come from query 40 on a
	 * second connection, so that statement can run for each station while the site result set is
	 * still open; both connections are released at the end.
	 */
	protected void getStationsInPublicationsJob(
			String jobKey,
			boolean extendedProperties,
			boolean attachLocations,
			VehicleFilter filter
	) throws Exception
	{
		String sqlSites = this.getQuery( 232 );
		String sqlProps = this.getQuery( 40 );
		
		PooledConnection connSites = getHomeConnection( null );
		PooledConnection connProps = getHomeConnection( null );
		PreparedStatement psSites = null;
		PreparedStatement psProps = null;
		ResultSet rs = null;
		
		try
		{
			psSites = connSites.prepareStatement( sqlSites );
			psProps = connProps.prepareStatement( sqlProps );
			
			psSites.setString( 1, jobKey );
			
			rs = psSites.executeQuery();
			
			TrafficMonitoringStation result = null;
			
			while ( rs.next() )
			{
				result = newStation( 0 );
				
				convertToStation( rs, result );
				
				if ( extendedProperties )
				{
					Map<String,String> props = _getProps( psProps, result.getId() );
					
					result._addAllProperties(props );
				}
				
				filter.consume( result );
			}
		}
		finally
		{
			super.release( connSites, psSites, rs );
			super.release( connProps, psProps, null );
		}
	}
	
	/**
	 * Uses the cheaper summary query when a group is named and no properties or positions are
	 * wanted; otherwise it gets the group's site ids, or all ids for a null group, and loads them
	 * with getSiteList. The return value is the number of summaries, or the number of ids.
	 */
	private int getStationList( String stationGroupName, int maxResults, boolean extendedProperties, boolean attachLocations, VehicleFilter filter ) throws Exception
	{
		if ( stationGroupName != null && !extendedProperties && !attachLocations )
		{
			StationList list = this.getStationSummaries( stationGroupName, extendedProperties, -1 );
			
			//	don't care about enforcing uniqueness
			
			for ( int i = 0; i < list.size(); i++ )
			{
				filter.consume( list.get( i ) );
			}
			
			return list.size();
		}
		else
		{
			int[] siteids = getLoggerSiteIDs(stationGroupName);
			getSiteList( null, siteids, maxResults, extendedProperties, attachLocations, filter );
			return siteids.length;
		}
	}

	
	/**
	 * Builds station summaries from query 38 for all stations, or from query 161 for one group, in
	 * which case the entry comment follows the station columns. With extended properties, one
	 * statement for query 162 on a second connection is rebound for each station. A limit below 1
	 * means no limit; otherwise reading stops after limit rows.
	 */
	private StationList getStationSummaries( String sitegroup, boolean extendedProperties, int limit ) throws Exception
	{
		if ( limit < 1 ) limit = Integer.MAX_VALUE;
		
		StationList result = new StationList();
		
		PooledConnection connStations = getHomeConnection( null );
		PreparedStatement stmtStations = null;
		ResultSet rsStations = null;

		PooledConnection connProps = null; 
		PreparedStatement stmtProps = null;
		
		// A group name that is only whitespace counts as no group, so it selects all stations.
		if ( sitegroup != null && sitegroup.trim().length() == 0 ) sitegroup = null;
		
		boolean hasSite_SiteGroupComment = false;
		
		try
		{
			if ( sitegroup == null )
			{
				stmtStations = connStations.prepareStatement( this.getQuery( 38 ) ); // no site_sitegocmt field
			}
			else
			{
				stmtStations = connStations.prepareStatement( this.getQuery( 161 ) );
				stmtStations.setString( 1, sitegroup );

				hasSite_SiteGroupComment = true;
			}
			
			rsStations = stmtStations.executeQuery();
			
			if ( extendedProperties )
			{
				connProps = getHomeConnection( null );
				stmtProps = connProps.prepareStatement( QueryStringResource.getQuery( 162 ) );
			}
			
			int i = 0;
			
			while ( rsStations.next() )
			{
				i++;
				
				TrafficMonitoringStation vSite = newStation( 0 );

				int numFields = this.convertToStation( rsStations, vSite );
				
				if ( hasSite_SiteGroupComment )
				{
					vSite.setCommentForGroupEntry( rsStations.getString( numFields + 1 ) );
				}
				
				if ( extendedProperties )
				{
					stmtProps.setInt( 1, vSite.getId() );

					ResultSet rsProps = stmtProps.executeQuery();
					try
					{
						while ( rsProps.next() )
						{
							vSite._getAllProperties().put( rsProps.getString( 1 ), rsProps.getString( 2 ) );
						}
					}
					finally
					{
						rsProps.close();
					}
				}

				result.add( vSite );

				if ( i >= limit )
				{
					break;
				}
			}
		}
		finally
		{
			// The nested finally makes sure the properties connection is released even if
			// releasing the station connection throws.
			try
			{
				release( connStations, stmtStations, rsStations );
			}
			finally
			{
				if ( extendedProperties )
				{
					release( connProps, stmtProps, null );
				}
			}
		}
		return result;
	}

	/**
	 * Loads stations for a list of site ids (listField null, queries 12 or 169) or of string keys
	 * matched on listField's column (queries 13 or 172), running one query per id on a single
	 * statement. A negative limit means all ids, and the limit is capped at the array length: five
	 * ids with limit -1 gives 5, with limit 3 only the first three are queried, and limit 0
	 * queries none.
	 */
	private void getSiteList(
			StationFieldEnum listField,
			Object IDs,
			int limit,
			boolean extendedProperties,
			boolean attachLocations,
			VehicleFilter result
			) throws Exception
	{
		if ( limit < 0 ) limit = Integer.MAX_VALUE;
		
		int[] siteids = null;
		String[] stationIds = null;
		
		String SQL = null;
		
		if ( listField == null )
		{
			SQL = attachLocations ? getQuery(12) : getQuery(169);
			siteids = (int[]) IDs;
			if ( siteids.length < limit ) limit = siteids.length;
		}
		else
		{
			SQL = MessageFormat.format( attachLocations ? getQuery(13) : getQuery(172), listField.dbFieldName );			
			stationIds = (String[]) IDs;
			if ( stationIds.length < limit ) limit = stationIds.length;
		}
		
		// With positions attached, the physical-station queries put the position columns directly
		// after the standard station columns, so this count is the offset passed to toLocation.
		int LENGTH_OF_STATION_COLS = QueryStringResource.stdStationFields.size();
		int i;

		PooledConnection m_Connection = getHomeConnection( null );
		PreparedStatement stmt_List = null;

		ResultSet rs = null;
		
		TrafficMonitoringStation vSite;		
		
		LoggingPosition lp;
		
		try
		{
			stmt_List = m_Connection.prepareStatement( SQL );

			for ( int j = 0; j < limit; j++ )
			{
				if ( siteids != null )
				{
					stmt_List.setInt( 1, siteids[ j ] );
				}
				else
				{
					// String keys are lowercased here even when listField is not the station id,
					// for example logger ids.
					stmt_List.setString( 1, convertStationIdCase( stationIds[j] ) );
				}
				
				rs = stmt_List.executeQuery();
				
				i = 0;
				
				vSite = null;
				
				//	rows are grouped by station; a new station starts when the id changes
				while (rs.next()) 
				{
					i++;

					// When the id in column 1 changes, the previous station is complete and goes
					// to the filter before a new one is started; so the rows for each station must
					// come back next to each other.
					if ( vSite == null || vSite.getId() != rs.getInt( 1 ) )
					{
						if ( vSite != null )
						{
							result.consume( vSite );
						}
						
						vSite = newStation( 0 );
						
						convertToStation( rs, vSite );

						if ( extendedProperties )
						{
							vSite._addAllProperties( this.getSiteLocProps( true, vSite.getId() ) );
						}
						
						// Virtual stations get their positions from a separate virtual-position
						// query, while physical stations build theirs from the joined columns
						// below.
						if ( attachLocations && vSite.isVirtual() )
						{
							vSite._addPositions( this.getLoggingPositionsAtSite( vSite.getId(), false, extendedProperties ) );
						}
					}

					if ( attachLocations )
					{
						if ( vSite.isPhysical() )
						{
							// A zero position id in the joined columns means the row carries no
							// position, which happens for a physical station that has none.
							if ( rs.getInt( LENGTH_OF_STATION_COLS + 1 ) != 0 )
							{
								lp = this.toLocation( rs, LENGTH_OF_STATION_COLS, vSite );
								vSite._addPosition( lp );
								lp._addAllProps( this.getSiteLocProps( false, lp.getId() ) );
							}
						}
					}
				}
				
				// The last station of each id's result set is only sent here, after the loop ends.
				if ( vSite != null )
				{
					result.consume( vSite );
				}
				
				rs.close();
			}
		}
		finally
		{
			release( m_Connection, stmt_List, null );
		}
	}
	
	/**
	 * Finds one station by the chosen key, always with extended properties. Combined keys try each
	 * lookup in turn and move on when one throws. If nothing was found the method reports a
	 * not-found error, so callers do not have to handle a null result.
	 */
	@Override
	public TrafficMonitoringStation getStation( PsSiteSingleStationSearchKey keyType, Object keyValue, boolean attachLocations ) throws Exception
	{
		TrafficMonitoringStation result = null;
		
		switch ( keyType )
		{
		case BY_SITEID:
			result = getSite( (Integer) keyValue, true, attachLocations );
			break;

		case BY_STATIONID:
			result = getFromClientID( keyValue.toString(), true, attachLocations );
			break;
	
		case BY_LOGGERID:
			result = getSiteFromLoggerId( keyValue.toString(), true, attachLocations );
			break;
			
		case BY_STATIONID_LOGGERID:
			// Tries the station id first; if that lookup throws, the value is tried as a logger
			// id, whose lookup returns null rather than throwing when nothing matches.
			try
			{
				result = this.getStation( PsSiteSingleStationSearchKey.BY_STATIONID, keyValue, attachLocations );
			}
			catch( Exception e )
			{
				result = this.getStation( PsSiteSingleStationSearchKey.BY_LOGGERID, keyValue, attachLocations );
			}
			break;
			
		case BY_STATIONID_LOGGERID_TMGID:
			try
			{
				result = this.getStation( PsSiteSingleStationSearchKey.BY_STATIONID, keyValue, attachLocations );
			}
			catch( Exception e )
			{
				try
				{
					result = this.getStation( PsSiteSingleStationSearchKey.BY_LOGGERID, keyValue, attachLocations );
				}
				catch( Exception e2 )
				{
					result = this.getStation( PsSiteSingleStationSearchKey.BY_TMGID, keyValue, attachLocations );
				}
			}
			break;
			
		case BY_LOCID:
			result = getSiteFromLocId( (Integer) keyValue, true, attachLocations );
			break;
		
		// Each try sits inside a block where a successful lookup breaks out of the switch, and a
		// thrown not-found error falls through to the next form. For example key "0042" is first
		// tried as "42", then as StringTool.pad("42", 3, true, '0') and pad("42", 6, true, '0');
		// if all three fail, result stays null and the final check reports it.
		case BY_TMGID:
			
			//	try the id without leading zeros, then padded to 3 and to 6 digits
			
			{
				String origID = keyValue.toString();
				String origID_noZeros = removeLeadingZeros( origID );
				
				try
				{
					result = getSiteByCriteria( StationFieldEnum.TMGID, origID_noZeros, true, attachLocations, true );
					break;
				}
				catch( Exception ex1 )
				{
					
				}
				
				String tmgID3 = StringTool.pad( origID_noZeros, 3, true, '0' );
				try
				{
					result = getSiteByCriteria( StationFieldEnum.TMGID, tmgID3, true, attachLocations, true );
					break;
				}
				catch( Exception ex2 )
				{
				}

				String tmgID6 = StringTool.pad( origID_noZeros, 6, true, '0' );
				try
				{
					result = getSiteByCriteria( StationFieldEnum.TMGID, tmgID6, true, attachLocations, true );
					break;
				}
				catch( Exception e )
				{
				}
			}
			break;
		}
		
		if ( result == null )
		{
			ThrowWimnetException.siteNotFoundFromProperty( keyType.toString(), keyValue.toString() );
		}
		
		return result;
	}
	
	/**
	 * Strips leading zeros by parsing as an int, so "007" becomes "7". Text that does not parse,
	 * such as "A07" or a value beyond int range, comes back unchanged.
	 */
	private String removeLeadingZeros( String origID )
	{
		try
		{
			return Integer.toString( Integer.parseInt( origID ) );
		}
		catch( Exception ex )
		{
			return origID;
		}
	}
	
	/**
	 * Looks a station up by its numeric site id, which is matched as text in the wellalinId field;
	 * a missing station throws.
	 */
	protected final TrafficMonitoringStation getSite( int siteid, boolean extendedProperties, boolean attachPositions ) throws Exception
	{
		return getSiteByCriteria( StationFieldEnum.wellalinId, Integer.toString( siteid ), extendedProperties, attachPositions, true );
	}

	/**
	 * Matches the station id after lowercasing; a missing station throws.
	 */
	private TrafficMonitoringStation getFromClientID(
			String siteownerid, boolean extendedProperties, boolean attachPositions) throws Exception
	{
		return getSiteByCriteria( StationFieldEnum.stationId, convertStationIdCase( siteownerid ), extendedProperties, attachPositions, true );
	}

	/**
	 * Runs the BY_LOGGERID search with a limit of 1 into a StationList and returns the first
	 * station, or null when nothing matched.
	 */
	private TrafficMonitoringStation getSiteFromLoggerId(String loggerid, boolean extendedProperties, boolean attachLocations) throws Exception
	{
		StationList out = new StationList();
		
		int count = this.getStations( PsSiteSearchKey.BY_LOGGERID, loggerid, extendedProperties, attachLocations, 1, out );
		
		if ( count > 0 ) return out.get( 0 );
		
		return null;
	}

	/**
	 * Query 14 maps a position id to its site id, and the station is then loaded through getSite.
	 * The statement is prepared before the try block, so release runs only once preparing has
	 * succeeded.
	 */
	private TrafficMonitoringStation getSiteFromLocId( int locid, boolean extendedProperties, boolean attachPositions ) throws Exception
	{
		ResultSet rs = null;
		PooledConnection m_Connection = getHomeConnection( null );
		PreparedStatement stmt_List = m_Connection.prepareStatement( QueryStringResource.getQuery( 14 ) );
		stmt_List.setInt( 1, locid );

		try
		{
			rs = stmt_List.executeQuery();
			if ( rs.next() )
			{
				return getSite( rs.getInt( 1 ), extendedProperties, attachPositions );
			}
			else
			{
				ThrowWimnetException.siteNotFoundFromLocation( locid );
				return null;
			}
		}
		finally
		{
			release( m_Connection, stmt_List, rs );
		}

	}

	/**
	 * Streams stations from query 192 through pumpStationRecords without a group comment column;
	 * maxNumber follows that method's limit rule.
	 */
	private int getAllParents( boolean extendedProperties, boolean attachPositions, int maxNumber, VehicleFilter out ) throws Exception
	{
		PooledConnection conn = getHomeConnection( null );
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try
		{
			String sql = QueryStringResource.getQuery( 192 );
			ps = conn.prepareStatement( sql );
			rs = ps.executeQuery();
			
			return pumpStationRecords( conn, rs, extendedProperties, attachPositions, false, maxNumber, out );
		}
		finally
		{
			release( conn, ps, rs );
		}
	}
	
	/**
	 * Streams the stations from query 221 in the same way as getAllParents.
	 */
	private int getArchived( boolean extendedProperties, boolean attachPositions, int maxNumber, VehicleFilter out ) throws Exception
	{
		PooledConnection conn = getHomeConnection( null );
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try
		{
			String sql = QueryStringResource.getQuery( 221 );
			ps = conn.prepareStatement( sql );
			rs = ps.executeQuery();
			
			return pumpStationRecords( conn, rs, extendedProperties, attachPositions, false, maxNumber, out );
		}
		finally
		{
			release( conn, ps, rs );
		}
	}
	
	/**
	 * Binds the cut-off as a long for query 225 and streams the matching stations.
	 */
	private int getUpdatedSince( long dateSince, boolean extendedProperties, boolean attachPositions, int maxNumber, VehicleFilter out ) throws Exception
	{
		PooledConnection conn = getHomeConnection( null );
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try
		{
			String sql = QueryStringResource.getQuery( 225 );
			ps = conn.prepareStatement( sql );
			ps.setLong( 1, dateSince );
			rs = ps.executeQuery();
			
			return pumpStationRecords( conn, rs, extendedProperties, attachPositions, false, maxNumber, out );
		}
		finally
		{
			release( conn, ps, rs );
		}
	}

	/**
	 * Shortcut for query type 0, which matches the field value exactly.
	 */
	private int getStationsByCriteria(
			StationFieldEnum fieldName,
			String value,
			boolean allProperties,
			boolean attachLocations,
			int limit,
			String[] orderBy,
			VehicleFilter out
			) throws Exception
	{
		return getStationsByCriteria( 0, fieldName, value, allProperties,
				attachLocations, limit, orderBy, out );
	}
	
	/**
	 * Gives query 208 a one-year window: parameter 1 is the calendar built from (year, 0, 1), and
	 * parameter 2 is that same moment plus one calendar year. Whether each bound is inclusive is
	 * set by the query.
	 */
	private int getStationsByCreateYear( int year, boolean allProperties, boolean attachLocations, int maxNumber, VehicleFilter out ) throws Exception
	{
		PooledConnection conn = getHomeConnection( null );
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try
		{
			String sql = QueryStringResource.getQuery( 208 );
			ps = conn.prepareStatement( sql );
			
			GregorianCalendar gc = TimeUtils.newCalendar( year, 0, 1 );
			conn.setDate( ps, 1, gc.getTime() );
			gc.add( Calendar.YEAR, 1 );
			conn.setDate( ps, 2, gc.getTime() );
			
			rs = ps.executeQuery();
			
			return pumpStationRecords( conn, rs, allProperties, attachLocations, false, maxNumber, out );
		}
		finally
		{
			release( conn, ps, rs );
		}
	}
	
	/**
	 * Collects the site ids from query 211 and loads them through getSiteList while this result
	 * set is still open, since getSiteList takes its own connection. The return value is the
	 * number of ids, and an empty list loads nothing.
	 */
	private int getStationsByNumberOfLocations( int numberLocations, boolean extendedProperties, boolean attachLocations, int maxNumber, VehicleFilter out ) throws Exception
	{
		PooledConnection conn = getHomeConnection( null );
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try
		{
			String sql = QueryStringResource.getQuery( 211 );
			ps = conn.prepareStatement( sql );
			ps.setInt( 1, numberLocations );
			
			rs = ps.executeQuery();

			List<Integer> siteIDs = new ArrayList<Integer>();
			
			while ( rs.next() )
			{
				siteIDs.add( rs.getInt( 1 ) );
			}
			
			int[] siteids = new int[ siteIDs.size() ];
			
			for ( int i = 0; i < siteIDs.size(); i++ )
			{
				siteids[ i ] = siteIDs.get( i );
			}
			
			this.getSiteList( null, siteids, maxNumber, extendedProperties, attachLocations, out );
			
			return siteIDs.size();
		}
		finally
		{
			release( conn, ps, rs );
		}
	}
		
	/**
	 * Gets the site ids with exactly the given number of destination directions, returns 0 if
	 * there are none, and otherwise loads them through getSiteList and returns the id count.
	 */
	private int getStationsByNumberOfToDirections( int countOfDirections, boolean extendedProperties, boolean attachLocations, int maxNumber, VehicleFilter out ) throws Exception
	{
		List<Integer> siteIDs = getIDsByNumberOfToDirections( countOfDirections );
		
		if ( siteIDs.size() == 0 ) return 0;

		int[] siteids = new int[ siteIDs.size() ];
		
		for ( int i = 0; i < siteids.length; i++ )
		{
			siteids[ i ] = siteIDs.get( i );
		}
		
		this.getSiteList( null, siteids, maxNumber, extendedProperties, attachLocations, out );
		
		return siteIDs.size();
	}

	/**
	 * Reads the site ids from query 140 for the given direction count into a list, closing the
	 * connection before any station is loaded.
	 */
	private List<Integer> getIDsByNumberOfToDirections( int countOfDirections ) throws Exception
	{
		ArrayList<Integer> result = new ArrayList<Integer>();
		
		PooledConnection conn = getHomeConnection( null );
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try
		{
			String sql = QueryStringResource.getQuery( 140 );
			ps = conn.prepareStatement( sql );
			ps.setInt( 1, countOfDirections );
			
			rs = ps.executeQuery();
			
			while ( rs.next() )
			{
				result.add( rs.getInt( 1 ) );
			}
		}
		finally
		{
			release( conn, ps, rs );
		}
		
		return result;
	}
	
	/**
	 * Same flow as the exact direction count, but with query 139, which takes no parameter.
	 */
	private int getStationsByNumberOfToDirectionsGreaterThan2( boolean extendedProperties, boolean attachLocations, int maxNumber, VehicleFilter out ) throws Exception
	{
		List<Integer> siteIDs = getIDsByNumberOfToDirectionsGreaterThan2();
		
		if ( siteIDs.size() == 0 ) return 0;

		int[] siteids = new int[ siteIDs.size() ];
		
		for ( int i = 0; i < siteids.length; i++ )
		{
			siteids[ i ] = siteIDs.get( i );
		}
		
		this.getSiteList( null, siteids, maxNumber, extendedProperties, attachLocations, out );
		
		return siteIDs.size();
	}

	private List<Integer> getIDsByNumberOfToDirectionsGreaterThan2() throws Exception
	{
		ArrayList<Integer> result = new ArrayList<Integer>();
		
		PooledConnection conn = getHomeConnection( null );
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try
		{
			String sql = QueryStringResource.getQuery( 139 );
			ps = conn.prepareStatement( sql );
			
			rs = ps.executeQuery();
			
			while ( rs.next() )
			{
				result.add( rs.getInt( 1 ) );
			}
		}
		finally
		{
			release( conn, ps, rs );
		}
		
		return result;
	}
	
	/**
	 * With a value, query 136 matches both the location property name and its value; with a null
	 * value, query 143 matches any position that has the name. The matching stations are pumped
	 * without a group comment column.
	 */
	private int getStationsByLocPropsNameValue( String name, String value, boolean extendedProperties, boolean attachLocations, int maxNumber, VehicleFilter out ) throws Exception
	{
		PooledConnection conn = getHomeConnection( null );
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try
		{
			String sql = null;
			
			if ( value != null )
			{
				sql = QueryStringResource.getQuery( 136 );
				ps = conn.prepareStatement( sql );
				ps.setString( 1, name );
				ps.setString( 2, value );
			}
			else
			{
				sql = QueryStringResource.getQuery( 143 );
				ps = conn.prepareStatement( sql );
				ps.setString( 1, name );
			}
			
			rs = ps.executeQuery();
			
			return pumpStationRecords( conn, rs, extendedProperties, attachLocations, false, maxNumber, out );
		}
		finally
		{
			release( conn, ps, rs );
		}
	}
	
	/**
	 * Searches by a site property name and value; the false flag tells the SQL builder to look in
	 * the properties table rather than a sites column, and orderBy may be null.
	 */
	protected final int getStationByProperty(
			String name,
			String value,
			boolean allProperties,
			boolean attachLocations,
			int maxNumber,
			String[] orderBy,
			VehicleFilter out ) throws Exception
	{
		PooledConnection conn = getHomeConnection( null );
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try
		{
			String sql = QueryStringResource.getStationByProperty_SQL( false, name, orderBy );
			ps = conn.prepareStatement( sql );
			ps.setString( 1, value );
			
			rs = ps.executeQuery();
			
			return pumpStationRecords( conn, rs, allProperties, attachLocations, false, maxNumber, out );
			
		}
		finally
		{
			release( conn, ps, rs );
		}
	}
	
	/**
	 	queryType: 0 matches the value, 1 selects where the field is set, 2 selects where the field is not set
	 */
	private int getStationsByCriteria(
			int queryType,
			StationFieldEnum field,
			String fieldValue,
			boolean allProperties,
			boolean attachLocations,
			int limit,
			String[] orderBy,
			VehicleFilter out ) throws Exception
	{
		// A limit of zero or less becomes Integer.MAX_VALUE, so pumpStationRecords reads every
		// row.
		int maxNumber = limit > 0 ? limit : Integer.MAX_VALUE;
		
		int result = 0;
		
		String SQL_GET_SITE = null;
		
		switch ( queryType )
		{
		case 0:
			SQL_GET_SITE = QueryStringResource.getStationByProperty_SQL( true, field.dbFieldName, orderBy );
			break;
		case 1:
			SQL_GET_SITE = QueryStringResource.getStationByPropertyNullable_SQL( true, false, field.dbFieldName, orderBy );
			break;
		case 2:
			// For the not-set case, a field that also has a property name is checked in the
			// properties table, otherwise its sites column is checked. Only query type 0 binds a
			// parameter.
			if ( field.dbOtherPropFieldName != null )
			{
				SQL_GET_SITE = QueryStringResource.getStationByPropertyNullable_SQL( false, true, field.dbOtherPropFieldName, orderBy );
			}
			else
			{
				SQL_GET_SITE = QueryStringResource.getStationByPropertyNullable_SQL( true, true, field.dbFieldName, orderBy );
			}
			break;
		}
		
		PooledConnection m_Connection = getHomeConnection( null );
		PreparedStatement stmt_List = null;
		ResultSet rs = null;
		
		try
		{
			stmt_List = m_Connection.prepareStatement( SQL_GET_SITE );
			
			if ( queryType == 0 )
			{
				stmt_List.setString( 1, fieldValue );
			}
			
			rs = stmt_List.executeQuery();

			result = pumpStationRecords( m_Connection, rs, allProperties, attachLocations, false, maxNumber, out );
		}
		finally
		{
			release( m_Connection, stmt_List, rs );
		}
		
		return result;
	}
	
	/**
	 * Returns an empty list when virtual sites are disabled. Otherwise query 52 gives the virtual
	 * sites linked to a position, and each is loaded in full through getSite.
	 */
	private StationList getVirtualStationsFromLocId( int locid, boolean extendedProperties, boolean attachPositions ) throws Exception
	{
		StationList result = new StationList();
		
		if ( !capabilities.functionVirtualSitesEnabled ) return result;
		
		ResultSet rs = null;
		PooledConnection m_Connection = getHomeConnection( null );
		PreparedStatement stmt_List = m_Connection.prepareStatement( QueryStringResource.getQuery( 52 ) );
		stmt_List.setInt( 1, locid );
		
		try 
		{
			rs = stmt_List.executeQuery();
			while ( rs.next() )
			{
				result.add( getSite( rs.getInt( 1 ), extendedProperties, attachPositions ) );
			}
		}
		finally
		{
			release( m_Connection, stmt_List, rs );
		}
		
		return result;
	}
	
	/**
	 * Uses the positions at the site, taken from the physical list or, if that is empty, the
	 * virtual list, to find every virtual station that shares one of them; a site without
	 * positions gives an empty list.
	 */
	private StationList getVirtualStationsFromSiteId( int phys_siteid, boolean extendedProperties, boolean attachPositions ) throws Exception
	{
		StationList result = new StationList();
		
		LoggingPositionList listToTest = this.getLoggingPositionsAtSite( phys_siteid, extendedProperties );
		
		if ( listToTest.size() == 0 ) return result;

		getVirtualStationsFromLocations( listToTest, extendedProperties, attachPositions, result );
		
		return result;
	}
	
	/**
	 * Appends one OR term per position to query 186, so positions 7 and 9 add " (loc_id = 7) OR
	 * (loc_id = 9)"; the query text therefore has to end where such a condition can follow. Each
	 * matching site is loaded through getSite and added to result, which the caller owns.
	 */
	private void getVirtualStationsFromLocations( LoggingPositionList listToTest, boolean extendedProperties, boolean attachPositions, StationList result ) throws Exception
	{
		if ( !capabilities.functionVirtualSitesEnabled ) return;
		
		StringBuffer qry = new StringBuffer( QueryStringResource.getQuery( 186 ) );
		for ( int i = 0; i < listToTest.size(); i++ )
		{
			if ( i > 0 ) qry.append( " OR" );
			qry.append( " (loc_id = " ).append( listToTest.getPosition( i ).getId() ).append( ")" );
		}
		
		ResultSet rs = null;
		PooledConnection m_Connection = getHomeConnection( null );
		PreparedStatement stmt_List = m_Connection.prepareStatement( qry.toString () );
		
		try 
		{
			rs = stmt_List.executeQuery();
			while ( rs.next() )
			{
				result.add( getSite( rs.getInt( 1 ), extendedProperties, attachPositions ) );
			}
		}
		finally
		{
			release( m_Connection, stmt_List, rs );
		}
	}	
	
	/**
	 	expensive...
	 	
	 */
	private StationList getVirtualStationsFromStationGroup( String stationGroupName, boolean extendedProperties, boolean attachPositions ) throws Exception
	{
		StationList physStations = new StationList();
		getStationList( stationGroupName, -1, false, true, physStations );
		
		StationList result = new StationList();
		result.setFilterNormalOrUnique( false );
		for ( int i = 0; i < physStations.size(); i++ )
		{
			getVirtualStationsFromLocations( physStations.get( i ).getLoggingPositions(), extendedProperties, attachPositions, result );
		}
		
		return result;
	}	
	
	/**
	 * Loads the first station whose field equals the value, reading the other-properties table
	 * when the field has a property name and the sites column otherwise. Positions are attached
	 * only after the connection is released. When nothing matches it returns null or reports a
	 * not-found error, depending on throwExceptionIfNotFound.
	 */
	private TrafficMonitoringStation getSiteByCriteria(
			StationFieldEnum field,
			String value,
			boolean extendedProperties,
			boolean attachPositions,
			boolean throwExceptionIfNotFound
			) throws Exception
	{
		String SQL_GET_SITE = null;
		if ( field.dbOtherPropFieldName != null )
		{
			SQL_GET_SITE = QueryStringResource.getStationByProperty_SQL( false, field.dbOtherPropFieldName, null );
		}
		else
		{
			SQL_GET_SITE = QueryStringResource.getStationByProperty_SQL( true, field.dbFieldName, null );
		}
		
		TrafficMonitoringStation result = null;
		
		PooledConnection m_Connection = getHomeConnection( null );
		PreparedStatement stmt_List = null;
		ResultSet rs = null;

		try 
		{
			stmt_List = m_Connection.prepareStatement( SQL_GET_SITE );
			stmt_List.setString( 1, value );

			rs = stmt_List.executeQuery();
			if (rs.next() )
			{
				result = newStation( 0 );
				
				convertToStation( rs, result );
				
				if ( extendedProperties )
				{
					Map<String,String> props = this.getSiteLocProps( true, result.getId() );
					
					result._addAllProperties( props );
				}
			}
		}
		finally
		{
			release( m_Connection, stmt_List, rs );
		}

		if ( result == null )
		{
			if ( !throwExceptionIfNotFound ) return null;
			
			ThrowWimnetException.siteNotFoundFromProperty( field.name(), value );
		}
		
		if ( attachPositions )
		{
			LoggingPositionList list = this.getLoggingPositionsAtSite( result.getId(), result.isPhysical(), extendedProperties );
			result._addPositions( list );
		}
		
		return result;
	}

	/**
	 * Maps the standard station columns in a fixed order starting at column 1, scaling the three
	 * distance values by storageDistanceFactor; with a factor of 1000, a stored 2.5 becomes 2500.
	 * It reads 21 columns and returns 21, so callers read any extra column from 22 on. Every query
	 * passed in must list the station columns in this order.
	 */
	public final int convertToStation( ResultSet rs, TrafficMonitoringStation result ) throws Exception
	{
		int i = 1;
		
		result.setDBFields_V5(
				rs.getInt( i++ ),			// id
				rs.getString(i++),		// station id
				rs.getInt( i++ ),			// islogical
				rs.getString(i++),		// logger id
				rs.getString(i++),		// parent id
				rs.getString(i++),		// cameraid
				rs.getString(i++),		// road
				rs.getString(i++),		// route
				rs.getString(i++),		// description
				rs.getString(i++),		// city
				rs.getInt( i++ ),			// roadclass
				rs.getInt( i++ ),			// methodname
				rs.getDouble(i++),	// defaultlimit 
				rs.getDate(i++),		// createdate,
				rs.getDate(i++),		// archivedate
				0,						// active date not read
				rs.getString(i++),		// lrsid
				rs.getDouble(i++) * getCapabilities().storageDistanceFactor,		// lrsdfo
				
				null,
				0,

				rs.getDouble(i++) * getCapabilities().storageDistanceFactor,		// lrs_segmentstartdfo
				rs.getDouble(i++) * getCapabilities().storageDistanceFactor,		// lrs_segmentenddfo
				rs.getDouble(i++),
				rs.getDouble(i++)
				);
		
	      return i - 1;
	}
	
	/**
	 * Binds a station in the column order used by the insert query, putting the site id first when
	 * siteidAtStartOrEnd is true and last otherwise. Dates that are not positive are stored as
	 * NULL, distances are divided by storageDistanceFactor to undo the scaling in
	 * convertToStation, and longitude is bound before latitude after both pass through the
	 * StationCoordinates fix methods.
	 */
	protected void setStandardProps(
			PooledConnection conn,
			PreparedStatement stmt,
			int siteid,
			boolean siteidAtStartOrEnd,
			TrafficMonitoringStation aSite
			) throws Exception
	{
		int i = 1;
		
		if ( siteidAtStartOrEnd )
		{
			stmt.setInt( i++, siteid );
		}
		
		stmt.setString( i++, aSite.getClientID() );
		stmt.setInt( i++, aSite.isVirtual() ? 1 : 0 );	// read back with getInt, as query 135 sets it
	    stmt.setString(i++, aSite.getLoggerSiteId());
	    stmt.setString( i++, aSite.getParentStationId() );
	    stmt.setString( i++, aSite.getCameraId() );
	    setRefString( stmt, i++, aSite.getRoad() );
	    stmt.setString( i++, aSite.getPostedRouteNumber() );
	    setRefString( stmt, i++, aSite.getDescription() );
	    setRefString( stmt, i++, aSite.getCity() );
	    stmt.setInt( i++, aSite.getRoadClassAsInt() );
	    stmt.setInt( i++, aSite.getMethodOfTrafficVolumeCounting() );
	    stmt.setDouble( i++, aSite.getDefaultLimit() );
	    
	    if ( aSite.getCreatedDate() > 0 )
	    {
	    	conn.setDate( stmt, i++, aSite.getCreatedDate() );
	    }
	    else
	    {
	    	stmt.setNull( i++, Types.DATE );
	    }
	    
	    if ( aSite.getArchiveDate() > 0 )
	    {
	    	conn.setDate( stmt, i++, aSite.getArchiveDate() );
	    }
	    else
	    {
	    	stmt.setNull( i++, Types.DATE );
	    }
	    		
	    stmt.setString( i++, aSite.getLRSId() );
	    stmt.setDouble( i++, aSite.getLRSDFO() / this.getCapabilities().storageDistanceFactor );
	    stmt.setDouble( i++, aSite.getLRS_SegmentDFOStart() / this.getCapabilities().storageDistanceFactor );
	    stmt.setDouble( i++, aSite.getLRS_SegmentDFOEnd() / this.getCapabilities().storageDistanceFactor );
	    double[] latlng = aSite.getLatLng();
	    stmt.setDouble( i++, StationCoordinates.fixLongitude( latlng[ 1 ] ) );
		stmt.setDouble( i++, StationCoordinates.fixLatitude( latlng[ 0 ] ) );
		
		if ( !siteidAtStartOrEnd )
		{
			stmt.setInt( i++, siteid );
		}
	}
	
	/**
	 * Returns the physical positions at the site and, only when there are none, the virtual
	 * positions instead, so the list never mixes the two.
	 */
	@Override
	public LoggingPositionList getLoggingPositionsAtSite( int siteid, boolean extendedProperties ) throws Exception
	{
		LoggingPositionList result = this.getLoggingPositionsAtSite( siteid, true, extendedProperties );
		
		//	shouldn't return both, should it???
		
		if ( result.size() == 0 )
		{
			result._addAll( this.getLoggingPositionsAtSite( siteid, false, extendedProperties ) );
		}
		
		return result;
	}
	
	/**
	 * Attaches the basic positions of each station using one statement for query 16 that is
	 * rebound per station. These positions get no properties or coordinates. Each result set is
	 * closed before the next query, and the last one is released again with the connection.
	 */
	@Override
	public void attachLoggingPositions( List<TrafficMonitoringStation> stations ) throws Exception
	{
		PooledConnection	m_Connection = this.getHomeConnection( null );
		PreparedStatement	stmt_List = null;
		ResultSet			rs = null;
		
		try
		{
			final String sql = QueryStringResource.getQuery( 16 );
			stmt_List = m_Connection.prepareStatement( sql );
			
			for ( TrafficMonitoringStation station : stations )
			{
				stmt_List.setInt( 1, station.getId() );
				
				rs = stmt_List.executeQuery();
				
				{
					LoggingPositionList res = new LoggingPositionList();
					
					while (rs.next())
					{
	                    int one = rs.getInt( 1 );
	                    String two = rs.getString( 2 );
	                    int three = rs.getInt( 3 );
	                    LoggingPosition lp = new LoggingPosition( one, three );
	                    lp.setDBFields_V5(
	                    		two,
	                			rs.getString( 5 ),
	                			rs.getString( 6 ),
	                			rs.getInt( 7 )
	                    );
	                    res._addPosition( lp );
					}
					
					station._addPositions( res );
				}
				
				rs.close();
			}
		}
		finally
		{
			release( m_Connection, stmt_List, rs );
		}
		
	}

	/**
	 * Reads physical positions with query 16 or virtual positions with query 47; the two have
	 * different column layouts. Physical rows supply coordinates from columns 8 and 9, while
	 * virtual rows take a description from column 6 and have no coordinates. With
	 * extendedProperties, each position's properties are loaded through a separate query per row.
	 */
	protected final LoggingPositionList getLoggingPositionsAtSite(
			int siteid,
			boolean physicalOrVirtual,
			boolean extendedProperties
			) throws Exception
	{
		PooledConnection 	m_Connection = this.getHomeConnection( null );
		PreparedStatement	stmt_List = null;
		ResultSet			rs = null;
		
		try
		{
			final String sql = QueryStringResource.getQuery( physicalOrVirtual ? 16 : 47 );

			stmt_List = m_Connection.prepareStatement( sql );
			stmt_List.setInt( 1, siteid );
			
			rs = stmt_List.executeQuery();
			
			LoggingPositionList res = new LoggingPositionList();
			
			while (rs.next())
			{
                int one = rs.getInt( 1 );
                String two = rs.getString( 2 );
                int three = rs.getInt( 3 );
                LoggingPosition lp = new LoggingPosition( one, three );
                if ( extendedProperties )
                {
                	lp._addAllProps( this.getSiteLocProps( false, lp.getId() ) );
                }
                
                if ( physicalOrVirtual )
                {
	                lp.setDBFields_V5(
	                		two,
	                		rs.getString( 5 ),
	                		rs.getString( 6 ),
	                		rs.getInt( 7 )
	                	);
	                lp.setLatLng( rs.getDouble( 9 ), rs.getDouble( 8 ) );
                }
                else
                {
	                lp.setDBFields_V5(
	                		two,
	                		null,
	                		rs.getString( 4 ),
	                		rs.getInt( 5 )
	                	);
	                lp.setDescription( rs.getString( 6 ) );
	                //	virtual positions have no coordinates
                }
                
                res._addPosition( lp );
			}
			
			return res;
		}
		finally
		{
			release( m_Connection, stmt_List, rs );
		}
	}
	
	/**
	 * Reads one virtual position by site and position id from query 53, with the same column
	 * layout as the virtual rows above, and always loads its properties. A missing row is reported
	 * as location not found.
	 */
	@Override
	public LoggingPosition getLoggingPositionVirtual( int siteid, int locid ) throws Exception
	{
		ResultSet rs = null;
		PooledConnection m_Connection = getHomeConnection( null );
		PreparedStatement stmt_List = m_Connection.prepareStatement( QueryStringResource.getQuery( 53 ) );
		stmt_List.setInt( 1, siteid );
		stmt_List.setInt( 2, locid );
		
		try
		{
			LoggingPosition result = null;
			
			rs = stmt_List.executeQuery();
			
			if ( rs.next() )
			{
				result = new LoggingPosition( rs.getInt( 1 ), rs.getInt( 3 ) );
				result.setDBFields_V5( rs.getString( 2 ), null, rs.getString( 4 ), rs.getInt( 5 ) );
				result._addAllProps( this.getSiteLocProps( false, result.getId() ) );				
			}
			else
			{
				ThrowWimnetException.locationNotFound( locid );
			}
			
			return result;
		}
		finally
		{
			release( m_Connection, stmt_List, rs );
		}
	}

	/**
	 * Reads one position by id from query 17 through toLocation at offset 0, so the site id comes
	 * from column 4, and loads its properties.
	 */
	@Override
	public LoggingPosition getLoggingPosition( int locid ) throws Exception
	{
		PooledConnection m_Connection = getHomeConnection( null );
		PreparedStatement stmt_List = null;
		ResultSet rs = null;
		
		try
		{
			stmt_List = m_Connection.prepareStatement( QueryStringResource.getQuery( 17 ) );
			stmt_List.setInt( 1, locid );
			
			rs = stmt_List.executeQuery();
			if ( rs.next() )
			{
				LoggingPosition lp = toLocation( rs, 0, null );
				lp._addAllProps( this.getSiteLocProps( false, lp.getId() ) );
				return lp;
			}
			else
			{
				ThrowWimnetException.locationNotFound( locid );
				return null;
			}
		}
		finally
		{
			release( m_Connection, stmt_List, rs );
		}
	}
	
	/**
	 * Looks up a position by its owner client id with query 25; since there is no position id to
	 * report, a miss is reported with -1.
	 */
	@Override
	public LoggingPosition getLoggingPositionFromOwnerId( String ownerClientId ) throws Exception
	{
		PooledConnection m_Connection = getHomeConnection( null );
		PreparedStatement stmt_List = null;
		ResultSet rs = null;
		
		try
		{
			stmt_List = m_Connection.prepareStatement( QueryStringResource.getQuery( 25 ) );
			stmt_List.setString( 1, ownerClientId );
			
			rs = stmt_List.executeQuery();
			if ( rs.next() )
			{	
				LoggingPosition lp = toLocation( rs, 0, null );
				lp._addAllProps( this.getSiteLocProps( false, lp.getId() ) );
				return lp;
			}
			else
			{
				ThrowWimnetException.locationNotFound( -1 );
				return null;
			}
		}
		finally 
		{
			release( m_Connection, stmt_List, rs );
		}
	}

	/**
	 * Draws a new id from the gen_loc_id generator, the same one addLocation uses, so station ids
	 * and position ids come from one sequence. It inserts the row with the id bound first, then
	 * adds the station's properties on a separate connection; an empty property map adds nothing.
	 * It returns the new id.
	 */
	@Override
	public int addStation( User user, TrafficMonitoringStation aSite ) throws Exception
	{
		int result = 0;

		PooledConnection m_Connection = getHomeConnection( user );
		PreparedStatement stmt = null;
		
		try
		{
			result = this.generateInt_KLUDGE( m_Connection, "gen_loc_id", 1 );
			
			stmt = m_Connection.prepareStatement( getQuery( 18 ) );

			setStandardProps( m_Connection, stmt, result, true, aSite );
			
			stmt.executeUpdate();
		}
		finally
		{
			release( m_Connection, stmt, null );
		}

		addSiteLocProps( user, true, result, aSite._getAllProperties() );
		
		return result;
	}

	/**
	 	<ul>
	 	<li>Note: update and delete methods accept both physical and virtual stations.</li>
	 	<li>Warning: changes to coordinates must be done using station coordinates transaction.</li>
	 	</ul>
	 */
	@Override
	public void modifyStationProperties(
			User user,
			TrafficMonitoringStation aSite, 
			double[] previousLatLng
			) throws Exception
	{
		// Updates the sites row with the same column order as setStandardProps, but coordinates
		// are not passed through the fix methods, the created date depends on createdDateIsSet,
		// the city goes through noNull, and the id is bound last. Site properties are then
		// replaced in full. A coordinate change is sent afterwards through a separate coordinate
		// transaction.
		double[] latlng = aSite.getLatLng();
		PooledConnection conn = getHomeConnection( user );
		PreparedStatement stmt = null;
		try
		{
			int i = 1;
			
			stmt = conn.prepareStatement( getQuery( 19 ) );
			
			stmt.setString( i++, aSite.getClientID() );
			stmt.setInt( i++, aSite.isVirtual() ? 1 : 0 );
			stmt.setString( i++, aSite.getLoggerSiteId() );
			stmt.setString( i++, aSite.getParentStationId() );
			stmt.setString( i++, aSite.getCameraId() );
			setRefString( stmt, i++, aSite.getRoad() );
			stmt.setString( i++, aSite.getPostedRouteNumber() );
			setRefString( stmt, i++, aSite.getDescription() );
			setRefString( stmt, i++, noNull(aSite.getCity()) );
			stmt.setInt( i++, aSite.getRoadClassAsInt() );
			stmt.setInt( i++, aSite.getMethodOfTrafficVolumeCounting() );
			stmt.setDouble( i++, aSite.getDefaultLimit() );
			
			if ( aSite.createdDateIsSet() )
		    {
				conn.setDate( stmt, i++, aSite.getCreatedDate() );
		    }
		    else
		    {
		    	stmt.setNull( i++, Types.DATE );
		    }
			
			if ( aSite.getArchiveDate() > 0 )
		    {
				conn.setDate( stmt, i++, aSite.getArchiveDate() );
		    }
		    else
		    {
		    	stmt.setNull( i++, Types.DATE );
		    }
			
			stmt.setString( i++, aSite.getLRSId() );
			stmt.setDouble( i++, aSite.getLRSDFO() / this.getCapabilities().storageDistanceFactor );
			stmt.setDouble( i++, aSite.getLRS_SegmentDFOStart() / this.getCapabilities().storageDistanceFactor );
			stmt.setDouble( i++, aSite.getLRS_SegmentDFOEnd() / this.getCapabilities().storageDistanceFactor );
			stmt.setDouble( i++, latlng[ 1 ] );
			stmt.setDouble( i++, latlng[ 0 ] );

			stmt.setInt( i++, aSite.getId() );
			
			stmt.executeUpdate();
			
			updateSiteProps( user, aSite.getId(), aSite._getAllProperties() );
		}
		finally
		{
			release( conn, stmt, null );
		}
		
		// A coordinate change is requested and committed only when the new coordinates differ from
		// previousLatLng; if the commit fails, the transaction is rolled back and the error
		// rethrown. The row update above is not undone in that case.
		if ( !StationCoordinates.isSame( latlng, previousLatLng ) )
		{
			PsCoordinateChangeTransaction changeWeCanBelieveIn = super.getPs().startStationCoordinatesTxn( user, false, aSite.getId() );
			
			changeWeCanBelieveIn.request( previousLatLng, latlng );
			
			try
			{	
				changeWeCanBelieveIn.commit( );
			}
			catch( Exception ex )
			{
				changeWeCanBelieveIn.rollback( );
				throw ex;
			}
		}
		
	}
	
	/**
	 * Binds reference text columns as regular strings when the compatibility setting says so, and
	 * as national-character strings otherwise.
	 */
	private void setRefString( PreparedStatement stmt, int i, String value ) throws Exception
	{
		if ( capabilities.useRegularOrNCharFieldsForStationReferences )
		{
			stmt.setString( i, value );
		}
		else
		{
			stmt.setNString( i, value );
		}
	}
	
	/**
	 * Returns the property transaction class that matches the same regular or N-char setting used
	 * by setRefString.
	 */
	@Override
	public PsSite.ModifyStationPropertyTransaction modifyStationProperties( User user ) throws Exception
	{
		return capabilities.useRegularOrNCharFieldsForStationReferences ? new ModifyStationPropertyTransactionImpl( this, user ) :
																		  new ModifyStationPropertyTransactionImpl_NChar( this, user );
	}

	/**
	 * Converts a virtual station to a physical one: the station must be virtual, each of its
	 * positions is moved to this site with query 24, and then query 135 sets the flag column to 0.
	 * The positions returned are the ones loaded before the change.
	 */
	@Override
	public LoggingPositionList makeStationPhysical( User user, String stationID ) throws Exception
	{
		TrafficMonitoringStation station = this.getFromClientID( stationID, false, true );
		if ( station.isPhysical() ) super.throwException( "This station is already physical", station.getClientID() );
		
		for ( LoggingPosition lp : station.getLoggingPositions() )
		{
			modifyLoggingPositionSite( user, lp.getId(), station.getId() );
		}
		
		PooledConnection conn = getHomeConnection( user );
		PreparedStatement ps = null;
		try
		{
			ps = conn.prepareStatement( QueryStringResource.getQuery( 135 ) );
			ps.setInt( 1, 0 );
			ps.setInt( 2, station.getId() );
			ps.executeUpdate();
		}
		finally
		{
			super.release( conn, ps, null );
		}
		
		return station.getLoggingPositions();
	}
	
	/**
	 * Renames a station id with query 195, binding the new id first and the old id second.
	 */
	@Override
	public void modifyStationId( User user, String fromStationId, String toStationId ) throws Exception
	{
		PooledConnection m_Connection = getHomeConnection( user );
		PreparedStatement ps = null;
		
		try
		{
			ps = m_Connection.prepareStatement( QueryStringResource.getQuery( 195 ) );
			ps.setString( 1, toStationId );
			ps.setString( 2, fromStationId );
			ps.executeUpdate();
		}
		finally
		{
			release( m_Connection, ps, null );
		}
	}
	
	/**
	 * Writes the coordinates directly, longitude as parameter 1 and latitude as 2, without the
	 * coordinate transaction that modifyStationProperties uses.
	 */
	@Override
	public void modifyStationCoordinate( User user, int siteID, double[] latLong ) throws Exception
	{
		PooledConnection m_Connection = getHomeConnection( user );
		
		PreparedStatement stmt = null;
		
		try
		{
			stmt = m_Connection.prepareStatement( QueryStringResource.getQuery( 207 ) );
			stmt.setDouble( 1, latLong[ 1 ] );
			stmt.setDouble( 2, latLong[ 0 ] );
			stmt.setInt( 3, siteID );

			stmt.executeUpdate();
		}
		finally
		{
			release( m_Connection, stmt, null );
		}
	}

	/**
	 	<i>Note: update and delete methods accept both physical and virtual stations.</i>
	 */
	@Override
	public void deleteStation( User user, TrafficMonitoringStation spn ) throws Exception
	{
		// Removes dependent data before the sites row: positions for a physical station
		// (unregistering VBV positions), or virtual links for a virtual one, then the station
		// properties, then the relationships keyed by client id, and last the row with query 20.
		int siteid = spn.getId();

		if ( spn.isPhysical() )
		{
			LoggingPositionList locations = spn.getLoggingPositions();

			for ( int i = 0; i < locations.size(); i++ )
			{
				int locid = locations.getPosition( i ).getId();

				this.deleteLocation( user, locid, spn.isVBV() );
			}
		}
		else
		{
			this.deleteVirtualPositionBySiteId( user, siteid );
		}

		this.deleteSiteLocProps( user, true, siteid );

		psRelationships.deleteStationRelationships( spn.getClientID() );		
		
		PooledConnection m_Connection = getHomeConnection( user );
		PreparedStatement ps = null;
		
		try
		{
			ps = m_Connection.prepareStatement( QueryStringResource.getQuery( 20 ) );
			ps.setInt( 1, siteid );
			
			ps.executeUpdate();
		}
		finally
		{
			release( m_Connection, ps, null );
		}
	}

	/**
	 * Uses the shared gen_loc_id generator for the new position id, inserts longitude as parameter
	 * 8 and latitude as 9, and adds the position's properties afterwards on a separate connection.
	 */
	@Override
	public int addLocation( User user, LoggingPosition lp, int siteid ) throws Exception
	{
		int result = 0;
		
		PooledConnection m_Connection = getHomeConnection( user );
		PreparedStatement stmt = null;
		
		try
		{
			result = this.generateInt_KLUDGE( m_Connection, "gen_loc_id", 1 );
			
			stmt = m_Connection.prepareStatement( QueryStringResource.getQuery( 21 ) );
			
			stmt.setInt( 1, result );
			stmt.setString( 2, noNull( lp.getClientID() ) );
			stmt.setInt( 3, lp.getChannel() );
			stmt.setInt( 4, siteid );
			stmt.setString( 5, lp.getDirectionFrom() );
			stmt.setString( 6, lp.getDirectionTo() );
			stmt.setInt( 7, lp.getLaneAsInt() );
			stmt.setDouble( 8, lp.getLocationLatLong()[ 1 ] );
			stmt.setDouble( 9, lp.getLocationLatLong()[ 0 ] );
			
			stmt.executeUpdate();
		}
		finally
		{
			release( m_Connection, stmt, null );
		}
		
		this.addSiteLocProps( user, false, result, lp._getAllProps( false ) );
		
		return result;
	}

	/**
	 * The basic update binds the position id last, as parameter 8. The property update deletes all
	 * location properties and re-adds the current ones, so properties left out of the map are
	 * lost.
	 */
	@Override
	public void updateLocation(
			User user,
			LoggingPosition lp,
			boolean updateBasicProperties,
			boolean updateExtendedProperties
			) throws Exception
	{
		if ( updateBasicProperties )
		{
			PooledConnection m_Connection = getHomeConnection( user );
			PreparedStatement stmt = null;
			
			try
			{
				stmt = m_Connection.prepareStatement( QueryStringResource.getQuery( 22 ) );

				stmt.setString( 1, noNull( lp.getClientID() ) );
				stmt.setInt( 2, lp.getChannel() );
				stmt.setString( 3, lp.getDirectionFrom() );
				stmt.setString( 4, lp.getDirectionTo() );
				stmt.setInt( 5, lp.getLaneAsInt() );
				stmt.setDouble( 6, lp.getLocationLatLong()[ 1 ] );
				stmt.setDouble( 7, lp.getLocationLatLong()[ 0 ] );
				
				stmt.setInt( 8, lp.getId() );
				
				stmt.executeUpdate();
			}
			finally
			{
				release( m_Connection, stmt, null );
			}
		}
		
		if ( updateExtendedProperties )
		{
			this.deleteSiteLocProps( user, false, lp.getId() );
			this.addSiteLocProps( user, false, lp.getId(), lp._getAllProps( false ) );
		}
	}

	/**
	 * Adding a link inserts the virtual position with its direction, lane and description; the
	 * lane text is parsed with Integer.parseInt, so a non-numeric lane throws before anything is
	 * written. Removing deletes the link by site and position id.
	 */
	@Override
	public void modifyLoggingPositionVirtualSite(
			User user,
			int locid,
			int siteid,
			String directionTo,
			String lane,
			String description,
			boolean addOrRemove
			) throws Exception
	{
		PooledConnection m_Connection = getHomeConnection( user );
		PreparedStatement stmt = null;
		
		try
		{
			if ( addOrRemove )
			{
				String sql = QueryStringResource.getQuery( 51 );
				stmt = m_Connection.prepareStatement( sql );
				stmt.setInt( 1, siteid );
				stmt.setInt( 2, locid );
				stmt.setString( 3, directionTo );
				stmt.setInt( 4, Integer.parseInt( lane ) );
				stmt.setString( 5, description );
			}
			else
			{
				String sql = QueryStringResource.getQuery( 50 );
				stmt = m_Connection.prepareStatement( sql );
				stmt.setInt( 1, siteid );
				stmt.setInt( 2, locid);
			}
			stmt.executeUpdate();
		}
		finally
		{
			release( m_Connection, stmt, null );
		}
	}
	
	/**
	 * Moves a position to another site with query 24, binding the new site id first.
	 */
	@Override
	public void modifyLoggingPositionSite( User user, int locid, int siteid )
	throws Exception
	{
		PooledConnection m_Connection = getHomeConnection( user );
		PreparedStatement stmt = null;
		
		try
		{
			stmt = m_Connection.prepareStatement( QueryStringResource.getQuery( 24 ) );
			stmt.setInt( 1, siteid );
			stmt.setInt( 2, locid );
			
			stmt.executeUpdate();
		}
		finally
		{
			release( m_Connection, stmt, null );
		}
	}
	
	/**
	 * Unregisters a VBV position before anything is deleted, then removes the location properties,
	 * then the virtual links and finally the position row on the same connection.
	 */
	@Override
	public void deleteLocation( User user, int locid, boolean isVBV ) throws Exception
	{
		 if ( isVBV )
		 {
			 super.getPs().getPsDBRegistry().unregisterVBV( locid );
		 }

		this.deleteSiteLocProps( user, false, locid );
		
		PooledConnection m_Connection = getHomeConnection( user );
		PreparedStatement ps = null;
		
		try
		{
			this.deleteVirtualPositionByLocId( m_Connection, locid );
			
			ps = m_Connection.prepareStatement( QueryStringResource.getQuery( 26 ) );
			ps.setInt( 1, locid );
			
			ps.executeUpdate();
		}
		finally
		{
			release( m_Connection, ps, null );
		}
	}
	
	/**
	 * Works on the connection the caller owns: it deletes the virtual links of the position and
	 * commits that connection, then releases only the statement.
	 */
	private void deleteVirtualPositionByLocId( PooledConnection m_Connection, int locid ) throws Exception
	{
		PreparedStatement ps = null;
		
		try
		{
			ps = m_Connection.prepareStatement( QueryStringResource.getQuery( 48 ) );
			ps.setInt( 1, locid );
			ps.executeUpdate();
			m_Connection.commit();
		}
		finally
		{
			release( null, ps, null );
		}
	}
	
	private void deleteVirtualPositionBySiteId( User user, int siteid ) throws Exception
	{
		PooledConnection m_Connection = getHomeConnection( user );
		PreparedStatement ps = null;
		
		try
		{
			ps = m_Connection.prepareStatement( QueryStringResource.getQuery( 49 ) );
			ps.setInt( 1, siteid );
			ps.executeUpdate();
		}
		finally
		{
			release( m_Connection, ps, null );
		}
	}
	
	/**
	 * Lists the positions of a group through query 27, binding null as noNull's result, and loads
	 * the properties of each position with a separate query.
	 */
	@Override
	public LoggingPositionList getLoggingPositionList( String sitegroup ) throws Exception
	{
		PooledConnection m_Connection = getHomeConnection( null );
		PreparedStatement stmt_List = null;
		ResultSet rs = null;
		
		try
		{
			LoggingPositionList result = new LoggingPositionList();

			stmt_List = m_Connection.prepareStatement( QueryStringResource.getQuery( 27 ) );
			
			stmt_List.setString( 1, noNull( sitegroup ) );
					
			rs = stmt_List.executeQuery();
			
			while (rs.next())
			{
				LoggingPosition lp = toLocation( rs, 0, null );
				lp._addAllProps( this.getSiteLocProps( false, lp.getId() ) );
				result._addPosition( lp );
			}
			
			return result;
		}
		finally
		{
			release( m_Connection, stmt_List, rs );
		}
	}
	
	/**
	 * Streams every position from query 170 to out.consumeOther. When extendedProperties is set,
	 * one statement for query 44 on a second connection is rebound for each position, so it can
	 * run while the position result set is open. The second connection is taken even when no
	 * properties are wanted, and the return value is the number of positions.
	 */
	@Override
	public int getLoggingPositions( boolean extendedProperties, VehicleFilter out ) throws Exception
	{
		int result = 0;
		
		PooledConnection connLocations = getHomeConnection( null );
		PooledConnection connProps = null;
		
		PreparedStatement psLocations = null;
		ResultSet rsLocations = null;
		PreparedStatement psProps = null;
		
		try
		{
			connProps  = getHomeConnection( null );
			
			psLocations  = connLocations.prepareStatement( QueryStringResource.getQuery( 170 ) );
			
			if ( extendedProperties )
			{
				psProps = connProps.prepareStatement( QueryStringResource.getQuery( 44 ) );
			}
			
			rsLocations = psLocations.executeQuery();
			
			while ( rsLocations.next() )
			{
				LoggingPosition lp = toLocation( rsLocations, 0, null );
				
				if ( extendedProperties )
				{
					Map<String,String> props = _getProps( psProps, lp.getId() );
					lp._addAllProps(props);
				}

				out.consumeOther( lp );
				
				result++;
			}
		}
		finally
		{
			release( connProps, psProps, null );
			release( connLocations, psLocations, rsLocations );
		}
		
		return result;
	}

	/**
	 * Reads the nine position columns starting after offset; for example getSiteList passes the
	 * number of station columns, so the position id is at that count plus 1. With a station given,
	 * the position links to it; otherwise the site id comes from column 4 after offset. Column 9
	 * is passed before column 8 to setLatLng.
	 */
	private LoggingPosition toLocation( ResultSet rs, int offset, TrafficMonitoringStation station ) throws Exception
	{
		int locid = rs.getInt( 1 + offset );
		String clientId = rs.getString( 2 + offset );
		int channelid = rs.getInt( 3 + offset );
		
		LoggingPosition lp = new LoggingPosition( locid, channelid );
		if ( station != null )
		{
			lp.setSite( station );
		}
		else
		{
			lp.setSiteId( rs.getInt( 4 + offset ) );
		}
		lp.setDBFields_V5( clientId, rs.getString( 5 + offset ), rs.getString( 6 + offset ), rs.getInt( 7 + offset ) );
		lp.setLatLng( rs.getDouble( 9 + offset ), rs.getDouble( 8 + offset ) );

		return lp;
	}
	
	/**
	 * Deletes every property of a site (query 41) or of a position (query 45) with the given id.
	 */
	private void deleteSiteLocProps( User user, boolean siteLoc, int id ) throws Exception
	{
		String sql = siteLoc ? QueryStringResource.getQuery( 41 ) : QueryStringResource.getQuery( 45 );
		
		PooledConnection m_Connection = getHomeConnection( user ); 
		PreparedStatement ps = null;
		
		try
		{
			ps = m_Connection.prepareStatement( sql );
			ps.setInt( 1, id );
			
			ps.executeUpdate();
		}
		finally
		{
			release( m_Connection, ps, null );
		}
	}
	
	/**
	 * Reads the properties of a site (query 40) or a position (query 44) into a new map on a
	 * connection of its own.
	 */
	protected Map<String,String> getSiteLocProps( boolean siteOrLoc, int id ) throws Exception
	{
		String sql = siteOrLoc ? QueryStringResource.getQuery( 40 ) : QueryStringResource.getQuery( 44 );
		
		PooledConnection m_Connection = getHomeConnection( null ); 
		PreparedStatement ps = null;
		
		try
		{
			ps = m_Connection.prepareStatement( sql );
			return _getProps( ps, id );
		}
		finally
		{
			release( m_Connection, ps, null );
		}
	}

	/**
	 * Binds the id to a statement the caller owns and closes only the result set, so the same
	 * statement can be reused for many ids. A repeated name keeps the value of the last row.
	 */
	private Map<String,String> _getProps( PreparedStatement ps, int id ) throws Exception
	{
		ps.setInt( 1, id );
		
		ResultSet rs = ps.executeQuery();
		
		try
		{
			HashMap<String,String> result = new HashMap<String,String>();
			
			while( rs.next() )
			{
				result.put( rs.getString( 1 ), rs.getString( 2 ) );
			}
			
			return result;
		}
		finally
		{
			rs.close();
		}
	}
	
	/**
	 * Inserts one row per property through a single statement, with the id bound once; entries
	 * whose value is null or empty are skipped, and an empty map returns before a connection is
	 * taken.
	 */
	protected void addSiteLocProps( User user, boolean siteLoc, int id, Map<String,String> data ) throws Exception
	{
		if ( data.size() == 0 ) return;
		
		String sql = siteLoc ? QueryStringResource.getQuery( 42 ) : QueryStringResource.getQuery( 46 );
		
		PooledConnection m_Connection = getHomeConnection( user ); 
		PreparedStatement ps = null;
		
		try
		{
			ps = m_Connection.prepareStatement( sql );
			ps.setInt( 1, id );

			Iterator<Map.Entry<String,String>> it = data.entrySet().iterator();
			while ( it.hasNext() )
			{
				Map.Entry<String,String> nameValue = it.next();
				
				if ( nameValue.getValue() == null || nameValue.getValue().length() == 0 ) continue;
				
				ps.setString( 2, nameValue.getKey() );
				ps.setString( 3, nameValue.getValue() );
				
				ps.executeUpdate();
			}
		}
		finally
		{
			release( m_Connection, ps, null );
		}
	}
	
	/**
	 * Replaces a site's properties by deleting them all and then inserting the map, so anything
	 * missing from the map is removed.
	 */
	protected void updateSiteProps( User user, int siteid, Map<String,String> data ) throws Exception
	{
		deleteSiteLocProps( user, true, siteid );
		addSiteLocProps( user, true, siteid, data );
	}
	
	/**
	 * Sets a site's geometry from GeoJSON text through the database's ST_GeomFromGeoJSON function,
	 * and returns the number of rows updated.
	 */
	protected int updateStationGeoFromGeoJSON( User user, int siteid, String geoJSON ) throws Exception
	{
		String sql = "UPDATE sites SET lrs_geom = ST_GeomFromGeoJSON(?) WHERE site_id = ?";
		
		PooledConnection m_Connection = getHomeConnection( user );
		PreparedStatement ps = null;
		
		try
		{
			ps = m_Connection.prepareStatement( sql );
			ps.setString( 1, geoJSON );
			ps.setInt( 2, siteid );
			
			return ps.executeUpdate();
		}
		finally
		{
			release( m_Connection, ps, null );
		}
	}
	
	/**
	 * Same as the site version, for one logging position row.
	 */
	protected int updateLocationGeoFromGeoJSON( User user, int locID, String geoJSON ) throws Exception
	{
		String sql = "UPDATE logging_positions SET lrs_geom = ST_GeomFromGeoJSON(?) WHERE loc_id = ?";
		
		PooledConnection m_Connection = getHomeConnection( user );
		PreparedStatement ps = null;
		
		try
		{
			ps = m_Connection.prepareStatement( sql );
			ps.setString( 1, geoJSON );
			ps.setInt( 2, locID );
			
			return ps.executeUpdate();
		}
		finally
		{
			release( m_Connection, ps, null );
		}
	}
	
	/**
	 * Returns a map with one entry per position of the site, keyed by loc_id, each holding a new
	 * list.
	 */
	protected Map<Integer,List<LatLongCoordinate>> getLocationGeoFromSiteID( int site_id ) throws Exception
	{
		String sql = "SELECT loc_id, ST_AsText(lrs_geom) FROM logging_positions WHERE site_id = ?";
		
		Map<Integer,List<LatLongCoordinate>> result = new HashMap<Integer,List<LatLongCoordinate>>();
		
		PooledConnection m_Connection = getHomeConnection( null );
		PreparedStatement ps = null;
		
		ResultSet rs = null;
		
		try
		{
			ps = m_Connection.prepareStatement( sql );
			ps.setInt( 1, site_id );
			
			rs = ps.executeQuery();
			
			while ( rs.next() )
			{
				ArrayList<LatLongCoordinate> points = new ArrayList<LatLongCoordinate>();
				result.put( rs.getInt( 1 ), points );
			}
			
			return result;
		}
		finally 
		{
			release( m_Connection, ps, rs );
		}
	}
	
	/**
	 * Factory for every station object this class builds; subclasses can return their own station
	 * type. Every call in this class passes 0.
	 */
	protected TrafficMonitoringStation newStation( int locIds )
	{
		return new TrafficMonitoringStation( locIds );
	}

	@Override
	public PsSiteFiles getFiles()
	{
		return this;
	}
	
	/**
	 * Compares two groups by site id with query 160, run twice on one statement: the left pass
	 * creates an entry per site, and the right pass marks existing entries or adds new ones. For
	 * example left {1,2} and right {2,3} give site 1 left only, 2 both, and 3 right only. Only the
	 * result set is released between the passes, so the connection and statement stay open for the
	 * second run.
	 */
	@Override
	public Collection<PsSite.StationGroupUnionAnalysis> analyzeUnion( String leftGroup, String rightGroup ) throws Exception
	{
		HashMap<Integer,StationGroupUnionAnalysis> result = new HashMap<Integer,StationGroupUnionAnalysis>();
		
		PooledConnection m_Connection = getHomeConnection( null );
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try
		{
			stmt = m_Connection.prepareStatement( QueryStringResource.getQuery( 160 ) );
			stmt.setString( 1, leftGroup );

			rs = stmt.executeQuery();

			while ( rs.next() )
			{
				int siteId = rs.getInt( 1 );
				StationGroupUnionAnalysisImpl a = new StationGroupUnionAnalysisImpl();
				a.siteId = siteId;
				a.stationId = rs.getString( 2 );
				a.setLeft( rs.getString( 3 ) );
				result.put( siteId, a );
			}
		}
		finally
		{
			release( null, null, rs );
		}
		
		try
		{
			stmt.setString( 1, rightGroup );
			rs = stmt.executeQuery();
			
			while (rs.next() )
			{
				int siteId = rs.getInt( 1 );
				StationGroupUnionAnalysisImpl a = (StationGroupUnionAnalysisImpl) result.get( siteId );
				if ( a == null )
				{
					a = new StationGroupUnionAnalysisImpl();
					a.siteId = siteId;
					a.stationId = rs.getString( 2 );
					result.put( siteId, a );
				}
				a.setRight( rs.getString( 3 ) );
			}
		}
		finally
		{
			release( m_Connection, stmt, rs );
		}
		
		return result.values();
	}
	
	/**
	 * Holds one site's membership in the two compared groups; the setters record the group entry
	 * comment and set the matching flag together.
	 */
	class StationGroupUnionAnalysisImpl implements PsSite.StationGroupUnionAnalysis
	{
		@Override
		public String getStationId()
		{
			return stationId;
		}

		@Override
		public int getSiteId()
		{
			return siteId;
		}

		@Override
		public boolean hasLeft()
		{
			return hasLeft;
		}

		@Override
		public boolean hasRight()
		{
			return hasRight;
		}

		@Override
		public String getLeftComment()
		{
			return leftComment;
		}

		@Override
		public String getRightComment()
		{
			return rightComment;
		}
		
		private String stationId;
		private int siteId;
		private boolean hasLeft;
		private boolean hasRight;
		private String leftComment;
		private String rightComment;
		
		private void setLeft( String comment )
		{
			leftComment = comment;
			hasLeft = true;
		}
		
		private void setRight( String comment )
		{
			rightComment = comment;
			hasRight = true;
		}
	}
	
	/**
	 * Counts a group's stations per pair of road class and device type and adds each count to the
	 * result. The query is inline SQL rather than a numbered query.
	 */
	@Override
	public MagicStationGroupingDataTypeByRFC countStationsByDataTypeAndRFC( String stationGroup ) throws Exception
	{
		// for more information see MagicStationGroupingDataTypeByRFC
		
		MagicStationGroupingDataTypeByRFC result = new MagicStationGroupingDataTypeByRFC( 20 );
		
		final String sql = "SELECT s.roadclass, s.devtype, COUNT(s.site_id) FROM sites s, sites_sitegroups ssg WHERE s.site_id = ssg.site_id AND ssg.sg_name = ? GROUP BY s.roadclass, s.devtype ORDER BY s.roadclass, s.devtype";

		PooledConnection m_Connection = getHomeConnection( null );
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try
		{
			ps = m_Connection.prepareStatement( sql );
			ps.setString( 1, stationGroup );
			rs = ps.executeQuery();
			
			while ( rs.next() )
			{
				result.addStation( rs.getInt( 1 ), rs.getInt( 2 ), rs.getInt( 3 ) );
			}
		}
		finally
		{
			release( m_Connection, ps, rs );
		}
		
		return result;
	}

	/**
	 * Relationship reads, adds and removals go directly to the relationship helper created in
	 * init.
	 */
	@Override
	public List<TrafficMonitoringStationRelationship> getRelationships( String stationId ) throws Exception
	{
		return psRelationships.getRelationships( stationId );
	}

	@Override
	public long addRelationship( TrafficMonitoringStationRelationship rel ) throws Exception
	{
		return psRelationships.addRelationship( rel );
	}
	
	@Override
	public boolean removeRelationship( long id ) throws Exception
	{
		return psRelationships.removeRelationship( id );
	}

	/**
	 * Stores a note as a file row with no content or content type, named "note_" plus the current
	 * milliseconds; two notes added for a site in the same millisecond get the same name.
	 */
	@Override
	public void addNote( User user, int siteid, String note, String purpose, long date ) throws Exception
	{
		this.addFile( user, siteid, note, purpose, "note_" + System.currentTimeMillis(), null, null, date );
	}

	/**
	 * Inserts one file row through query 104. A null filename is passed to throwException before
	 * anything runs, a null content type becomes noNull's value, and a null stream stores a NULL
	 * BLOB. The length passed with the stream is whatever is.available() reports at that moment.
	 */
	@Override
	public void addFile(
			User user,
			int siteid,
			String description,
			String purpose,
			String filename,
			InputStream is,
			String content_type,
			long d
			) throws Exception
	{
		if ( filename == null ) throwException( "Parameter not specified", "filename" );
		
		String sql = QueryStringResource.getQuery( 104 );

		PooledConnection m_Connection = getHomeConnection( user );
		PreparedStatement ps = null;
		
		try
		{
			ps = m_Connection.prepareStatement( sql );
			ps.setInt( 1, siteid );
			ps.setString( 2, description );
			ps.setString( 3, purpose );
			ps.setString( 4, PsBase.noNull( content_type ) );
			m_Connection.setDate( ps, 5, d );
			
			ps.setString( 6, PsBase.noNull( filename ) );
			
			if ( is != null )
			{
				ps.setBinaryStream( 7, is, is.available() );
			}
			else
			{
				ps.setNull( 7, Types.BLOB );
			}
			
			ps.executeUpdate();
		}
		finally
		{
			this.release( m_Connection, ps, null );
		}		
	}

	/**
	 * A blank new name keeps the current name. The row is found by site id and the current content
	 * name in parameter 7, and the method returns true when at least one row changed.
	 */
	@Override
	public boolean updateFile( User user, ImageObjectInfo info, String newFilename ) throws Exception
	{
		if ( newFilename == null || newFilename.trim().length() == 0 ) newFilename = info.getContentName();
		
		String sql = QueryStringResource.getQuery( 137 );

		PooledConnection m_Connection = getHomeConnection( null );
		PreparedStatement ps = null;
		ResultSet rs = null;

		try
		{
			ps = m_Connection.prepareStatement( sql );
			
			ps.setString( 1, PsBase.noNull( newFilename ) );
			ps.setString( 2, info.getDescription() );
			ps.setString( 3, info.getPurpose() );
			ps.setString( 4, info.getDatatype() );
			m_Connection.setDate( ps, 5, info.getDate() );
			ps.setInt( 6, info.getSiteid() );
			ps.setString( 7, PsBase.noNull( info.getContentName() ) );
			
			int countRecords = ps.executeUpdate();
			return ( countRecords > 0 );
		}
		finally
		{
			release( m_Connection, ps, rs );
		}
	}

	/**
	 * Writes the file content to outpath and closes the output stream even if reading fails; the
	 * return value is the byte count, or -1 when there is no content.
	 */
	@Override
	public int getFile( int siteid, String filename, String outpath )
	throws Exception
	{
		FileOutputStream fos = new FileOutputStream( outpath );
		try
		{
			return getFileData( siteid, filename, fos );
		}
		finally
		{
			fos.close();
		}
	}

	/**
	 * Collects the content in memory and decodes it with ByteArrayOutputStream.toString, which
	 * uses the platform default charset; a missing file gives an empty string.
	 */
	@Override
	public String getFileAsText( int siteid, String filename ) throws Exception
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try
		{
			getFileData( siteid, filename, bos );
			return bos.toString();
		}
		finally
		{
			bos.close();
		}
	}
	
	/**
	 * Returns -1 when no row matches, or when getBytes gives null, since ByteArrayInputStream then
	 * throws NullPointerException. Otherwise it copies the bytes in 4096-byte chunks, flushing
	 * after each, and returns the total; 10000 bytes are written as 4096, 4096 and 1808.
	 */
	private int getFileData( int siteid, String filename, OutputStream fos ) throws Exception
	{
		String sql = QueryStringResource.getQuery( 105 );

		PooledConnection m_Connection = getHomeConnection( null );
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try 
		{
			ps = m_Connection.prepareStatement( sql );
			ps.setInt( 1, siteid );
			ps.setString( 2, filename );
			rs = ps.executeQuery();
			if ( !rs.next() ) return -1;
			
			ByteArrayInputStream bis = null;
			
			try
			{
				bis = new ByteArrayInputStream( rs.getBytes( 1 ) );
			}
			catch ( NullPointerException npe )
			{
				//	no content stored
				return -1;
			}
			
			try
			{
				int result = 0;
				
				byte[] data = new byte[ 4096 ];
				while ( bis.available() > 0 )
				{
					int sizeRead = bis.read( data );
					fos.write( data, 0, sizeRead );
					fos.flush();
					result += sizeRead;
				}
				
				return result;
			}
			finally
			{
				bis.close();
			}
		}
		finally
		{
			release( m_Connection, ps, rs );
		}
	}
	
	/**
	 * Reads description, purpose, data type and date from four columns in a row starting at
	 * startingField; callers pass 1 or 2, depending on whether the filename comes first.
	 */
	private void setInfo( ResultSet rs, int startingField, ImageObjectInfo info ) throws Exception
	{
		info.setDescription( rs.getString( startingField++ ) );
		info.setPurpose( rs.getString( startingField++ ) );
		info.setDatatype( rs.getString( startingField++ ) );
		info.setDate( rs.getDate( startingField++ ) );
	}
	
	/**
	 * Returns an ImageObjectInfo in every case; when no row matches, site id, filename and the
	 * other fields are left unset.
	 */
	@Override
	public ImageObjectInfo getFileProperties( int siteid, String filename ) throws Exception
	{
		PooledConnection m_Connection = getHomeConnection( null );
		PreparedStatement ps = null;
		ResultSet rs = null;

		ImageObjectInfo info = new ImageObjectInfo();
		
		try 
		{
			ps = m_Connection.prepareStatement( QueryStringResource.getQuery( 106 ) );
			ps.setInt( 1, siteid );
			ps.setString( 2, filename );

			rs = ps.executeQuery();
			if ( rs.next() )
			{
				info.setSiteid( siteid );
				info.setFilename( filename );
				setInfo( rs, 1, info );
			}
		}
		finally
		{
			release( m_Connection, ps, rs );
		}
		
		return info;
	}

	/**
	 * Lists every file of a site from query 107, with the filename in column 1 and the info fields
	 * from column 2 on.
	 */
	@Override
	public ImageObjectInfoList getFilesForSite( int siteid ) throws Exception
	{
		ImageObjectInfoList result = new ImageObjectInfoList();
		
		String sql = QueryStringResource.getQuery( 107 );

		PooledConnection m_Connection = getHomeConnection( null );
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try 
		{
			ps = m_Connection.prepareStatement( sql );
			ps.setInt( 1, siteid );
			rs = ps.executeQuery();
			while ( rs.next() )
			{
				ImageObjectInfo info = new ImageObjectInfo();
				info.setSiteid( siteid );
				info.setFilename( rs.getString( 1 ) );
				setInfo( rs, 2, info );
				result.add( info );
			}
			
			return result;
		}
		finally
		{
			release( m_Connection, ps, rs );
		}
	}
	
	/**
	 * Lists the files of one purpose from dateFrom on, across all sites; every column is read
	 * directly because the site id is in the row.
	 */
	@Override
	public ImageObjectInfoList getFilesOfPurposeForDate( long dateFrom, ContentPurpose purpose ) throws Exception
	{
		ImageObjectInfoList result = new ImageObjectInfoList();
		
		String sql = QueryStringResource.getQuery( 142 );

		PooledConnection m_Connection = getHomeConnection( null );
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try 
		{
			ps = m_Connection.prepareStatement( sql );
			
			m_Connection.setDate( ps, 1, dateFrom );
			ps.setString( 2, purpose.getId() );
			rs = ps.executeQuery();
			
			while ( rs.next() )
			{
				ImageObjectInfo info = new ImageObjectInfo();
				info.setSiteid( rs.getInt( 1 ) );
				info.setFilename( rs.getString( 2 ) );
				info.setDescription( rs.getString( 3 ) );
				info.setPurpose( rs.getString( 4 ) );
				info.setDatatype( rs.getString( 5 ) );
				Date date2 = rs.getDate( 6 );
				info.setDate( date2 );

				result.add( info );
			}
		}
		finally
		{
			release( m_Connection, ps, rs );
		}
		return result;
	}
	
	/**
	 * A null purpose uses query 138 with site and dates. With a purpose, a non-zero dateFrom uses
	 * query 111 with site, purpose and both dates, and a zero dateFrom uses query 110 with site
	 * and purpose only. Parameters are numbered in the same order they are bound.
	 */
	@Override
	public ImageObjectInfoList getFilesOfPurposeForSite( int siteid, String purpose, long dateFrom, long dateTo ) throws Exception
	{
		ImageObjectInfoList result = new ImageObjectInfoList();
		
		String sql = null;
		boolean useDates = true;

		if ( purpose == null )
		{
			sql = QueryStringResource.getQuery( 138 );
		}
		else
		{
			if ( dateFrom != 0 )
			{
				sql = QueryStringResource.getQuery( 111 );
			}
			else
			{
				sql = QueryStringResource.getQuery( 110 );
				useDates = false;
			}
		}

		PooledConnection m_Connection = getHomeConnection( null );
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try 
		{
			ps = m_Connection.prepareStatement( sql );
			int param = 1;

			ps.setInt( param++, siteid );

        	if ( purpose != null )
        	{
    			ps.setString( param++, purpose );
        	}
        	
        	if ( useDates )
        	{
        		m_Connection.setDate( ps, param++, dateFrom );
        		m_Connection.setDate( ps, param++, dateTo );
        	}
        	
        	rs = ps.executeQuery();
			
			while (rs.next() )
			{
				ImageObjectInfo info = new ImageObjectInfo();
				info.setSiteid( siteid );
				info.setFilename( rs.getString( 1 ) );
				setInfo( rs, 2, info );
				result.add( info );
			}
		}
		finally
		{
			release( m_Connection, ps, rs );
		}
		
		return result;
	}
	
	/**
	 * Passes zero dates, which selects query 110, so every file of that purpose is returned
	 * regardless of date.
	 */
	@Override
	public ImageObjectInfoList getFilesOfPurposeForSite( int siteid, ContentPurpose purpose ) throws Exception
	{
		return getFilesOfPurposeForSite( siteid, purpose.getId(), 0, 0 );
	}
	
	/**
	 * Deletes every file row of a site with query 108.
	 */
	@Override
	public void removeAllContentFromSite( User user, int siteid ) throws Exception
	{
		PooledConnection m_Connection = getHomeConnection( user );
		PreparedStatement ps = null;
		
		try
		{
			ps = m_Connection.prepareStatement( QueryStringResource.getQuery( 108 ) );
			ps.setInt( 1, siteid );
			
			ps.executeUpdate();
		}
		finally
		{
			release( m_Connection, ps, null );
		}
	}

	/**
	 * Deletes one file by site and name, and returns how many rows were removed.
	 */
	@Override
	public int deleteFile( User user, int siteid, String filename ) throws Exception
	{
		PooledConnection m_Connection = getHomeConnection( user );
		PreparedStatement ps = null;
		
		try 
		{
			ps = m_Connection.prepareStatement( QueryStringResource.getQuery( 109 ) );
			ps.setInt( 1, siteid );
			ps.setString( 2, filename );
			
			return ps.executeUpdate();
		}
		finally
		{
			release( m_Connection, ps, null );
		}
	}
	
	/**
	 * Counts stored files; init calls this as a probe and turns site files off if it throws,
	 * including when the query returns no row.
	 */
	@Override
	public int countFiles() throws Exception
	{
		PooledConnection m_Connection = getHomeConnection( null );
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try 
		{
			ps = m_Connection.prepareStatement( QueryStringResource.getQuery( 130 ) );
			rs = ps.executeQuery();
			if ( !rs.next() )
			{
				super.throwException( "No results found", "count of files" );
			}
			return rs.getInt( 1 );
		}
		finally
		{
			release( m_Connection, ps, rs );
		}
	}
	
	/**
	 * Formats the column name and either a placeholder or the literal NULL into query 194. For a
	 * non-null value the caller must bind it as parameter 1 of the returned statement; for null
	 * nothing is bound there.
	 */
	protected PreparedStatement prepareUpdateSitesTableStatement( String dbFieldName, Object value, PooledConnection conn ) throws Exception
	{
		String[] args = new String[ 2 ];
		args[ 0 ] = dbFieldName;
		args[ 1 ] = ( value != null ) ? "?" : "NULL";
		return conn.prepareStatement( QueryStringResource.formatQuery( 194, args ) );
	}
	
	/**
	 * Sets each station's ref_region property to the first public group of category regn it
	 * belongs to, inserting the property when the update touches no row. Four connections are used
	 * so the outer station result set stays open while the lookup, update and insert run. Progress
	 * is reported every 100 stations, and the return value is the number of stations given a
	 * region.
	 */
	public int _updateStationRegions( User user,
			WimnetProgressMeter meter ) throws Exception
	{
		int result = 0;
		int count = 0;
		
		PooledConnection m_Connection1 = getHomeConnection( user );
		PooledConnection m_Connection2 = getHomeConnection( user );
		PooledConnection m_Connection3 = getHomeConnection( user );
		PooledConnection m_Connection4 = getHomeConnection( user );
		PreparedStatement ps1 = null;
		PreparedStatement ps2 = null;
		PreparedStatement ps3 = null;
		PreparedStatement ps4 = null;
		ResultSet rs1 = null;
		ResultSet rs3 = null;
		
		try
		{
			ps1 = m_Connection1.prepareStatement( "SELECT site_id, site_ownerid FROM sites ORDER BY site_ownerid" );
			rs1 = ps1.executeQuery();
			
			//step 2: loop over 1
			try
			{
				ps2 = m_Connection2.prepareStatement( "UPDATE siteprops SET sp_value = ? WHERE site_id = ? AND sp_name = 'ref_region'" );
				
				ps4 = m_Connection4.prepareStatement( "INSERT INTO siteprops (site_id, sp_name, sp_value) VALUES (?, ?, ?)" );

				//step 3: within loop over 1 do 3 query and then step 2 statement earlier
				try
				{
					ps3 = m_Connection3.prepareStatement( "SELECT sg.sg_name FROM sitegroups sg, sites_sitegroups ssg WHERE sg.sg_name = ssg.sg_name AND ssg.site_id = ? AND sg.sg_ispublic = 1 AND sg.sg_cat = 'regn'" );
					
					while ( rs1.next() )
					{
						int siteid = rs1.getInt( 1 );
						String siteclientid = rs1.getString( 2 );

						ps3.setInt( 1, siteid );
						rs3 = ps3.executeQuery();
						
						if ( rs3.next() )
						{
							String stationGroup = rs3.getString( 1 );

							ps2.setString( 1, stationGroup );
							ps2.setInt( 2, siteid );
							int modifiedRecords = ps2.executeUpdate();
							
							if ( modifiedRecords == 0 )
							{
								ps4.setInt( 1, siteid );
								ps4.setString( 2, "ref_region" );
								ps4.setString( 3, stationGroup );
								ps4.executeUpdate();
							}
							
							result++;
						}
						else
						{
							meter.action( "No regional station group", siteclientid );
						}
						
						if ( ++count == 100 )
						{
							meter.progress( result );
							count = 0;
						}
						
						rs3.close();
					}
				}
				finally
				{
					release( m_Connection3, ps3, rs3 );
				}				
			}
			finally
			{
				release( m_Connection4, ps4, null );
				release( m_Connection2, ps2, null );
			}
		}
		finally
		{
			release( m_Connection1, ps1, rs1 );
		}
		
		return result;
	}

	/**
	 * For each station, reads the XML file named after its station id from the directory and
	 * writes its road class and monitoring type (3 for continuous, 2 otherwise) as site
	 * properties. Processed files are deleted when deleteOnUpdate is set, and missing files are
	 * reported to the meter. Progress is reported every 100 stations.
	 */
	public void _updateStations( File dirWithXML, User user, boolean deleteOnUpdate, WimnetProgressMeter meter )
	throws Exception
	{
		int result = 0;
		int count = 0;
		
		PooledConnection m_Connection1 = getHomeConnection( user );
		PooledConnection m_Connection2 = getHomeConnection( user );
		PooledConnection m_Connection4 = getHomeConnection( user );
		PreparedStatement ps1 = null;
		PreparedStatement ps2 = null;
		PreparedStatement ps4 = null;
		ResultSet rs1 = null;
		
		SiteXMLParser reader = new SiteXMLParser();
		
		try
		{
			ps1 = m_Connection1.prepareStatement( "SELECT site_id, site_ownerid FROM sites ORDER BY site_ownerid" );
			rs1 = ps1.executeQuery();
			
			//step 2: loop over 1
			try
			{
				ps2 = m_Connection2.prepareStatement( "UPDATE siteprops SET sp_value = ? WHERE site_id = ? AND sp_name = ?" );

				ps4 = m_Connection4.prepareStatement( "INSERT INTO siteprops (site_id, sp_name, sp_value) VALUES (?, ?, ?)" );
				
					while ( rs1.next() )
					{
						int siteid = rs1.getInt( 1 );
						String siteclientid = rs1.getString( 2 );

						File f = new File( dirWithXML, siteclientid + ".xml" );
						if ( f.exists() )
						{
							// The parser returns a list, and only its first station is used.
							TrafficMonitoringStation spn = reader.read( f, new String[ 3 ] ).get( 0 );
							
							_ImGettingTiredOfWritingThisSpaghettiCode( siteid, "ref_roadclass", spn.getRoadClass(), ps2, ps4 );
							_ImGettingTiredOfWritingThisSpaghettiCode( siteid, TrafficMonitoringStation.TAG_MONITYPE, spn.isContinuousMonitoring() ? "3" : "2", ps2, ps4 );

							result++;
							
							if ( deleteOnUpdate ) f.delete();
						}
						else
						{
							meter.action( "No file", siteclientid );
						}
						
						if ( ++count == 100 )
						{
							meter.progress( result );
							count = 0;
						}
					}
			}
			finally
			{
				release( m_Connection4, ps4, null );
				release( m_Connection2, ps2, null );
			}
		}
		finally
		{
			release( m_Connection1, ps1, rs1 );
		}
	}
	
	//	updates the property, inserting it if no row was updated
	private void _ImGettingTiredOfWritingThisSpaghettiCode( int siteid, String propName, String propValue, PreparedStatement psUpdate, PreparedStatement psInsert ) throws Exception
	{
		// The update and insert statements belong to the caller, so they are rebound on each call
		// and not released here.
		psUpdate.setString( 1, propValue );
		psUpdate.setInt( 2, siteid );
		psUpdate.setString( 3, propName );
		int modifiedRecords = psUpdate.executeUpdate();

		if ( modifiedRecords == 0 )
		{
			psInsert.setInt( 1, siteid );
			psInsert.setString( 2, propName );
			psInsert.setString( 3, propValue );
			psInsert.executeUpdate();
		}
	}
	
	/**
	 * Returns a fixed class label regardless of state.
	 */
	@Override
	public String toString()
	{
		return "StandardPsSite";
	}
}
