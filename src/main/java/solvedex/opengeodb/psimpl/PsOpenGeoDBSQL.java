/*
 * Builds and holds the SQL text for PostGIS-backed tables of stations, segments, points, routes,
 * route sequences, route groups, regions, property addresses, record attributes and statistics.
 * The constructor composes shared column lists and fills a sparse array indexed by statement id.
 * getSql and getNetworkSql fetch a statement by id and substitute {0} (table name or name prefix)
 * and {1} (owner organisation id), leaving {2}, {3} and bind parameters to the caller. The nested
 * CreateTableEnum derives table names from a GCFDomain and emits CREATE statements using column
 * definitions held by its owning instance. Further methods return complete statements with
 * literals inlined, or qualify column lists with an alias for joins.
 */
package solvedex.opengeodb.psimpl;

import solvedex.gcfuri.protocol.GCFDomain;

public class PsOpenGeoDBSQL {
	
	/**
	 * The 24 segment columns followed by ST_AsText(lrs_geom), so the geometry comes back as WKT in
	 * the last result column; this is the only public column list.
	 */
	public final String SEGMENT_FIELDS_WITH_GEOM_25;
	
	/**
	 * Kept without geometry so ADD_TABLE_PREFIX can qualify it safely; a function call such as
	 * ST_AsText(lrs_geom) would be mangled by that plain ", " replacement.
	 */
	final String SEGMENT_FIELDS_24;
	final String ROUTESEQUENCE_FIELDS_5;
	final String COMMON_FIELDS_6;
	final String COMMON_FIELDS_DEF_6;
	final String POINT_FIELDS_7;
	final String POINT_FIELDS_WITH_GEOM_9;
	final String PROPERTYADDRESS_FIELDS_13;
	final String PROPERTYADDRESS_FIELDS_WITH_GEOM_15;
	final String REGION_FIELDS_16;
	final String REGION_FIELDS_16_WITH_GEOM;
	
	/**
	 * Initialised with this before the constructor body runs, so the column-definition fields are
	 * still null at that moment; CreateTableEnum reads them only inside its methods, which are
	 * called after construction completes.
	 */
	final CreateTableEnum SQLCreateTable = new CreateTableEnum(this);

	/**
	 * Sparse: only the ids assigned in the constructor hold text, grouped in blocks per entity
	 * (0-12 stations, 20-35 segments, 40-48 points, and so on).
	 */
	private final String[] sql;
	
