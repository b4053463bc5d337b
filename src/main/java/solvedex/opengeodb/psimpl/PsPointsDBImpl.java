/*
 * Stores network points in a SQL table. Each method takes a pooled connection from the factory,
 * runs a statement looked up by a numeric key for the network, and releases the connection,
 * statement and result set in finally. Writes bind eight parameters through setPoint9. Reads map
 * rows through toPoint9 using columns 1, 5, 8 and 9. Bounds and full listings stream rows through
 * a Predicate callback instead of building a list. updatePointGeometry moves the attached segments
 * before changing the point itself.
 */
package solvedex.opengeodb.psimpl;

import com.ixnovia.apputils.jdbc.PooledConnection;

import solvedex.opengeodb.OpenGeoNetworkID;
import solvedex.opengeodb.PsPoints;
import solvedex.traffic.formats.CoordinateBoundingBox;
import solvedex.traffic.formats.CoordinateBoundingBoxImpl;
import solvedex.traffic.formats.LatLongCoordinate;
import solvedex.traffic.network.GCAbstractPoint;
import solvedex.traffic.network.GCNetworkPoint;
import solvedex.traffic.network.GCNetworkPointList;
import solvedex.traffic.network.math.ComputeNearestDistanceTo;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.LongPredicate;
import java.util.function.Predicate;

import org.ogc.SimpleFeaturesSQL;

public class PsPointsDBImpl extends PsAbstractDBImpl implements PsPoints {

    public PsPointsDBImpl(PsOpenGeoDBFactory f) {
        super(f, "points", "sites_key");
    }

    @Override
    public String[] getCreateTables(OpenGeoNetworkID networkID) {
        return new String[]{factory.sql.SQLCreateTable.POINTS(networkID.domain)};
    }

    @Override
    public long addPoint(OpenGeoNetworkID networkID, final String chainID,
            final long userID, final GCAbstractPoint point) throws Exception {
        // The ID is drawn from the generator and set on the point before the insert, so the
        // caller's point holds it even if the insert fails.
        final String sql = getSql(40, networkID);
        final PooledConnection conn = factory.connect();
        PreparedStatement ps = null;
        try {
            long result = conn.GEN_ID(GENERATOR);
            point.setID(result);
            ps = conn.prepareStatement(sql);
            setPoint9(point, chainID, userID, null, ps);
            ps.executeUpdate();
            return result;
        } finally {
            factory.release(conn, ps, null);
        }
    }

    @Override
    public void syncPoints(OpenGeoNetworkID networkID, final List<? extends GCAbstractPoint> pointList,
            final long userID, final String chainID, LongPredicate updater) throws Exception {
        final PooledConnection conn = factory.connect();
        try {
            // Points get consecutive IDs from the returned start; with three points and start 100
            // they become 100, 101 and 102, assigned before any insert.
            long startid = GEN_ID(conn, pointList.size());
            for (int i = 0; i < pointList.size(); i++) {
                pointList.get(i).setID(startid + i);
            }
            // The insert reuses this connection, and the connection is released here rather than
            // in insertPoints.
            insertPoints(conn, networkID, pointList, chainID, userID, updater);
        } finally {
            factory.release(conn, null, null);
        }
    }

    @Override
    public CoordinateBoundingBox getBounds(OpenGeoNetworkID networkID) throws Exception {
        // The callback accepts every point, so the box covers all points of the network; with no
        // rows it stays as newly constructed.
        GCNetworkPointBoundsCheck callback = new GCNetworkPointBoundsCheck();
        this._getPoints(networkID, callback);
        return callback.result;
    }

