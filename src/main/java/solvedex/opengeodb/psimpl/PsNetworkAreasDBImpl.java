/*
 * Reads and writes area records in a per-domain table through JDBC. Each query method takes SQL
 * text from the factory's catalog by numeric ID and fills in the table and domain through
 * getRegionSql. It then binds parameters and maps rows with toRegion16, which handles one row, or
 * toList, which handles all rows. Every method borrows a pooled connection from the factory and
 * hands it back in a finally block, together with its statement and result set. Geometry text is
 * parsed only when addGeometry is true. getRegionTypeID and getInsertSQL are protected, so a
 * subclass can reuse these queries for another area type.
 */
package solvedex.opengeodb.psimpl;

import com.ixnovia.apputils.jdbc.PooledConnection;

import solvedex.gcfuri.protocol.GCFDomain;
import solvedex.opengeodb.OpenGeoNetworkID;
import solvedex.opengeodb.PsNetworkAreas;
import solvedex.traffic.formats.CoordinateBoundingBox;
import solvedex.traffic.formats.CoordinateBoundingBoxImpl;
import solvedex.traffic.formats.CoordinateObject;
import solvedex.traffic.formats.CoordinateObjectComputation;
import solvedex.traffic.formats.LatLongCoordinate;
import solvedex.traffic.network.GCNetworkArea;
import solvedex.traffic.network.GCNetworkAreaList;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.ogc.MULTIPOLYGON_IO;
import org.ogc.POLYGON_IO;
import org.ogc.SimpleFeaturesSQL;
import org.ogc.SimpleFeaturesSQL_IO;

public class PsNetworkAreasDBImpl extends PsAbstractDBImpl implements PsNetworkAreas {

    /**
     * Passes "regions" and null to the superclass constructor; TABLE, used in getRegionSql, is not
     * declared in this class.
     */
    protected PsNetworkAreasDBImpl(PsOpenGeoDBFactory factory) {
        super(factory, 
                "regions",
                null);}

    /**
     * Bound as a query parameter to restrict reads to this area type, and used by addNetworkArea
     * as the default type when the region carries none.
     */
    protected String getRegionTypeID() { return "primaryregion";}

    // {0} becomes the domain's table, {1} the quoted domain
    private String getRegionSql(int id, OpenGeoNetworkID networkID) {
        // Builds the table name from the domain's top level, "_" and TABLE; for example, top level
        // "x" with TABLE "regions" gives "x_regions".
        String table = networkID.domain.getTopLevel()+"_"+TABLE;
        String sql = factory.sql.getSql(id).replace("{0}", table);
        // Doubling each single quote keeps the domain text a valid SQL literal, so o'x becomes
        // 'o''x'.
        sql = sql.replace("{1}", "'"+networkID.domain.toString().replace("'", "''")+"'");
        return sql;
    }

    @Override
    public String[] getCreateTables(OpenGeoNetworkID networkID) {return new String[0];}

    @Override
    public GCNetworkArea getItem(OpenGeoNetworkID networkID, long ID) throws Exception {
        return getRegionByID(networkID, ID, true);
    }

    @Override
    public List<GCNetworkArea> getItems(OpenGeoNetworkID networkID, Iterable<Long> IDs) throws Exception {
        ArrayList<GCNetworkArea> result = new ArrayList<>();
        // IDs that match no row are skipped, so the result can be shorter than IDs; a repeated ID
        // yields a repeated entry, and each ID borrows its own connection.
        for(Long ID:IDs) {
            GCNetworkArea a = getItem(networkID, ID);
            if (a!=null) result.add(a);
        }
        return result;
    }