	public PsOpenGeoDBSQL() {
		// Valid ids are 0 to 249; any other id makes getSql throw ArrayIndexOutOfBoundsException.
		sql = new String[250];
		
		this.COMMON_FIELDS_6 = "id, chainid, ownerorgid, userid, created, level";
		// Column definitions in the same order as COMMON_FIELDS_6, shared by every CREATE TABLE
		// that begins with the common columns (stations, segments, points, routes, property
		// addresses, route groups, regions).
		this.COMMON_FIELDS_DEF_6 = "id BIGINT NOT NULL PRIMARY KEY, chainid VARCHAR(63), ownerorgid BIGINT NOT NULL, userid BIGINT NOT NULL, created TIMESTAMP NOT NULL, level SMALLINT NOT NULL";
		final String STATION_FIELDS_28 = this.COMMON_FIELDS_6 + ", site_ownerid, dsc, devtype, meastype, dirntype, regionname, urbanareaname, pathid, pathname, pathclass, description, groupname, speedlimit_kph, speedlimit_mph, approaches, destinations, surfacetype, surfacewidth, count_date, count_adt, count_pctcv, count_speed85pct";
		// Appends ST_X then ST_Y of the point, so readers get x (longitude) and y (latitude) as
		// the last two columns.
		final String STATION_FIELDS_WITH_GEOM_30 = STATION_FIELDS_28 + ", ST_X(lrs_geom), ST_Y(lrs_geom)";

		// Stations
		this.sql[  0] = "INSERT INTO {0} (" + STATION_FIELDS_28 + ", lrs_geom) VALUES (?, ?, {1}, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ST_GeomFromText(CONCAT('POINT(', ? , ' ', ? ,')'), 4326))";
		// In every statement, ownerorgid is inlined through {1} while other values are bind
		// parameters; for an insert the third VALUES slot therefore holds {1} instead of ?.
		this.sql[  1] = "SELECT " + STATION_FIELDS_WITH_GEOM_30 + " FROM {0} WHERE ownerorgid = {1} AND userid = ? AND dirntype = ?";
		this.sql[  2] = "SELECT " + STATION_FIELDS_WITH_GEOM_30 + " FROM {0} WHERE ownerorgid = {1} AND userid = ? AND id = ?";
		this.sql[  3] = "SELECT " + STATION_FIELDS_WITH_GEOM_30 + " FROM {0} WHERE ownerorgid = {1} AND dirntype = ?";
		this.sql[  4] = "SELECT " + STATION_FIELDS_WITH_GEOM_30 + " FROM {0} WHERE ownerorgid = {1} AND id = ?";
		this.sql[  5] = "SELECT " + STATION_FIELDS_WITH_GEOM_30 + " FROM {0} WHERE id = ?";
		// Station and point rows store a point; the last two ? are x and y, concatenated into
		// POINT(x y) text before ST_GeomFromText parses it with SRID 4326.
		this.sql[  6] = "DELETE FROM {0} WHERE ownerorgid = {1} AND id = ?";
		this.sql[  7] = "SELECT " + STATION_FIELDS_WITH_GEOM_30 + " FROM {0} WHERE ownerorgid = {1} ORDER BY id";
		this.sql[  8] = "DELETE FROM {0} WHERE ownerorgid = {1} AND chainid = ?";
		// Separate from id 8 because chainid = ? never matches a NULL chainid in SQL, so unchained
		// rows need IS NULL to be deleted.
		this.sql[  9] = "DELETE FROM {0} WHERE ownerorgid = {1} AND chainid IS NULL";
		// Rows with a NULL chainid are grouped together by GROUP BY, giving one summary row for
		// all unchained records.
		this.sql[ 10] = "SELECT chainid, COUNT(*), MIN(created), MAX(created) FROM {0} WHERE ownerorgid = {1} GROUP BY chainid";
		// Takes the whole geometry as WKT text in the first parameter, unlike the insert, which
		// builds a point from x and y.
		this.sql[ 11] = "UPDATE {0} SET lrs_geom = ST_GeomFromText(?, 4326) WHERE id = ?";
		this.sql[ 12] = "UPDATE {0} SET sourceid = ? WHERE ownerorgid = {1} AND id = ?";

		// Segments
		this.SEGMENT_FIELDS_24 = COMMON_FIELDS_6 + ", regionname, originintid, originintleg, destinationintid, destinationintleg, widthm, lengthm, surfacetype, lanes, pathname, description, sourceid, speedlimit_kph, speedlimit_mph, count_date, count_adt, count_pctcv, count_speed85pct";
		this.SEGMENT_FIELDS_WITH_GEOM_25 = this.SEGMENT_FIELDS_24 + ", ST_AsText(lrs_geom)";
		// Segment geometry arrives as a single WKT parameter at the end, so any geometry type
		// accepted by ST_GeomFromText can be stored.
		this.sql[ 20] = "INSERT INTO {0} (" + this.SEGMENT_FIELDS_24 + ", lrs_geom) VALUES (?, ?, {1}, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ST_GeomFromText(?, 4326))";
		this.sql[ 21] = "SELECT " + this.SEGMENT_FIELDS_WITH_GEOM_25 + " FROM {0} WHERE ownerorgid = {1} AND userid = ?";
		this.sql[ 22] = "SELECT " + this.SEGMENT_FIELDS_WITH_GEOM_25 + " FROM {0} WHERE ownerorgid = {1} AND originintid = ? AND originintleg = ? AND destinationintid = ? AND destinationintleg = ?";
		this.sql[ 23] = "SELECT " + this.SEGMENT_FIELDS_WITH_GEOM_25 + " FROM {0} WHERE ownerorgid = {1} ORDER BY id";
		this.sql[ 24] = "SELECT " + this.SEGMENT_FIELDS_WITH_GEOM_25 + " FROM {0} WHERE id = ?";
		this.sql[ 25] = "SELECT " + this.SEGMENT_FIELDS_WITH_GEOM_25 + " FROM {0} WHERE ownerorgid = {1} AND regionname = ? ORDER BY id";
		this.sql[ 26] = "SELECT " + this.SEGMENT_FIELDS_WITH_GEOM_25 + " FROM {0} WHERE ownerorgid = {1} AND sourceid = ?";
		this.sql[ 27] = "SELECT " + this.SEGMENT_FIELDS_WITH_GEOM_25 + " FROM {0} WHERE (originintid = ? OR destinationintid = ?)";
		this.sql[ 28] = "UPDATE {0} SET count_date = ?, count_adt = ?, count_pctcv = ?, count_speed85pct = ? WHERE ownerorgid = {1} AND sourceid = ?";
		// {2} is not replaced by getSql; the caller must substitute the comma-separated id list
		// before executing.
		this.sql[ 29] = "SELECT " + this.SEGMENT_FIELDS_WITH_GEOM_25 + " FROM {0} WHERE ownerorgid = {1} AND id IN ({2})";
		// ST_DWithin on geometry measures the third parameter in the units of SRID 4326 (degrees),
		// not metres; ST_MakePoint takes x then y.
		this.sql[ 30] = "SELECT " + this.SEGMENT_FIELDS_WITH_GEOM_25 + " FROM {0} WHERE ownerorgid = {1} AND ST_DWithin(lrs_geom, ST_SetSRID(ST_MakePoint(?, ?), 4326), ?)";
		this.sql[ 31] = "SELECT " + this.SEGMENT_FIELDS_WITH_GEOM_25 + " FROM {0} WHERE description LIKE ?";
		this.sql[ 32] = "SELECT " + this.SEGMENT_FIELDS_WITH_GEOM_25 + " FROM {0} WHERE pathname LIKE ?";
		// Same radius search as id 30 but restricted to segments owned by other organisations.
		this.sql[ 33] = "SELECT " + this.SEGMENT_FIELDS_WITH_GEOM_25 + " FROM {0} WHERE ownerorgid <> {1} AND ST_DWithin(lrs_geom, ST_SetSRID(ST_MakePoint(?, ?), 4326), ?)";

		// Generalise
		this.sql[ 34] = "UPDATE {0} SET regionname = ?, widthm = ?, lengthm = ?, surfacetype = ?, lanes = ?, pathname = ?, description = ?, sourceid = ?, speedlimit_kph = ?, speedlimit_mph = ?, originintleg = ?, destinationintleg = ? WHERE id = ?";
		// {2} must be replaced by the caller with a column name, since a column cannot be a bind
		// parameter.
		this.sql[ 35] = "UPDATE {0} SET {2} = ? WHERE id = ?";

		// Points
		this.POINT_FIELDS_7 = COMMON_FIELDS_6 + ", regionname";
		this.POINT_FIELDS_WITH_GEOM_9 = POINT_FIELDS_7 + ", ST_X(lrs_geom), ST_Y(lrs_geom)";
		this.sql[ 40] = "INSERT INTO {0} (" + POINT_FIELDS_7 + ", lrs_geom) VALUES (?, ?, {1}, ?, ?, ?, ?, ST_GeomFromText(CONCAT('POINT(', ? , ' ', ? ,')'), 4326))";
		this.sql[ 41] = "SELECT MIN(ST_X(lrs_geom)), MIN(ST_Y(lrs_geom)), MAX(ST_X(lrs_geom)), MAX(ST_Y(lrs_geom)) FROM {0} WHERE ownerorgid = {1}";
		this.sql[ 44] = "SELECT " + POINT_FIELDS_WITH_GEOM_9 + " FROM {0} WHERE id = ?";
		// Uses {3} for the id list, which getSql also leaves untouched.
		this.sql[ 45] = "SELECT " + POINT_FIELDS_WITH_GEOM_9 + " FROM {0} WHERE id IN ({3})";
		// {0} serves as a name prefix here: the _points and _routesequence suffixes are appended
		// to it, so the caller must pass the prefix rather than a full table name. Only sequence
		// entries with elementtype 0 are matched.
		this.sql[ 46] = "SELECT " + POINT_FIELDS_WITH_GEOM_9 + " FROM {0}_points WHERE id IN (SELECT elementid FROM {0}_routesequence WHERE ownerorgid = {1} AND elementtype=0 AND routeid = ?)";
		this.sql[ 47] = "SELECT " + POINT_FIELDS_WITH_GEOM_9 + " FROM {0} WHERE ownerorgid = {1} ORDER BY id";
		// Returns every point in the table, whatever its owner, within the given distance.
		this.sql[ 48] = "SELECT " + POINT_FIELDS_WITH_GEOM_9 + " FROM {0} WHERE ST_DWithin(lrs_geom, ST_SetSRID(ST_MakePoint(?, ?), 4326), ?)";

		// Routes
		final String ROUTE_FIELDS_10 = COMMON_FIELDS_6 + ", sourceid, routecard, routedirid, routelen";
		final String ROUTE_FIELDS_WITH_GEOM_11 = ROUTE_FIELDS_10 + ", ST_AsText(lrs_geom)";
		this.sql[ 60] = "INSERT INTO {0} (" + ROUTE_FIELDS_10 + ", lrs_geom) VALUES (?, ?, {1}, ?, ?, ?, ?, ?, ?, ?, ST_GeomFromText(?, 4326))";
		this.sql[ 61] = "UPDATE {0} SET routelen = ? WHERE ownerorgid = {1} AND id = ?";
		this.sql[ 64] = "SELECT " + ROUTE_FIELDS_10 + " FROM {0} WHERE ownerorgid = {1} AND id = ?";
		this.sql[ 65] = "SELECT " + ROUTE_FIELDS_10 + " FROM {0} WHERE ownerorgid = {1} AND sourceid LIKE ? ORDER BY sourceid";
		this.sql[ 66] = "SELECT " + ROUTE_FIELDS_10 + " FROM {0} WHERE ownerorgid = {1} AND sourceid = ? AND routecard = ?";
		this.sql[ 67] = "SELECT " + ROUTE_FIELDS_WITH_GEOM_11 + " FROM {0} WHERE ownerorgid = {1} ORDER BY id";
		// Each row pairs a route with the seqid at which the given element appears in it; a route
		// containing the element once yields one row, and {2} is the prefix for the sequence
		// table.
		this.sql[ 68] = "SELECT r.id, r.chainid, r.ownerorgid, r.userid, r.created, r.level, r.sourceid, r.routecard, r.routedirid, r.routelen, rs.seqid FROM {0} r INNER JOIN {2}_routesequence rs ON r.id = rs.routeid WHERE r.ownerorgid = {1} AND rs.elementid = ?";
		this.sql[ 69] = "UPDATE {0} SET sourceid = ?, routecard = ?, routedirid = ?, routelen = ? WHERE ownerorgid = {1} AND id = ?";
		
		// Route Sequences
		this.ROUTESEQUENCE_FIELDS_5 = "routeid, elementid, elementtype, ownerorgid, seqid";
		// The routesequence primary key is (ownerorgid, routeid, elementid), so inserting the same
		// element twice into a route for one owner fails at the database.
		this.sql[ 70] = "INSERT INTO {0} (" + ROUTESEQUENCE_FIELDS_5 + ") VALUES (?, ?, ?, {1}, ?)";
		this.sql[ 71] = "UPDATE {0} SET seqid = ? WHERE routeid = ? AND elementid = ?";
		this.sql[ 74] = "SELECT " + ROUTESEQUENCE_FIELDS_5 + " FROM {0} WHERE ownerorgid = {1} AND routeid = ? ORDER BY seqid";
		this.sql[ 76] = "SELECT " + ROUTESEQUENCE_FIELDS_5 + " FROM {0} WHERE ownerorgid = {1} AND routeid = ? AND elementid = ?";
		this.sql[ 77] = "DELETE FROM {0} WHERE ownerorgid = {1} AND routeid = ? AND elementid = ?";
		this.sql[ 78] = "DELETE FROM {0} WHERE ownerorgid = {1} AND routeid = ?";
		this.sql[ 79] = "UPDATE {0} SET seqid = ? WHERE routeid = ? AND elementid = ?";
		
		// Route Groups
		final String ROUTEGROUP_FIELDS_11 = this.COMMON_FIELDS_6 + ", sourceid, groupclassid, lengthm, regioncode, lrs_geom";
		// ROUTESINGROUP_FIELDS_6 lists ownerorgid fourth, which is why the insert at id 85 has {1}
		// in the fourth VALUES slot.
		final String ROUTESINGROUP_FIELDS_6 = "routeid, routegroupid, seqid, ownerorgid, userid, created";
		this.sql[ 80] = "INSERT INTO {0} (" + ROUTEGROUP_FIELDS_11 + ") VALUES (?, ?, {1}, ?, ?, ?, ?, ?, ?, ?, ST_GeomFromText(?, 4326))";
		this.sql[ 81] = "SELECT " + ROUTEGROUP_FIELDS_11 + " FROM {0} WHERE ownerorgid = {1} ORDER BY sourceid";
		// {2} is the prefix of the routesingroup table and is not replaced by getSql.
		this.sql[ 82] = "DELETE FROM {2}_routesingroup WHERE routegroupid = ? AND routeid = ?";
		this.sql[ 83] = "SELECT " + ROUTEGROUP_FIELDS_11 + " FROM {0} WHERE ownerorgid = {1} AND id IN (SELECT DISTINCT(routegroupid) FROM {2}_routesingroup WHERE routeid = ?)";
		this.sql[ 84] = "SELECT " + ROUTEGROUP_FIELDS_11 + " FROM {0} WHERE ownerorgid = {1} AND id = ?";
		this.sql[ 85] = "INSERT INTO {0} (" + ROUTESINGROUP_FIELDS_6 + ") VALUES (?, ?, ?, {1}, ?, ?)";
		this.sql[ 86] = "SELECT " + ROUTEGROUP_FIELDS_11 + " FROM {0} WHERE ownerorgid = {1} AND sourceid = ?";
		this.sql[ 87] = "DELETE FROM {0} WHERE ownerorgid = {1} AND routeid = ?";
		// Selects routes with their WKT geometry by way of the group membership table, whose
		// prefix is given in {2}.
		this.sql[ 88] = "SELECT " + ROUTE_FIELDS_WITH_GEOM_11 + " FROM {0} WHERE ownerorgid = {1} AND id IN (SELECT DISTINCT(routeid) FROM {2}_routesingroup WHERE routegroupid = ?) ORDER BY id";
		this.sql[ 89] = null;

		// Statistical Analysis
		this.sql[110] = "SELECT originintid, COUNT(*) FROM {0} WHERE ownerorgid = {1} AND originintid = destinationintid GROUP BY originintid";
		this.sql[111] = "SELECT " + STATION_FIELDS_WITH_GEOM_30 + " FROM {0} WHERE dirntype = 3 AND regionname = ?";
		this.sql[112] = "SELECT " + STATION_FIELDS_WITH_GEOM_30 + " FROM {0} WHERE dirntype = 3";
		// ST_DistanceSphere returns metres, so the last parameter is a distance in metres from the
		// point built from x and y.
		this.sql[113] = "SELECT " + STATION_FIELDS_WITH_GEOM_30 + " FROM {0} WHERE dirntype = ? AND ST_DistanceSphere(lrs_geom, ST_MakePoint(?, ?)) <= ?";
		this.sql[120] = "SELECT " + STATION_FIELDS_WITH_GEOM_30 + " FROM {0} WHERE regionname = ?";

		// Regions
		this.REGION_FIELDS_16 = COMMON_FIELDS_6 + ", sourceid, sourcecodeid, regiontypeid, regioncode, lat, lng, radiusm, area_sqm, pop_total, pop_date";
		this.REGION_FIELDS_16_WITH_GEOM = REGION_FIELDS_16 + ", ST_AsText(lrs_geom)";
		this.sql[130] = "SELECT " + REGION_FIELDS_16 + " FROM {0} WHERE regiontypeid = ? AND regioncode = {1} ORDER BY sourceid";
		this.sql[131] = "SELECT " + REGION_FIELDS_16 + " FROM {0} WHERE regiontypeid = ? AND regioncode = {1} AND sourceid = ?";
		this.sql[132] = "SELECT " + REGION_FIELDS_16 + " FROM {0} WHERE id = ?";
		this.sql[133] = "SELECT " + REGION_FIELDS_16 + " FROM {0} WHERE regiontypeid = ? AND regioncode = {1} AND (sourceid LIKE ? OR sourcecodeid LIKE ?)";
		// The casts to geography make ST_DWithin measure the final parameter in metres, unlike the
		// geometry-based searches at ids 30 and 33.
		this.sql[134] = "SELECT " + REGION_FIELDS_16 + " FROM {0} WHERE regioncode = {1} AND regiontypeid = ? AND ST_DWithin(ST_MakePoint(?, ?)::geography, lrs_geom::geography, ?)";
		this.sql[135] = "SELECT " + REGION_FIELDS_16_WITH_GEOM + " FROM {0} WHERE regiontypeid = ? AND regioncode = {1} ORDER BY sourceid";
		this.sql[136] = "SELECT " + REGION_FIELDS_16_WITH_GEOM + " FROM {0} WHERE regiontypeid = ? AND regioncode = {1} AND sourceid = ?";
		this.sql[137] = "SELECT " + REGION_FIELDS_16_WITH_GEOM + " FROM {0} WHERE id = ?";
		this.sql[138] = "SELECT " + REGION_FIELDS_16_WITH_GEOM + " FROM {0} WHERE regiontypeid = ? AND regioncode = {1} AND (sourceid LIKE ? OR sourcecodeid LIKE ?)";
		this.sql[139] = "SELECT " + REGION_FIELDS_16 + " FROM {0} WHERE ownerorgid = ?";
		this.sql[140] = "SELECT " + SEGMENT_FIELDS_WITH_GEOM_25 + " FROM {0} WHERE originintid = ?";
		this.sql[141] = "SELECT " + SEGMENT_FIELDS_WITH_GEOM_25 + " FROM {0} WHERE destinationintid = ?";
		this.sql[142] = "SELECT " + SEGMENT_FIELDS_WITH_GEOM_25 + " FROM {0} WHERE regionname = ? ORDER BY id";
		// When no region has the given id, the scalar subquery yields NULL, ST_Intersects is not
		// true for any row, and the result is empty.
		this.sql[153] = "SELECT " + REGION_FIELDS_16 + " FROM {0} r1 WHERE ST_Intersects(r1.lrs_geom, (SELECT r2.lrs_geom FROM {0} r2 WHERE r2.id = ?)) AND r1.regiontypeid = ?";
		this.sql[154] = "SELECT " + REGION_FIELDS_16_WITH_GEOM + " FROM {0} r1 WHERE ST_Intersects(r1.lrs_geom, (SELECT r2.lrs_geom FROM {0} r2 WHERE r2.id = ?)) AND r1.regiontypeid = ?";
		// The WKT polygon is spliced into a quoted literal through {2} by the caller; each region
		// is tested by its stored lng/lat point, not by its own geometry.
		this.sql[155] = "SELECT " + REGION_FIELDS_16_WITH_GEOM + " FROM {0} WHERE regiontypeid = ? AND ST_Contains(ST_GeomFromText('{2}', 4326), ST_SetSRID(ST_MakePoint(lng, lat), 4326))";

		// {0} is a prefix for three tables; a route is returned when any of its sequence elements
		// matches a segment in the given region.
		this.sql[160] = "SELECT r.id, r.chainid, r.ownerorgid, r.userid, r.created, r.level, r.sourceid, r.routecard, r.routedirid, r.routelen FROM {0}_routes r WHERE r.id IN (SELECT DISTINCT(rq.routeid) FROM {0}_routesequence rq INNER JOIN {0}_segments rs ON rq.elementid = rs.id AND rs.regionname = ?) ORDER BY r.sourceid, r.routecard";

		// Address Search
		this.PROPERTYADDRESS_FIELDS_13 = COMMON_FIELDS_6 + ", sourceid, building, streetnumber, streetname, placename, postcode, regionname";
		this.PROPERTYADDRESS_FIELDS_WITH_GEOM_15 = PROPERTYADDRESS_FIELDS_13 + ", ST_X(lrs_geom), ST_Y(lrs_geom)";
		this.sql[180] = "SELECT " + PROPERTYADDRESS_FIELDS_WITH_GEOM_15 + " FROM {0} WHERE id = ?";
		this.sql[181] = "SELECT DISTINCT postcode, placename FROM {0}";
		// Both x and y of the address point are the last two parameters, combined into POINT(x y)
		// text in the same way as the station and point inserts.
		this.sql[182] = "INSERT INTO {0} (" + PROPERTYADDRESS_FIELDS_13 + ", lrs_geom) VALUES (?, ?, {1}, ?, ?, ?,  ?, ?, ?, ?, ?, ?, ?, ST_GeomFromText(CONCAT('POINT(', ? , ' ', ? ,')'), 4326))";
		this.sql[183] = "SELECT " + PROPERTYADDRESS_FIELDS_WITH_GEOM_15 + " FROM {0} WHERE postcode = ? AND streetname = ? ORDER BY streetnumber, building";
		this.sql[184] = "SELECT DISTINCT streetname FROM {0} WHERE postcode = ? ORDER BY streetname";
		this.sql[185] = "SELECT DISTINCT postcode, placename, streetname FROM {0} WHERE streetname LIKE ? ORDER BY placename, postcode";
		this.sql[186] = "SELECT " + PROPERTYADDRESS_FIELDS_WITH_GEOM_15 + " FROM {0} WHERE postcode = ? AND streetname = ? AND streetnumber = ? ORDER BY building";
		this.sql[187] = "SELECT " + PROPERTYADDRESS_FIELDS_WITH_GEOM_15 + " FROM {0} WHERE ST_DistanceSphere(lrs_geom, ST_MakePoint(?, ?)) <= ? ORDER BY building";
		// {2} receives a WKT polygon from the caller; addresses whose point lies within it are
		// returned.
		this.sql[188] = "SELECT " + PROPERTYADDRESS_FIELDS_WITH_GEOM_15 + " FROM {0} WHERE ST_Contains(ST_GeomFromText('{2}', 4326), lrs_geom)";
		this.sql[189] = "SELECT " + PROPERTYADDRESS_FIELDS_WITH_GEOM_15 + " FROM {0} WHERE ownerorgid = {1} AND sourceid = ?";

		// Record Attributes
		this.sql[200] = "SELECT filedata FROM {0} WHERE rectype = ? AND recid = ? AND filetype = ?";
		this.sql[201] = "DELETE FROM {0} WHERE rectype = ? AND recid = ? AND filetype = ?";
		this.sql[202] = "INSERT INTO {0} (id, rectype, recid, filetype, filedata) VALUES (?, ?, ?, ?, ?)";
		// Returns every stored filetype and its data for one record, where id 200 fetches a single
		// filetype.
		this.sql[203] = "SELECT filetype, filedata FROM {0} WHERE rectype = ? AND recid = ?";
	}
	