    @Override
    public GCNetworkPoint getItem(OpenGeoNetworkID networkID, long ID) throws Exception {
        PooledConnection conn = factory.connect();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            String sql = getSql(44, networkID);
            ps = conn.prepareStatement(sql);
            ps.setLong(1, ID);
            rs = ps.executeQuery();
            // A missing ID yields null rather than an exception.
            if (!rs.next()) {
                return null;
            }
            return toPoint9(rs);
        } finally {
            factory.release(conn, ps, rs);
        }
    }

    @Override
    public List<GCNetworkPoint> getItems(OpenGeoNetworkID networkID, Iterable<Long> IDs) throws Exception {
        ArrayList<GCNetworkPoint> result = new ArrayList<GCNetworkPoint>();
        // Runs one query per ID; missing IDs are dropped and the order follows the input.
        for (Long ID : IDs) {
            GCNetworkPoint item = getItem(networkID, ID);
            if (item != null) {
                result.add(item);
            }
        }
        return result;
    }

    @Override
    public boolean updatePointGeometry(OpenGeoNetworkID networkID, long ID, LatLongCoordinate coordinate) throws Exception {
        // Segments are moved first; if that throws, the point's own geometry is not updated.
        factory.segments.moveSegmentWithPoint(networkID, ID, coordinate);
        String geom = SimpleFeaturesSQL.POINT
                .toString(coordinate.latitude, coordinate.longitude, false);
        int result = super.updateGeometry(networkID, ID, geom);
        // True when at least one row was updated.
        return result > 0;
    }

    @Override
    public List<GCNetworkPoint> getPoints(OpenGeoNetworkID networkID, Collection<Long> IDs) throws Exception {
        // The IDs are spliced into the SQL text in place of {3} rather than bound as parameters.
        String IDstring = ArrayStringBuilder.toString(IDs);
        String sql = getSql(45, networkID)
                .replace("{3}", IDstring);
        PreparedStatement ps = null;
        ResultSet rs = null;
        PooledConnection conn = factory.connect();
        try {
            ps = conn.prepareStatement(sql);
            rs = ps.executeQuery();
            List<GCNetworkPoint> result = new ArrayList<>();
            toPoint9(rs, result);
            return result;
        } finally {
            factory.release(conn, ps, rs);
        }
    }

    @Override
    public GCNetworkPointList getPoints(OpenGeoNetworkID networkID) throws Exception {
        GCNetworkPointList list = new GCNetworkPointList();
        this._getPoints(networkID, list);
        return list;
    }

    @Override
    public GCNetworkPointList getPointsNearTo(OpenGeoNetworkID networkID, LatLongCoordinate coordinate, double radiusM) throws Exception {
        final GCNetworkPointList list = new GCNetworkPointList();
        final PooledConnection conn = factory.connect();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // Query 48 is built from the state ID and org ID directly; its parameters are
            // longitude, latitude, then the radius converted by kludgeSpatialDistance.
            final String sql = factory.sql.getNetworkSql(48, "points",
                    networkID.getStateID(), networkID.orgID);
            ps = conn.prepareStatement(sql);
            ps.setDouble(1, coordinate.getLongitude());
            ps.setDouble(2, coordinate.getLatitude());
            ps.setDouble(3, factory.kludgeSpatialDistance.applyAsDouble(radiusM));
            rs = ps.executeQuery();
            toPoint9(rs, list);
        } finally {
            factory.release(conn, ps, rs);
        }
        // The rows from the database are filtered again by distance to the coordinate, so only
        // points within radiusM are returned.
        return ComputeNearestDistanceTo.filterWithin(list, coordinate, radiusM);
    }

    @Override
    public GCNetworkPointList getPointsInRegion(OpenGeoNetworkID networkID, String regionName) throws Exception {
        GCNetworkPointList result = new GCNetworkPointList();
        PooledConnection conn = factory.connect();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            final String sql = factory.sql.POINTS_IN_REGION_GEOM(networkID.domain);
            ps = conn.prepareStatement(sql);
            ps.setString(1, networkID.domain.toString());
            // The region name is uppercased, matching how setPoint9 stores it.
            ps.setString(2, toUpper(regionName));
            rs = ps.executeQuery();
            toPoint9(rs, result);
        } finally {
            factory.release(conn, ps, rs);
        }
        return result;
    }

    /**
     * Grows a bounding box over every point it sees and never stops the scan.
     */
    static class GCNetworkPointBoundsCheck implements Predicate<GCNetworkPoint> {

        final CoordinateBoundingBoxImpl result = new CoordinateBoundingBoxImpl();

        @Override
        public boolean test(GCNetworkPoint point) {
            result.accept(point);
            return true;
        }
    }

    /**
     * Returns how many rows the callback accepted before it returned false or the rows ran out.
     */
    private int _getPoints(OpenGeoNetworkID networkID, Predicate<GCNetworkPoint> callback) throws Exception {
        PooledConnection conn = factory.connect();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            String sql = getSql(47, networkID);
            ps = conn.prepareStatement(sql);
            rs = ps.executeQuery();
            return toPoint9Predicate(rs, callback);
        } finally {
            factory.release(conn, ps, rs);
        }
    }

    /**
     * Inserts the points one by one, stopping early when the callback
     * returns false for a point's ID.
     */
    private void insertPoints(PooledConnection conn, OpenGeoNetworkID networkID, final Iterable<? extends GCAbstractPoint> pointList,
            String chainID, long userID, LongPredicate callback) throws Exception {
        // Uses the same insert statement as addPoint, prepared once and reused for every point.
        final String sql = getSql(40, networkID);
        int updated = 0;
        PreparedStatement ps = null;
        try {
            ps = conn.prepareStatement(sql);
            for (GCAbstractPoint p : pointList) {
                this.setPoint9(p, chainID, userID, null, ps);
                updated += ps.executeUpdate();
                // The callback gets each ID after its row is inserted; returning false stops the
                // loop, and the points after it are not inserted.
                if (callback != null && !callback.test(p.getAsLong())) {
                    return;
                }
            }
        } finally {
            // Only the statement is released; the caller owns the connection.
            factory.release(null, ps, null);
        }
    }

    /**
     * Binds in order: ID, chain, user, creation time, level, uppercased region name, longitude,
     * latitude; a created value of 0 is replaced by the current time.
     */
    private void setPoint9(GCAbstractPoint p, String chainID, long userID, String regionname, PreparedStatement ps)
            throws SQLException {
        int idx = 1;
        ps.setLong(idx++, p.getAsLong());
        ps.setString(idx++, chainID);
        ps.setLong(idx++, userID);
        ps.setTimestamp(idx++, newTimestamp(p.created != 0 ? p.created : System.currentTimeMillis()));
        ps.setInt(idx++, p.getLevel());
        ps.setString(idx++, toUpper(regionname));
        ps.setDouble(idx++, p.getCoordinate().getLongitude());
        ps.setDouble(idx++, p.getCoordinate().getLatitude());
    }

    /**
     * Reads column 9 as latitude and column 8 as longitude, matching the longitude-before-latitude
     * order used when binding.
     */
    private GCNetworkPoint toPoint9(ResultSet rs) throws Exception {
        GCNetworkPoint result = new GCNetworkPoint();
        result.setID(rs.getLong(1));
        result.created = getTimestamp(rs, 5);
        result.getCoordinate().setLatLng(rs.getDouble(9), rs.getDouble(8));
        return result;
    }

    protected void toPoint9(ResultSet rs, List<GCNetworkPoint> result) throws Exception {
        while (rs.next()) {
            result.add(toPoint9(rs));
        }
    }

    /**
     * The row the callback rejects is not counted.
     */
    protected int toPoint9Predicate(ResultSet rs, Predicate<GCNetworkPoint> callback) throws Exception {
        int result = 0;
        while (rs.next()) {
            if (!callback.test(toPoint9(rs))) {
                return result;
            }
            result++;
        }
        return result;
    }
}