    public GCNetworkArea getRegionByID(OpenGeoNetworkID networkID, long ID, boolean addGeometry) throws Exception {
        // The connection is taken before the try block, so release runs only once connect has
        // succeeded.
        PooledConnection conn = factory.connect();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // The catalog ID picks the query variant according to addGeometry; only the first row
            // is used, and null means no match.
            String sql = getRegionSql(addGeometry ? 137 : 132, networkID);
            ps = conn.prepareStatement(sql);
            ps.setLong(1, ID);
            rs = ps.executeQuery();
            if (rs.next()) {
                GCNetworkArea region = toRegion16(rs, addGeometry);
                return region;
            }
            return null;
        } finally {
            factory.release(conn, ps, rs);
        }
    }

    @Override
    public GCNetworkAreaList getAll(OpenGeoNetworkID networkID, boolean addGeometry) throws Exception {
        PooledConnection conn = factory.connect();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            String sql = getRegionSql(addGeometry ? 135 : 130, networkID);
            ps = conn.prepareStatement(sql);
            // Restricts the list to rows of this store's area type.
            ps.setString(1, getRegionTypeID());
            rs = ps.executeQuery();
            return toList(rs, addGeometry);
        } finally {
            factory.release(conn, ps, rs);
        }
    }

    @Override
    public GCNetworkAreaList getNetworkAreasWithin(OpenGeoNetworkID networkID, long targetAreaID, boolean addGeometry) throws Exception {
        // getItem always loads geometry; an unknown ID returns an empty list without running the
        // area query.
        GCNetworkArea targetArea = getItem(networkID, targetAreaID);
        if (targetArea==null) return new GCNetworkAreaList();
        CoordinateBoundingBox computedArea = targetArea.computeValues().outerBox;
        PooledConnection conn = factory.connect();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            String sql = getRegionSql(addGeometry ? 154 : 153, networkID);
            ps = conn.prepareStatement(sql);
            // Binds the ID read back from the row, through getAsLong, rather than the argument
            // itself.
            ps.setLong(1, targetArea.getAsLong());
            ps.setString(2, getRegionTypeID());
            rs = ps.executeQuery();
            return toList(rs, addGeometry);
        } finally {
            factory.release(conn, ps, rs);
        }
    }

    @Override
    public GCNetworkAreaList getNetworkAreasWithin(OpenGeoNetworkID networkID, Iterable<LatLongCoordinate> boundary, boolean addGeometry) throws Exception {
        // The boundary becomes polygon text that is spliced into {2} as literal SQL, not bound as
        // a parameter.
        String POLYGON = toPOLYGON(boundary);
        // The same catalog ID is used whatever addGeometry is; the flag only decides whether
        // toRegion16 parses column 17.
        String sql = getRegionSql(155, networkID);
        sql = sql.replace("{2}", POLYGON);
        PooledConnection conn = factory.connect();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = conn.prepareStatement(sql);
            ps.setString(1, getRegionTypeID());
            rs = ps.executeQuery();
            return toList(rs, addGeometry);
        } finally {
            factory.release(conn, ps, rs);
        }
    }

    @Override public GCNetworkArea getNetworkArea(OpenGeoNetworkID networkID, String sourceid, boolean addGeometry) throws Exception {
        PooledConnection conn = factory.connect();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            String sql = getRegionSql(addGeometry ? 136 : 131, networkID);
            ps = conn.prepareStatement(sql);
            ps.setString(1, getRegionTypeID());
            // Upper-casing matches addNetworkArea, which stores sourceID through the same toUpper,
            // so lookups ignore the caller's case.
            ps.setString(2, toUpper(sourceid));
            rs = ps.executeQuery();
            if (rs.next()) {
                GCNetworkArea region = toRegion16(rs, addGeometry);
                return region;
            }
            return null;
        } finally {
            factory.release(conn, ps, rs);
        }
    }

    @Override
    public GCNetworkAreaList getNetworkAreas(OpenGeoNetworkID networkID, String startsWithName, boolean addGeometry) throws Exception {
        PooledConnection conn = factory.connect();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            String sql = getRegionSql(addGeometry ? 138 : 133, networkID);
            ps = conn.prepareStatement(sql);
            ps.setString(1, getRegionTypeID());
            // The same upper-cased prefix fills placeholders 2 and 3; how each is matched is
            // decided by the catalog SQL.
            ps.setString(2, toUpper(startsWithName));
            ps.setString(3, toUpper(startsWithName));
            rs = ps.executeQuery();
            return toList(rs, addGeometry);
        } finally {
            factory.release(conn, ps, rs);
        }
    }

    /**
     * Every query routed here must return this column order: 1 ID, 3 owner, 5 created, 6 level, 7
     * sourceID, 8 label, 9 the second constructor argument, 11 and 12 latitude and longitude, 13
     * radius, 14 area, 15 and 16 population and its date, and 17 geometry text when addGeometry is
     * set. Columns 2 and 4 are not read.
     */
    private GCNetworkArea toRegion16(ResultSet rs, boolean addGeometry) throws Exception {
        GCNetworkArea result = new GCNetworkArea(rs.getLong(1), rs.getString(9));
        result.owner = rs.getLong(3);
        result.created = getDate(rs, 5);
        result.setLevel(rs.getInt(6));
        result.sourceID = rs.getString(7);
        result.attributes.label = rs.getString(8);
        rs.getString(10); // read but not used
        result.getCoordinate().setLatLng(rs.getDouble(11), rs.getDouble(12));
        result.attributes.radiusM = rs.getLong(13); 
        result.attributes.areaSqM.value = rs.getLong(14);
        result.attributes.population.value = rs.getLong(15);
        result.attributes.population.setDate(getDate(rs, 16));
        if (addGeometry) {
            String geoLine = rs.getString(17);
            // The parser is chosen from the geometry text; text that is neither a polygon nor a
            // multipolygon adds no coordinates.
            SimpleFeaturesSQL_IO<?> io = SimpleFeaturesSQL.getParser(geoLine);
            if (io instanceof POLYGON_IO) {
                POLYGON_IO pio = (POLYGON_IO)io;
                List<double[]> latLngs = pio.parseLatLng(geoLine);
                // Points are appended in ring order, so the area's coordinate sequence follows the
                // stored outline.
                for(double[] latLng:latLngs) result.add(new LatLongCoordinate(latLng));
            } else
            if (io instanceof MULTIPOLYGON_IO) {
                MULTIPOLYGON_IO pio = (MULTIPOLYGON_IO)io;
                List<List<double[]>> latLngs = pio.parseLatLng(geoLine);
                // only the first polygon of a multipolygon is used
                for(double[] latLng:latLngs.get(0)) result.add(new LatLongCoordinate(latLng));
            }
        }
        return result;
    }

    @Override
    public CoordinateBoundingBox getBounds(OpenGeoNetworkID networkID) throws Exception {
        CoordinateBoundingBoxImpl result = new CoordinateBoundingBoxImpl();
        return result;
    }

    /**
     * Protected hook: the domain and the chosen type go to the SQL catalog, which returns an
     * insert template whose {0} is filled with polygon text.
     */
    protected String getInsertSQL(GCFDomain domain, String regionTypeID) {
        return factory.sql.REGIONS_INSERT(domain, regionTypeID);
    }

    @Override
    public long addNetworkArea(OpenGeoNetworkID networkID, String chainID, long userID, GCNetworkArea region) throws Exception {
        long orgID = networkID.orgID;
        int level = 0;
        // The points are copied into a list so that a centroid can be computed when the region has
        // no center set.
        List<LatLongCoordinate> latLng = new ArrayList<LatLongCoordinate>();
        for(LatLongCoordinate c:region) latLng.add(c);
        String POLYGON = toPOLYGON(region);
        String regionTypeID = getRegionTypeID();
        // A type set on the region overrides getRegionTypeID.
        if (region.attributes.typeID!=null) regionTypeID = region.attributes.typeID;
        // In this template {0} is the polygon, not the table as it is in getRegionSql.
        String sqlRaw = getInsertSQL(networkID.domain, regionTypeID).replace("{0}", POLYGON);
        LatLongCoordinate center = region.getCoordinate();
        if (!center.isSet()) center = CoordinateObjectComputation.getCentroid(latLng);
        int updated = 0;
        PreparedStatement ps = null;
        PooledConnection conn = factory.connect();
        // The key comes from the factory's generator before the insert and is returned as is; it
        // is not read back from the database.
        long ID = factory.nextID();
        try {
            ps = conn.prepareStatement( sqlRaw );
            ps.setLong(1, ID);
            ps.setString(2, chainID);
            ps.setLong(3, orgID);
            ps.setLong(4, userID);
            ps.setTimestamp(5, newTimestamp(System.currentTimeMillis()));
            // Level is always stored as 0, whatever the region holds.
            ps.setInt(6, level);
            ps.setString(7, toUpper(region.sourceID));
            ps.setString(8, region.attributes.label);      
            ps.setDouble(9, center.getLatitude());
            ps.setDouble(10, center.getLongitude());
            ps.setDouble(11, region.attributes.radiusM);
            ps.setDouble(12, region.attributes.areaSqM.value);
            // The cast keeps only the low 32 bits, so a population above Integer.MAX_VALUE is
            // stored as a wrapped value.
            ps.setInt(13, (int) region.attributes.population.value);
            // A population time of 0 is treated as unknown and stored as SQL NULL.
            if (region.attributes.population.getTime()!=0) {
                ps.setDate(14, new Date(region.attributes.population.getTime()));
            } else {
                ps.setDate(14, null);
            }
            updated += ps.executeUpdate();
        } finally {
            factory.release(conn, ps, null);
        }
        return ID;
    }

    @Override public GCNetworkAreaList getNetworkAreas(OpenGeoNetworkID networkID, long ownerOrgID, boolean addGeometry) throws Exception {
        PooledConnection conn = factory.connect();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // Only the owner is bound; unlike the other list queries, no area type is passed.
            String sql = getRegionSql(139, networkID);
            ps = conn.prepareStatement(sql);
            ps.setLong(1, ownerOrgID);
            rs = ps.executeQuery();
            return toList(rs, addGeometry);
        } finally {
            factory.release(conn, ps, rs);
        }
    }

    private GCNetworkAreaList toList(ResultSet rs, boolean addGeometry) throws SQLException, Exception{
        GCNetworkAreaList result = new GCNetworkAreaList();
        // An empty result set gives an empty list, never null.
        while(rs.next()) {
            GCNetworkArea region = toRegion16(rs, addGeometry);
            result.add(region);
        }
        return result;
    }

    @Override
    public GCNetworkArea getNetworkArea(OpenGeoNetworkID networkID, CoordinateObject coordinate) throws Exception {
        // A fixed 10.0 is passed as the distance argument for the point search.
        double radiusM = 10.0;
        PooledConnection conn = factory.connect();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            String sql = getRegionSql(134, networkID);
            ps = conn.prepareStatement(sql);
            ps.setString(1, getRegionTypeID());
            // Longitude is bound before latitude, the reverse of the order that setLatLng takes.
            ps.setDouble(2, coordinate.getCoordinate().getLongitude());
            ps.setDouble(3, coordinate.getCoordinate().getLatitude());
            ps.setDouble(4, radiusM);
            rs = ps.executeQuery();
            if (rs.next()) {
                // Only the first matching row is returned, and its geometry is never parsed.
                GCNetworkArea region = toRegion16(rs, false);
                return region;
            }
            return null;
        } finally {
            factory.release(conn, ps, rs);
        }
        
    }

}