	/**
	 * Turns a GCFDomain into table names and DDL. Domain-scoped tables are named from the full
	 * domain string, while route groups, routes-in-group and regions use only the domain's top
	 * level, so they are shared across domains with the same top level.
	 */
	static class CreateTableEnum {
		
		private final PsOpenGeoDBSQL factory;
		
		private CreateTableEnum(PsOpenGeoDBSQL owner) {
			this.factory = owner;
		}
		
		/**
		 * Dots are replaced because they would otherwise be read as schema qualifiers; for example
		 * a domain printing as a.b with TABLE stations gives a_b_stations.
		 */
		private String toString(GCFDomain domain, final String TABLE) {
			return domain.toString().replace('.', '_') + "_" + TABLE;			
		}
		
		public String STATIONS(GCFDomain domain) {
			return "CREATE TABLE " + toString(domain, "stations") + " (" + factory.COMMON_FIELDS_DEF_6 + ", site_ownerid VARCHAR(127), dsc VARCHAR(8), devtype INT, meastype INT, dirntype INT NOT NULL, regionname VARCHAR(127), urbanareaname VARCHAR(127), pathid VARCHAR(127), pathname VARCHAR(127), pathclass INT, description VARCHAR(255), groupname VARCHAR(127), speedlimit_kph DOUBLE PRECISION, speedlimit_mph DOUBLE PRECISION, approaches VARCHAR(127), destinations VARCHAR(127), surfacetype VARCHAR(32), surfacewidth INT, count_date DATE, count_adt INT, count_pctcv DOUBLE PRECISION, count_speed85pct DOUBLE PRECISION, lrs_geom GEOMETRY NOT NULL)";
		}
		
