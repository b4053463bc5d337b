/*
 * Looks up road-section attributes from the traffic_section_lrm table over JDBC. getLRS finds a
 * section by route ID and measure, and getNearest finds one within a distance of a point. init
 * must run first, because it sets up the connection manager, the spatial SQL helper and any
 * configured field mapping. Both lookups select the same column list and pass only the first row
 * to convertResultFields. That method applies the configured mapping, or else fixed column
 * positions. getMeasure and getLatLongHeight return zeros.
 */
package gov.lorderio.traffic;

public class MDOTLinearReferencing implements com.wellalin.traffic.CustomLinearReferencingService {
	/**
	 * Shown in the extension name, giving "MDOT Traffic Section LRM V3".
	 */
	private int VERSION = 3;
	private com.ixnovia.apputils.jdbc.JdbcManager jdbcMan;
	private com.ixnovia.apputils.jdbc.SpatialQueryResource spatial;
	private String dbName = null;
	private com.wellalin.traffic.ConfigurationArcGISLayer.FeatureToLRSInfo tableRowToLRS;

	
	@Override
	public String getExtensionName() {
		return "MDOT Traffic Section LRM V"+VERSION;
	}

	@Override
	public String getExtensionDescription() {
		return "Linear Referencing";
	}
	
	@Override
	public boolean isExtended() {
		return true;
	}

	@Override
	public void init( com.wellalin.traffic.Configuration conf, com.wellalin.traffic.ApplicationCustomizationFactory factory ) throws Exception {

		String dbAlias = "wellalin";

		final com.wellalin.traffic.ConfigurationArcGISLayer.FeatureToLRSInfo _tableRowToLRS = new com.wellalin.traffic.ConfigurationArcGISLayer.FeatureToLRSInfo( null );
		// The call fills the passed object and reports whether mapping data existed. The mapping
		// is kept only in that case; otherwise tableRowToLRS stays null and the positional mapping
		// is used.
		boolean hadFieldMappingData = conf.getProgramOptions().getESRILRSInfo_UpdateMatchingFieldsOnly( _tableRowToLRS );
		if( hadFieldMappingData )
			tableRowToLRS = _tableRowToLRS;
		
		// Loaded by name, so init fails with ClassNotFoundException if the class is not on the
		// classpath.
		Class<?> clazz = Class.forName( "com.oracle.spatial.OracleSpatial" );
		spatial = (com.ixnovia.apputils.jdbc.SpatialQueryResource)clazz.newInstance();

		dbName = "plan_main";
		jdbcMan = com.ixnovia.apputils.jdbc.DataSourceManager.getJdbc( dbAlias );
		// Fails init when no data source is registered under the alias.
		if( jdbcMan == null )
			throw new Exception( dbName + " database not registered: " +dbAlias );
	}

	@Override
	public com.wellalin.traffic.CustomLinearReferencingService.LRSResult getLRS( String lrsID, double measureKm ) throws Exception {
		// Kilometres to miles for the MP columns, e.g. 16.09344 km becomes 10.0 miles.
		double milePoint = measureKm / 1.609344;

		java.sql.PreparedStatement stmt = null;
		java.sql.ResultSet rs = null;
		com.ixnovia.apputils.jdbc.PooledConnection conn = jdbcMan.get( this );
		try {
			// Both bounds are inclusive, so a measure exactly on a section boundary matches the
			// section that starts or ends there.
			stmt = conn.prepareStatement( "SELECT " + fields + " FROM " + dbName + ".traffic_section_lrm WHERE SRI = ? AND MP_START <= ? AND MP_END >= ?" );
			stmt.setString( 1, lrsID );
			stmt.setDouble( 2, milePoint );
			stmt.setDouble( 3, milePoint );
			rs = stmt.executeQuery();
			// Only the first row is used; where two sections share a boundary, whichever one the
			// database returns first wins.
			if( rs.next() )
				return convertResultFields( rs );
			else
				return new com.wellalin.traffic.CustomLinearReferencingService.LRSResult();
		}
		finally {
			com.ixnovia.apputils.jdbc.DataSourceManager.release( conn, stmt, rs );
		}
	}
	
	/**
	 * defaultFieldMapping reads these by position, so reordering breaks it. Positions: SRI 1,
	 * COUNTY 2, COUNTYNAME 3, ROUTE_ID 5, FUNCCLASSNMBR 6, ROUTECLASSNMBR 10, TOTAL_LANES 11,
	 * CITYNAME 14, MP_START 16, MP_END 17, ROAD_NAME 18.
	 */
	private String fields = "SRI, COUNTY, COUNTYNAME, INV_DIRECTION, ROUTE_ID, "
			+ "FUNCCLASSNMBR, FEDAIDNMBR, URBANNMBR, MAINTAINEDBYNMBR, ROUTECLASSNMBR, "
			+ "TOTAL_LANES, TRAFFICFLOWNMBR, CITYNMBR, CITYNAME, HPMS_SAMPLEID, MP_START, MP_END, ROAD_NAME";

	/** Construct SQL statement to find an object within a specified number of
	 * kilometres of a specified location.
	 * @param tableName SQL table name.
	 * @param geom_fieldname Name of the geometry column.
	 * @param latlongHeight Location to search around.
	 * @param toleranceKm Maximum distance away from the location to search in KM.
	 * @return A SQL string. */
	private String createSQLInsideCircle( String tableName, final String geom_fieldname,
				double[] latlongHeight, double toleranceKm ) throws Exception {
		// Index 0 is latitude and index 1 longitude; height is not used.
		String insideCircle = spatial.getInsideCircle_SQLWhereOperand(
			new String[] { geom_fieldname },
			latlongHeight[0], latlongHeight[1], toleranceKm );

		return "SELECT "+fields+" FROM " + tableName + " WHERE " + insideCircle;
	}