		public String SEGMENTS_TABLE(GCFDomain domain) {
			return toString(domain, "segments");
		}
		
		public String SEGMENTS(GCFDomain domain) {
			return "CREATE TABLE " + this.SEGMENTS_TABLE(domain) + " (" + factory.COMMON_FIELDS_DEF_6 + ", regionname VARCHAR(127), originintid BIGINT, originintleg INT, destinationintid BIGINT, destinationintleg INT, widthm INT, lengthm INT, surfacetype VARCHAR(32), lanes INT, pathname VARCHAR(127), description VARCHAR(255), sourceid VARCHAR(64), speedlimit_kph DOUBLE PRECISION, speedlimit_mph DOUBLE PRECISION, count_date DATE, count_adt INT, count_pctcv DOUBLE PRECISION, count_speed85pct DOUBLE PRECISION, lrs_geom GEOMETRY)";
		}
		
		public String POINTS(GCFDomain domain) {
			return "CREATE TABLE " + toString(domain, "points") + " (" + factory.COMMON_FIELDS_DEF_6 + ", regionname VARCHAR(127), lrs_geom GEOMETRY NOT NULL)";
		}
		
		public String ROUTES(GCFDomain domain) {
			return "CREATE TABLE " + toString(domain, "routes") + " (" + factory.COMMON_FIELDS_DEF_6 + ", sourceid VARCHAR(127) NOT NULL, routecard BOOLEAN, routedirid SMALLINT, routelen INT, lrs_geom GEOMETRY NOT NULL)";
		}
		
		/**
		 * The composite primary key makes (ownerorgid, routeid, elementid) unique, so an element
		 * can appear only once per route for an owner.
		 */
		public String ROUTESEQUENCE(GCFDomain domain) {
			return "CREATE TABLE " + toString(domain, "routesequence") + " (routeid BIGINT NOT NULL, elementid BIGINT NOT NULL, elementtype SMALLINT, ownerorgid BIGINT NOT NULL, seqid INT, PRIMARY KEY (ownerorgid, routeid, elementid))";
		}
		
		/**
		 * Returns the table statement first and then two indexes; they must run in that order
		 * because the indexes refer to the table. Index names are derived from the table name, so
		 * each domain gets its own.
		 */
		public String[] PROPERTYADDRESSES(GCFDomain domain) {
			final String tableName = toString(domain, "propertyaddresses");
			
			final String[] result = new String[3];
			result[0] = "CREATE TABLE " + tableName + " (" + factory.COMMON_FIELDS_DEF_6 + ", sourceid VARCHAR(127) NOT NULL, building VARCHAR(127), streetnumber VARCHAR(8), streetname VARCHAR(127), placename VARCHAR(127), postcode VARCHAR(16), regionname VARCHAR(127), lrs_geom GEOMETRY NOT NULL)";
			result[1] = "CREATE INDEX idx_" + tableName + "_postcode_placename ON " + tableName + " (postcode, placename)";
			result[2] = "CREATE INDEX idx_" + tableName + "_postcode_streetname ON " + tableName + " (postcode, streetname)";
			
			return result;
		}
		