	@Override
	public com.wellalin.traffic.CustomLinearReferencingService.LRSResult getNearest( double[]latlongHeight, double toleranceMeters )
			throws Exception {
		java.sql.PreparedStatement stmt = null;
		java.sql.ResultSet rs = null;
		com.ixnovia.apputils.jdbc.PooledConnection conn = jdbcMan.get( this );
		try {
			String sql = createSQLInsideCircle( dbName + ".traffic_section_lrm",
				"GEOMETRY",
				latlongHeight, toleranceMeters/1000 );
			stmt = conn.prepareStatement( sql );
			rs = stmt.executeQuery();
			if( rs.next() )
				return convertResultFields( rs );
			else
				return new com.wellalin.traffic.CustomLinearReferencingService.LRSResult();
		}
		finally {
			com.ixnovia.apputils.jdbc.DataSourceManager.release( conn, stmt, rs );
		}
	}
	
	private com.wellalin.traffic.CustomLinearReferencingService.LRSResult convertResultFields( java.sql.ResultSet rs )
			throws Exception {
		com.wellalin.traffic.CustomLinearReferencingService.LRSResult result =
			new com.wellalin.traffic.CustomLinearReferencingService.LRSResult();
		if( tableRowToLRS != null )
			featureToObject( rs, result );
		else
			defaultFieldMapping( rs, result );
		return result;
	}
	
	private void featureToObject( java.sql.ResultSet rs, com.wellalin.traffic.CustomLinearReferencingService.LRSResult result )
			throws java.sql.SQLException {
		for( String dbField : tableRowToLRS.getDBFields() ) {
			com.wellalin.traffic.common.StationFieldEnum stationField = tableRowToLRS.getStationField( dbField );

			// Columns are read by name here, unlike the positional default mapping.
			String value = rs.getString( dbField );
			// An unknown or missing transform name makes valueOf throw; the exception is swallowed
			// and the raw value is kept.
			try {
				value = com.wellalin.traffic.thirdparty.esri.ArcGISLinearReferencingService.Transformation
					.valueOf( tableRowToLRS.getTransform( dbField ) )
					.transform( value );
			}
			catch( Exception ignore ) {
			}

			stationField.setValue( result, value );
		}
	}
	/**
	 * Maps ROUTECLASSNMBR to a route-number prefix. Constants built without arguments get -1, as
	 * NOT_SET does. Classes 3 and 6 both give "MS".
	 */
	private enum RouteCode {
		INTERSTATE( 1, "IH" ),
		US_NUMBERED( 2, "US" ),
		MS_NUMBERED( 3, "MS" ),
		LOCAL(),
		FEDERAL_GOVERNMENT( 5, "FR" ),
		NUMBERED_SPURS( 6, "MS" ),
		UNNUMBERED_ROUTES(),
		Unnumbered_Spur_Loops_Connections(),
		RAMP(),
		NOT_SET( -1, "" )
		;
		
		private final int routeClassNum;
		private final String code;

		private RouteCode( int routeClassNum, String code ) {
			this.routeClassNum = routeClassNum;
			this.code = code;
		}

		private RouteCode() {
			this.code = "";
			this.routeClassNum = -1;
		}

		protected String getCode() {
			return code;
		}

		/**
		 * Returns the first constant in declaration order whose number matches, e.g. 2 gives
		 * US_NUMBERED. Class 4 has no match, so it gives NOT_SET with an empty prefix.
		 */
		protected static RouteCode getByCode( int num ) {
			for( RouteCode c : values() ) {
				if( c.routeClassNum == num ) return c;
			}
			return RouteCode.NOT_SET;
		}
	}

	private void defaultFieldMapping( java.sql.ResultSet rs, com.wellalin.traffic.CustomLinearReferencingService.LRSResult result )
			throws java.sql.SQLException {
		result.REC_ID = 0L;
		result.setDefaultPrimaryRegion( rs.getString( 2 ), rs.getString( 3 ) );

		result.setCity( rs.getString( 14 ) );

		// Station ...
		result.setLRS_Station( rs.getString( 1 ), 0.0 );
		result.setRoadClass( rs.getInt( 10 ) );
		result.setFunctionalSystem( rs.getInt( 6 ) );
		String routePrefix = RouteCode.getByCode( rs.getInt( 10 ) ).getCode();
		// Example: class 1 and route "55" give "IH55".
		result.getRoutes().setPrimaryRouteNumber( routePrefix+rs.getString(5) );

		// LRS_TrafficSegment ...
		result.setLRS_TrafficSegment( rs.getDouble( 16 ) * 1.609344,
			rs.getDouble( 17 ) * 1.609344 );
		result.addLanes( rs.getInt( 11 ), 1 );

		result.setRoad( rs.getString( 18 ) );
	}
	
	@Override
	public double getMeasure( String lrsID, double []latlong ) throws Exception {
		// Returns 0 for every input.
		return 0;
	}

	@Override
	public double[] getLatLongHeight( String lrsID, double measureKm ) throws Exception {
		// Returns three zeros for every input.
		return new double[3];
	}

}