		/**
		 * Unlike toString, keeps the top level as returned by getTopLevel, with no dot
		 * replacement.
		 */
		private String toplevel(GCFDomain domain, final String name) {
			return domain.getTopLevel() + "_" + name;						
		}
		
		public String ROUTEGROUPS_TABLE(GCFDomain domain) {
			return toplevel(domain, "routegroups");
		}
		
		public String ROUTEGROUPS(GCFDomain domain) {
			return "CREATE TABLE " + ROUTEGROUPS_TABLE(domain) + " (" + factory.COMMON_FIELDS_DEF_6 + ", sourceid VARCHAR(127) NOT NULL, groupclassid INT, lengthm BIGINT, regioncode VARCHAR(16) NOT NULL, lrs_geom GEOMETRY NOT NULL)";
		}
		
		public String ROUTESINGROUP_TABLE(GCFDomain domain) {
			return toplevel(domain, "routesingroup");
		}
		
		public String ROUTESINGROUP(GCFDomain domain) {
			return "CREATE TABLE " + ROUTESINGROUP_TABLE(domain) + " (routeid BIGINT NOT NULL, routegroupid BIGINT NOT NULL, seqid INT, ownerorgid BIGINT NOT NULL, userid BIGINT NOT NULL, created TIMESTAMP NOT NULL)";
		}
		
		public String REGIONS_TABLE(GCFDomain domain) {
			return toplevel(domain, "regions");
		}
		
		public String REGIONS(GCFDomain domain) {
			return "CREATE TABLE " + REGIONS_TABLE(domain) + " (" + factory.COMMON_FIELDS_DEF_6 + ", regiontypeid VARCHAR(16) NOT NULL, regioncode VARCHAR(16) NOT NULL, lat DOUBLE PRECISION, lng DOUBLE PRECISION, radiusm BIGINT, sourceid VARCHAR(127) NOT NULL, sourcecodeid VARCHAR(32), area_sqm BIGINT, pop_total BIGINT, pop_date DATE, lrs_geom GEOMETRY NOT NULL)";
		}
		
		/**
		 * Returns a full CREATE TABLE statement with the name built inline, unlike the other
		 * *_TABLE methods, which return only the name.
		 */
		public String RECORDATTRIBUTES_TABLE(GCFDomain domain) {
			return "CREATE TABLE " + domain.toString().replace('.', '_') + "_recordattributes (id BIGINT NOT NULL PRIMARY KEY, rectype VARCHAR(24) NOT NULL, recid BIGINT NOT NULL, filetype VARCHAR(16) NOT NULL, filedata TEXT)";
		}
		
		public String STATISTICS_TABLE(GCFDomain domain) {
			return toString(domain, "statistics");
		}
		
		/**
		 * Pads major and minor to two digits; for example 'V', 3, 7 gives V03_07 and 'V', 0, 0
		 * gives V00_00. Values of 100 or more are not padded and would print three digits.
		 */
		private void toDimensionField(StringBuilder result, final char prefixChar, final int major, final int minor) {
			result.append(prefixChar);
			if (major < 10) {
				result.append('0');
			}
			result.append(major);
			
			result.append('_');
			
			if (minor < 10) {
				result.append('0');
			}
			result.append(minor);				
		}
		
		private void appendDimensionFloatField(StringBuilder result, final char prefixChar, final int major, final int minor) {
			result.append(", ");
			toDimensionField(result, prefixChar, major, minor);
			result.append(" REAL");
		}
				
		/**
		 * Besides the eight fixed columns, adds one REAL column for the year (V00_00), one per
		 * month (Vmm_00) and one per day (Vmm_dd). February is given 29 days so leap years fit,
		 * which makes 1 + 12 + 366 = 379 value columns.
		 */
		public String STATISTICS(GCFDomain domain) {
			StringBuilder result = new StringBuilder("CREATE TABLE ");
			result.append(STATISTICS_TABLE(domain));
			result.append(" (");
			
			result.append("id BIGINT NOT NULL PRIMARY KEY");
			result.append(", ");
			result.append("refid BIGINT NOT NULL");
			result.append(", ");
			result.append("year SMALLINT NOT NULL");
			result.append(", ");
			result.append("stat VARCHAR(8) NOT NULL");
			result.append(", ");
			result.append("stattype SMALLINT NOT NULL");
			result.append(", ");
			result.append("hour SMALLINT");
			result.append(", ");
			result.append("TC SMALLINT");
			result.append(", ");
			result.append("batchid BIGINT NOT NULL");
			
			// Add year summary statistics fields:
			appendDimensionFloatField(result, 'V', 0, 0);
			
			// Add month summary statistics fields:
			int[] daysInMonth = {31, 29, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
			for (int m = 1; m <= 12; m++) {
				appendDimensionFloatField(result, 'V', m, 0);
				
				// Add day-of-month statistics fields:
				for (int day = 1; day <= daysInMonth[m - 1]; day++) {
					appendDimensionFloatField(result, 'V', m, day);
				}				
			}

			result.append(')');
			
			return result.toString();
		}
	}
	
	/**
	 * Inlines regiontypeid and the domain string as the regiontypeid and regioncode literals; the
	 * remaining columns are bind parameters. The geometry literal keeps a {0} for the caller to
	 * replace with WKT. String.valueOf turns a null regiontypeid into the text null.
	 */
	public String REGIONS_INSERT(GCFDomain domain, String regiontypeid) {
		// Single quotes are doubled so the value cannot end the SQL literal
		return "INSERT INTO " + SQLCreateTable.REGIONS_TABLE(domain) + " (" + REGION_FIELDS_16 + ", lrs_geom) VALUES (?, ?, ?, ?, ?, ?, ?, ?, '" + String.valueOf(regiontypeid).replace("'", "''") + "', '" + domain.toString() + "', ?, ?, ?, ?, ?, ?, ST_GeomFromText('{0}', 4326))";
	}
	
	/**
	 * For example a fromName of O'Neil becomes 'O''Neil'. String.valueOf turns a null name into
	 * the text null instead of an SQL NULL.
	 */
	public String SEGMENTS_UPDATE(GCFDomain domain, String fromName, String toName) {
		// Single quotes are doubled so the names cannot end the SQL literals
		return "UPDATE " + SQLCreateTable.SEGMENTS_TABLE(domain) + " SET regionname = '" + String.valueOf(toName).replace("'", "''") + "' WHERE regionname = '" + String.valueOf(fromName).replace("'", "''") + "'";
	}
	
	/**
	 * Only rows whose lat is exactly 0.0 are filled, with lat from the centroid's y and lng from
	 * its x, so rows that already have a latitude keep it and repeated runs change nothing more.
	 */
	public String REGIONS_UPDATE_CENTROID(GCFDomain domain) {
		return "UPDATE " + SQLCreateTable.REGIONS_TABLE(domain) + " SET lat = ST_Y(ST_Centroid(lrs_geom)), lng = ST_X(ST_Centroid(lrs_geom)) WHERE lat = 0.0 AND regioncode = '" + domain.toString() + "'";
	}
	
	/**
	 * Relies on fields being separated by exactly ", "; for example "a, b" with prefix rs becomes
	 * "rs.a, rs.b". A field containing ", " inside a function call would be broken by this
	 * replacement.
	 */
	String ADD_TABLE_PREFIX(String fieldList, String tableprefix) {
		String replaceWith = ", " + tableprefix + ".";
		return tableprefix + "." + fieldList.replace(", ", replaceWith);			
	}
	
	String SEGMENT_FIELDS_WITH_GEOM_25_PREFIX(String tablePrefix) {
		return ADD_TABLE_PREFIX(SEGMENT_FIELDS_24, tablePrefix) + ", ST_AsText(" + tablePrefix + ".lrs_geom)";
	}
	
	String ROUTESEQUENCE_FIELDS_5_PREFIX(String tablePrefix) {
		return ADD_TABLE_PREFIX(ROUTESEQUENCE_FIELDS_5, tablePrefix);
	}
	
	public String POINTS_IN_REGION_GEOM(GCFDomain domain) {
		final String POINTS_TABLE = domain.toString().replace('.', '_') + "_points";
		final String REGIONS_TABLE = domain.getTopLevel() + "_regions";

		// Qualifies each point column with the full points table name, because both joined tables
		// have columns such as id and lrs_geom.
		final String FIELDS_9 = ADD_TABLE_PREFIX(POINT_FIELDS_7, POINTS_TABLE) + ", ST_X(" + POINTS_TABLE + ".lrs_geom), ST_Y(" + POINTS_TABLE + ".lrs_geom)";
		// Both values are bind parameters: the region's regioncode, then its sourceid; every point
		// lying inside that region's geometry is returned.
		return "SELECT " + FIELDS_9 + " FROM " + REGIONS_TABLE + " JOIN " + POINTS_TABLE + " ON ST_Contains(" + REGIONS_TABLE + ".lrs_geom, " + POINTS_TABLE + ".lrs_geom) WHERE " + REGIONS_TABLE + ".regioncode = ? AND " + REGIONS_TABLE + ".sourceid = ?";
	}
	
	/**
	 * Each row carries the sequence columns followed by the segment columns with WKT geometry, in
	 * seqid order. {0} is a table prefix and {1} the owner id; neither is replaced here, so the
	 * caller must substitute them.
	 */
	String ROUTESEQUENCE_JOINED() {
		final String fields = ROUTESEQUENCE_FIELDS_5_PREFIX("rs") + ", " + this.SEGMENT_FIELDS_WITH_GEOM_25_PREFIX("seg");
		return "SELECT " + fields + " FROM {0}_routesequence rs, {0}_segments seg WHERE seg.ownerorgid = {1} AND rs.routeid = ? AND rs.elementid = seg.id ORDER BY rs.seqid";
	}
	
	// -----------------------------------------------------------------
	
	protected String getNetworkSql(int id, String tableName, String stateAndCountryCode, long ownerOrgId) {
		// The code is prepended to form the table name, so id 20 with code ab and table segments
		// runs against ab_segments.
		tableName = stateAndCountryCode + "_" + tableName;
		return getSql(id, tableName, ownerOrgId);
	}
	
	protected String getSql(int id, String tableName, long ownerOrgId) {
		// Only {0} and {1} are replaced; for example ownerOrgId 42 turns "ownerorgid = {1}" into
		// "ownerorgid = 42". An id that holds no statement, such as 13 or 89, makes the null entry
		// throw NullPointerException on replace.
		return this.sql[id].replace("{0}", tableName).replace("{1}", Long.toString(ownerOrgId));			
	}
	
	/**
	 * Returns the text with every placeholder intact, or null for an id that holds no statement.
	 */
	protected String getSql(int id) {
		return this.sql[id];
	}
}
