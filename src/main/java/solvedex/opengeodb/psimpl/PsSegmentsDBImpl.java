/*
 * Stores, updates and searches the road segments of one network in a relational table over JDBC,
 * using SQL text fetched by numeric ID through getSql. Every read funnels through toSegment25,
 * which maps one fixed column layout into a GCNetworkSegment and parses its geometry from
 * linestring text, while single and bulk inserts bind the matching write layout through
 * setSegment24. The list queries share AbstractGetSegments, where a subclass supplies its SQL ID
 * and parameters, init must run first, and executeQuery handles connection, mapping and release.
 * Bulk inserters keep one connection and statement open across many calls until close.
 */
package solvedex.opengeodb.psimpl;

import com.ixnovia.apputils.Nullifier;
import com.ixnovia.apputils.jdbc.PooledConnection;

import solvedex.opengeodb.OpenGeoNetworkID;
import solvedex.opengeodb.PsSegments;
import solvedex.traffic.formats.CoordinateBoundingBox;
import solvedex.traffic.formats.CoordinateBoundingBoxImpl;
import solvedex.traffic.formats.LatLongCoordinate;
import solvedex.traffic.network.GCNetworkPoint;
import solvedex.traffic.network.GCNetworkSegment;
import solvedex.traffic.network.GCNetworkSegmentField;
import solvedex.traffic.network.GCNetworkSegmentList;
import solvedex.traffic.network.GCNetworkSegmentTrafficAnnualSummary;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.ToLongFunction;

import org.ogc.SimpleFeaturesSQL;

public class PsSegmentsDBImpl extends PsAbstractDBImpl implements PsSegments{
    /**
     * Passes the factory and the name "segments" to the base class, with null as the third
     * argument.
     */
    public PsSegmentsDBImpl(PsOpenGeoDBFactory factory){
        super(factory,"segments",null);
    }

    @Override
    public String[] getCreateTables(OpenGeoNetworkID networkID) {
        // Returns a single DDL statement, built from the network's domain.
        return new String[]{
                factory.sql.SQLCreateTable.SEGMENTS(networkID.domain)
        };
    }

    @Override
    public CoordinateBoundingBox getBounds(OpenGeoNetworkID networkID) throws Exception {
        CoordinateBoundingBoxImpl result = new CoordinateBoundingBoxImpl();
        PooledConnection conn = factory.connect();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            String sql = getSql(23,networkID);
            ps = conn.prepareStatement(sql);
            rs = ps.executeQuery();
            while (rs.next()) {
                GCNetworkSegment segment = toSegment25(rs);
                result.accept(segment.getOrigin());
                result.accept(segment.getDestination());
            }
        } finally {
            // The connection goes back to the pool even when mapping a row throws.
            factory.release(conn,ps,rs);
        }
        return result;
    }

    @Override
    public GCNetworkSegment getItem(OpenGeoNetworkID networkID, long segmentID) throws Exception {
        PooledConnection conn = factory.connect();
         PreparedStatement ps = null;
         ResultSet rs = null;
        try {
            String sql = getSql(24,networkID);
            ps = conn.prepareStatement(sql);
            ps.setLong(1,segmentID);
            rs = ps.executeQuery();
            if (!rs.next())
                return null;
            return toSegment25(rs);
         } finally {
            factory.release(conn,ps,rs);
         }
    }

    @Override
    public List<GCNetworkSegment> getItems(OpenGeoNetworkID networkID, Iterable<Long> IDs) throws Exception {
        ArrayList<GCNetworkSegment> result = new ArrayList<>();
        for (Long ID : IDs) {
            GCNetworkSegment segment = getItem(networkID, ID);
            if (segment != null)
                result.add(segment);
        }
        return result;
    }

    @Override
    public int updateSegment(OpenGeoNetworkID networkID, GCNetworkSegment segment) throws Exception {
        PooledConnection conn = factory.connect();
        PreparedStatement ps = null;
        try {
            String sql = getSql(34,networkID);
            ps = conn.prepareStatement(sql);
            ps.setString(1, GCNetworkSegmentField.regionname.get(segment));
            ps.setInt(2, segment.attributes.surfaceWidth);
            ps.setLong(3, segment.lengthM());
            ps.setString(4, segment.attributes.surfaceType);
            ps.setInt(5, segment.attributes.lanes);
            ps.setString(6, GCNetworkSegmentField.pathname.get(segment));
            ps.setString(7, GCNetworkSegmentField.description.get(segment));
            ps.setString(8, GCNetworkSegmentField.sourceid.get(segment));
            ps.setDouble(9, segment.attributes.speedlimit_kph);
            ps.setDouble(10, segment.attributes.speedlimit_mph());
            ps.setInt(11, segment.getOriginLeg());
            ps.setInt(12, segment.getDestinationLeg());
            ps.setLong(13, segment.getAsLong());
            return ps.executeUpdate();
        } finally {
            factory.release(conn,ps,null);
        }
    }

    /**
     * Updates a single field of a segment.
     *
     * @return True if a record was updated.
     */
    @Override
    public boolean updateSegmentField(OpenGeoNetworkID networkID, long segmentID,GCNetworkSegmentField field, String value) throws Exception {
        PooledConnection conn = factory.connect();
        PreparedStatement ps = null;
        try {
            // A column name cannot be a bound JDBC parameter, so the "{2}" placeholder in SQL 35
            // is replaced textually with the field's column name before preparing.
            String sql = getSql(35,networkID).replace("{2}",field.getDBFieldName());
            ps = conn.prepareStatement(sql);
            // The text value is converted by field type: Integer through Long.valueOf and Float
            // through Double.valueOf, both of which throw on text that is not a number.
            switch(field.fType) {
                case Integer:
                    ps.setLong(1,Long.valueOf(value));
                    break;
                case Float:
                    ps.setDouble(1,Double.valueOf(value));
                    break;
                case String:
                    ps.setString(1,field.getCorrectedValue(value));
                    break;
                case Geometry:
                    // Geometry fields are refused before any update runs; the finally block still
                    // releases the connection.
                    return false;       // not updated
            }
            ps.setLong(2,segmentID);
            return ps.executeUpdate()>0;      // true if a record was updated.
        } finally {
            factory.release(conn,ps,null);
        }
    }

    /**
     * Update the shape of any segment that connects to the identified point.
     *
     * The end of each connected segment that matches the point is moved to the
     * new coordinate, so the segments remain continuous with the point.
     */
    public void moveSegmentWithPoint(OpenGeoNetworkID networkID,long pointID,LatLongCoordinate coordinate) throws Exception {

        // Mode 0 is OriginDestination.both, so this finds segments that start or end at the point.
        GCNetworkSegmentList segments = factory.getPsSegments().getSegmentsWithEndPoint(networkID,pointID,0);
        for (GCNetworkSegment s : segments) {

            // The two checks are independent, so a segment that starts and ends at the same point
            // has both ends moved.
            if (s.getOrigin().getAsLong() == pointID) {
                s.getOrigin().getCoordinate().setFrom(coordinate);
            }

            if (s.getDestination().getAsLong() == pointID) {
                s.getDestination().getCoordinate().setFrom(coordinate);
            }
            // Every segment found is written back, one update statement per segment.
            updateSegmentGeometry(networkID,s);
        }
    }

    @Override
    public int updateSegmentGeometry(OpenGeoNetworkID networkID, GCNetworkSegment segment) throws Exception {
        int changes = 0;
        // With fewer than two vertices there is no valid LINESTRING, so nothing is written and 0
        // is returned.
        List<double[]> ll = toLatLngVertices(segment);
        if (ll.size()>=2){
            String geom = SimpleFeaturesSQL.LINESTRING.toString(ll);
            changes = updateGeometry(networkID,segment.getAsLong(),geom);
        }
        return changes;
    }

    @Override
    public long addSegment(OpenGeoNetworkID networkID,long userID,GCNetworkSegment s) throws Exception {

        if (s.getNumberOfPoints()<2){
            GCNetworkPoint origin = factory.getPsPoints().getItem(networkID,s.getOrigin().getAsLong());
            if (origin == null)
                throwRecordNotFound("Point",s.getOrigin().getAsLong());

            GCNetworkPoint destination = factory.getPsPoints().getItem(networkID,s.getDestination().getAsLong());
            if (destination == null)
                throwRecordNotFound("Point",s.getDestination().getAsLong());
            s.setPoints(origin.getCoordinate(),destination.getCoordinate());
        }

        PooledConnection conn = factory.connect();
        String sql = getSql(20,networkID);
        long result = 0;

        // The caller's segment object receives the new ID here, before the insert runs.
        s.setID(factory.nextID());

        PreparedStatement ps = conn.prepareStatement(sql);
        try {
            setSegment24(s, null,userID,ps);
            result = ps.executeUpdate();
        } finally {
            factory.release(conn,ps,null);
        }
        return s.getAsLong();
    }

    @Override
    public ToLongFunction<GCNetworkSegment> newAddSegments(OpenGeoNetworkID networkID,String chainID,long userID) throws Exception {
        return new GeoServerSegmentLineInserter(this,networkID,chainID,userID);
    }

    @Override
    public BiFunction<String, GCNetworkSegmentTrafficAnnualSummary, Integer> newAddTrafficCounts(OpenGeoNetworkID networkID, String chainID, long userID) throws Exception {
        return new GeoServerSegmentInfoRecordInserter(this,networkID,chainID,userID);
    }

    /**
     * Base class for repeated inserts: the constructor borrows one connection and prepares one
     * statement, subclasses rebind the parameters and call executeUpdate for each record, and
     * close returns both to the pool.
     */
    public abstract static class AbstractBulkInserter implements AutoCloseable {
        final PreparedStatement ps;
        final PooledConnection conn;
        final PsAbstractDBImpl parent;
        private final String sql;
        /**
         * Recorded at construction, so getDuration counts all time since the inserter was created,
         * including gaps between calls.
         */
        final long started = System.currentTimeMillis();
        int countExecute=0;
        final long userID;
        final String chainID;

        AbstractBulkInserter(PsAbstractDBImpl p, OpenGeoNetworkID networkID,String chainID,long userID,int sqlID) throws Exception {
            this.parent = p;
            this.userID = userID;
            this.chainID = chainID;
            sql = p.getSql(sqlID,networkID);
            conn = p.factory.connect();
            ps = conn.prepareStatement(sql);
        }

        protected int executeUpdate() throws SQLException {
            int insertions = ps.executeUpdate();
            // Counts statement executions, not affected rows; an execution that changes nothing
            // still counts.
            countExecute++;
            return insertions;
        }

        public long getDuration() {
            return System.currentTimeMillis() - started;
        }

        @Override
        public void close() throws Exception {
            parent.factory.release(conn,ps,null);
        }
    }

    static class GeoServerSegmentInfoRecordInserter extends AbstractBulkInserter implements BiFunction<String,GCNetworkSegmentTrafficAnnualSummary,Integer>{

        private GeoServerSegmentInfoRecordInserter(PsSegmentsDBImpl p, OpenGeoNetworkID networkID,String chainID, long userID) throws Exception {
                super(p, networkID,chainID,userID, 28);
        }

        @Override
        public Integer apply(String sourceid, GCNetworkSegmentTrafficAnnualSummary count) {
            if (sourceid==null)
                return 0;
            try {
                int i = 1;
                ps.setDate(i++, parent.newDate(count.getTime()));
                ps.setInt(i++,count.adt());
                ps.setDouble(i++,count.pctcv);
                ps.setDouble(i++,count.speed85pct);
                ps.setString(i++,parent.toUpper(sourceid));
                return executeUpdate();
            } catch (Exception e){
                throw new RuntimeException(e);
            }
        }
    }

    static class GeoServerSegmentLineInserter extends AbstractBulkInserter implements ToLongFunction<GCNetworkSegment>{
        /**
         * Inserts through SQL 20, as addSegment does, but with the inserter's chain ID, and it
         * does not build a shape from endpoints, so a segment with fewer than two vertices is
         * stored with null geometry.
         */
        private GeoServerSegmentLineInserter(PsSegmentsDBImpl p,OpenGeoNetworkID networkID,String chainID,long userID) throws Exception {
            super(p,networkID,chainID,userID,20);
        }

        @Override
        public long applyAsLong(GCNetworkSegment s) {
            // A fresh ID is taken for every call and assigned to the segment before the insert, so
            // the caller's object carries it.
            long result = parent.factory.nextID();
            int insertions = 0;
            try {
                s.setID(result);
                ((PsSegmentsDBImpl) parent).setSegment24(s, chainID, userID,ps);
                insertions = executeUpdate();
                return result;
            } catch (Exception e){
                throw new RuntimeException(e);
            }
        }
    }

    @Override
    public GCNetworkSegment getSegment(OpenGeoNetworkID networkID, long userID, GCNetworkSegment compare) throws Exception {
        PooledConnection conn = factory.connect();
        String sql = getSql(22,networkID);
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = conn.prepareStatement(sql);
            ps.setLong(1,compare.getOrigin().getAsLong());
            ps.setInt(2,compare.getOriginLeg());
            ps.setLong(3,compare.getDestination().getAsLong());
            ps.setInt(4,compare.getDestinationLeg());
            rs = ps.executeQuery();
            if (!rs.next())
                return null;
            return toSegment25(rs);
        } finally {
            factory.release(conn,ps,rs);
        }
    }

    @Override
    public GCNetworkSegmentList getSegments(OpenGeoNetworkID networkID) throws Exception {
        AllSegments s = new AllSegments();
        s.init(this,networkID);
        return s.executeQuery();
    }

    @Override
    public GCNetworkSegmentList getSegmentsWithRegion(OpenGeoNetworkID networkID, String regionName,boolean useOwnerID) throws Exception {
        SegmentsWithRegion s = new SegmentsWithRegion(regionName,useOwnerID);
        s.init(this,networkID);
        GCNetworkSegmentList result = s.executeQuery();

        boolean needsPointBasedGeometry=false;
        // The scan stops at the first segment without points; getGeometryFromPoints then handles
        // all such segments in one batch.
        for (GCNetworkSegment segment : result){
            if (segment.getNumberOfPoints()==0) {
                needsPointBasedGeometry=true;
                break;
            }
        }

        if (needsPointBasedGeometry){
            getGeometryFromPoints(networkID,result);
        }

        return result;
    }

    /**
     * Collects endpoint IDs, in pairs, only for segments with no points and two positive endpoint
     * IDs. Segments A (5 to 7) and B (7 to 9) give [5, 7, 7, 9], so shared points repeat.
     */
    private List<Long> toIDs(Iterable<GCNetworkSegment> segments){
        List<Long> result = new ArrayList<Long>();
        for (GCNetworkSegment segment : segments) {
            if (segment.getNumberOfPoints()==0) {
                long originID = segment.getOriginPointID();
                long destID = segment.getDestinationPointID();
                if (originID>0 && destID>0) {
                    result.add(originID);
                    result.add(destID);
                }
            }
        }
        return result;
    }


    /**
     * Fetches the needed points in one call and indexes them by ID, so repeated IDs collapse; null
     * entries are skipped. A segment whose origin or destination is not found keeps zero points.
     */
    private void getGeometryFromPoints(OpenGeoNetworkID networkID,Iterable<GCNetworkSegment> target) throws Exception {
        List<Long> ids = toIDs(target);
        List<GCNetworkPoint> points = factory.points.getPoints(networkID, ids);
        HashMap<Long,GCNetworkPoint> pointsByID = new HashMap<>();
        for (GCNetworkPoint point : points){
            if(point!=null)
                pointsByID.put(point.getAsLong(),point);
        }

        for (GCNetworkSegment segment : target) {
            if (segment.getNumberOfPoints()==0) {
                GCNetworkPoint origin = pointsByID.get(segment.getOriginPointID());
                GCNetworkPoint destination = pointsByID.get(segment.getDestinationPointID());
                if (origin != null && destination != null) {
                    ArrayList<double[]> latlngs = new ArrayList<>();
                    latlngs.add(origin.getCoordinate().toLatLngHeight());
                    latlngs.add(destination.getCoordinate().toLatLngHeight());
                    segment.setPoints(latlngs);
                }
            }
        }
    }

    @Override
    public GCNetworkSegmentList getSegmentsWithEndPoint(OpenGeoNetworkID networkID,long pointID,int both_origin_destination) throws Exception {
        SegmentsWithEndPoint s = new SegmentsWithEndPoint(pointID,both_origin_destination);
        s.init(this,networkID);
        return s.executeQuery();
    }

    /**
     * Each constant pairs an SQL ID with how the point ID is bound: both binds it twice, for a
     * query with two placeholders, and the others bind it once. Callers select constants by
     * ordinal, so reordering them changes what the mode numbers mean.
     */
    enum OriginDestination {
        both(27){
            @Override
            public void setLong(PreparedStatement ps,long pointID) throws Exception {
                ps.setLong(1,pointID);
                ps.setLong(2,pointID);
            }
        },
        origin(140){
            @Override
            public void setLong(PreparedStatement ps,long pointID) throws Exception {
                ps.setLong(1,pointID);
            }
        },
        destination(141){
            @Override
            public void setLong(PreparedStatement ps,long pointID) throws Exception {
                ps.setLong(1,pointID);
            }
        }
        ;
        private final int sqlID;

        OriginDestination(int sqlID){
            this.sqlID = sqlID;
        }

        public abstract void setLong(PreparedStatement ps,long pointID) throws Exception;
    }

    /**
     * @param addIntersectionEndpoints not currently implemented, and ignored
     */
    @Override
    public GCNetworkSegmentList getUserSegments(OpenGeoNetworkID networkID,long userID,boolean addIntersectionEndpoints) throws Exception {
        // Query 21 takes the user ID as its only parameter.
        UserSegments s = new UserSegments(userID);
        s.init(this,networkID);
        return s.executeQuery();
    }

    @Override
    public GCNetworkSegmentList getSegmentsWithSourceID(OpenGeoNetworkID networkID, Iterable<String> sourceIDs) throws Exception {
        PooledConnection conn = factory.connect();
        PreparedStatement ps = null;
        ResultSet rs = null;
        GCNetworkSegmentList result = new GCNetworkSegmentList();
        try {
            String sql = getSql(26,networkID);
            ps = conn.prepareStatement(sql);
            for (String sourceID : sourceIDs) {
                if (sourceID==null)
                    continue;
                ps.setString(1, toUpper(sourceID));
                // Under JDBC, executing the statement again closes its previous result set, so
                // only the last one is handed to release.
                rs = ps.executeQuery();
                toSegment25(rs, result);
            }
        } finally {
            factory.release(conn, ps, rs);
        }
        return result;
    }

    @Override
    public GCNetworkSegmentList getSegmentsWithSourceID(OpenGeoNetworkID networkID, String sourceID) throws Exception {
        List<String> sourceIDs = new ArrayList<String>();
        sourceIDs.add(sourceID);
        return getSegmentsWithSourceID(networkID,sourceIDs);
    }

    @Override
    public GCNetworkSegmentList getSegmentsWithRoadContains(OpenGeoNetworkID networkID,String text) throws Exception {
        GCNetworkSegmentList result = new GCNetworkSegmentList();
        if (text==null)
            return result;

        SegmentsWithRoadContains s = new SegmentsWithRoadContains(text);
        s.init(this,networkID);
        return s.executeQuery();
    }

    @Override
    public GCNetworkSegmentList getSegmentsWithDescriptionContains(OpenGeoNetworkID networkID,String text) throws Exception {
        GCNetworkSegmentList result = new GCNetworkSegmentList();
        if (text==null)
            return result;

        SegmentsWithDescriptionContains s = new SegmentsWithDescriptionContains(text);
        s.init(this,networkID);
        return s.executeQuery();
    }

    @Override
    public GCNetworkSegmentList getSegmentsNear(OpenGeoNetworkID networkID,LatLongCoordinate coordinate, int radiusM) throws Exception {
        SegmentsNear s = new SegmentsNear(this,coordinate,radiusM);
        s.init(this,networkID);
        return s.executeQuery();
    }

    /**
     * Finds segments within radiusM of the coordinate, using the other-networks query.
     */
    @Override
    public GCNetworkSegmentList getSegmentsNear_OtherNetworks(OpenGeoNetworkID networkID,LatLongCoordinate coordinate, int radiusM) throws Exception {
        SegmentsNear_OtherNetworks s = new SegmentsNear_OtherNetworks(this,coordinate,radiusM);
        s.init(this,networkID);
        return s.executeQuery();
    }


    /**
     * Template for the list queries: init must run before executeQuery, since parent and networkID
     * stay null until then; executeQuery connects, prepares getSql(), lets setParams bind, maps
     * every row and releases in finally.
     */
    abstract static class AbstractGetSegments {
        PsSegmentsDBImpl parent;
        protected OpenGeoNetworkID networkID;

        void init(PsSegmentsDBImpl p,OpenGeoNetworkID n) {
            this.parent = p;
            this.networkID = n;
        }

        /**
         * Helper that resolves an SQL ID for this query's network; subclasses implement the
         * no-argument getSql through it.
         */
        protected String getSql(int index){
            return parent.getSql(index,networkID);
        }

        abstract String getSql();
        abstract void setParams(PreparedStatement ps) throws Exception;

        public final GCNetworkSegmentList executeQuery() throws Exception {
            GCNetworkSegmentList result = new GCNetworkSegmentList();
            PooledConnection conn = parent.factory.connect();
            PreparedStatement ps = null;
            ResultSet rs = null;
            try {
                String sql = getSql();
                ps = conn.prepareStatement(sql);
                setParams(ps);
                rs = ps.executeQuery();
                parent.toSegment25(rs, result);
            } finally {
                parent.factory.release(conn, ps, rs);
            }
            return result;
        }

        protected String toLIKE(String name){ return parent.toLIKE(name); }
    }

    /**
     * Query 23 with no parameters, the same SQL getBounds reads.
     */
    static class AllSegments extends AbstractGetSegments{
        @Override
        String getSql() {
            return getSql(23);
        }

        @Override
        void setParams(PreparedStatement ps) throws Exception {
        }

    }

    static class SegmentsWithRegion extends AbstractGetSegments{
        final String regionName;
        final boolean useOwnerID;

        private SegmentsWithRegion(String regionName, boolean useOwnerID) {
            this.regionName = regionName;
            this.useOwnerID = useOwnerID;
        }

        @Override
        String getSql() {
            // useOwnerID true selects SQL 25 and false selects SQL 142; both bind the upper-cased
            // region name as their only parameter.
            int sqlID = useOwnerID ? 25 : 142;
            return getSql(sqlID);
        }

        @Override
        void setParams(PreparedStatement ps) throws Exception {
            ps.setString(1, parent.toUpper(regionName));
        }
    }

    static class SegmentsWithEndPoint extends AbstractGetSegments{
        private final long pointID;
        private final OriginDestination bft;

        SegmentsWithEndPoint(long pointID,int both_origin_destination){
            this.pointID = pointID;
            // Mode 1, for example, selects origin and therefore SQL 140.
            bft = OriginDestination.values()[both_origin_destination];
        }

        @Override
        String getSql() {
            // Calls parent.getSql directly, which gives the same result as the getSql(int) helper.
            return parent.getSql(bft.sqlID,networkID);
        }

        @Override
        void setParams(PreparedStatement ps) throws Exception {
            bft.setLong(ps,pointID);
        }
    }

    static class UserSegments extends AbstractGetSegments{
        private final long userID;

        UserSegments(long u){
            userID = u;
        }

        @Override
        String getSql() {
            // Query 21, bound to the user ID given at construction.
            return super.getSql(21);
        }

        @Override
        void setParams(PreparedStatement ps) throws Exception {
            ps.setLong(1,userID);
        }
    }

    static class SegmentsWithRoadContains extends AbstractGetSegments{
        private final String text;

        SegmentsWithRoadContains(String text){
            this.text = text;
        }

        @Override
        String getSql() {
            return super.getSql(32);
        }

        @Override
        void setParams(PreparedStatement ps) throws Exception {
            // The text is upper-cased before toLIKE wraps it, so the match does not depend on the
            // caller's case.
            ps.setString(1, toLIKE(parent.toUpper(text)));
        }
    }

    static class SegmentsWithDescriptionContains extends AbstractGetSegments{
        private final String text;

        SegmentsWithDescriptionContains(String text){
            this.text = text;
        }

        @Override
        String getSql() {
            return super.getSql(31);
        }

        @Override
        void setParams(PreparedStatement ps) throws Exception {
            // Same binding as the road search, applied to query 31.
            ps.setString(1, toLIKE(parent.toUpper(text)));
        }
    }

    static class SegmentsNear extends AbstractGetSegments{
        private final LatLongCoordinate coordinate;
        private final int radiusM;
        private final PsAbstractDBImpl owner;

        SegmentsNear(PsAbstractDBImpl owner,LatLongCoordinate coordinate, int radiusM){
            this.owner = owner;
            this.coordinate = coordinate;
            this.radiusM = radiusM;
        }

        @Override
        String getSql() {
            return getSql(30);
        }

        @Override
        void setParams(PreparedStatement ps) throws Exception {
            // Longitude is bound before latitude, and the radius in metres passes through
            // kludgeSpatialDistance before binding.
            ps.setDouble(1,coordinate.getLongitude());
            ps.setDouble(2,coordinate.getLatitude());
            ps.setDouble(3,owner.factory.kludgeSpatialDistance.applyAsDouble(radiusM));
        }
    }

    static class SegmentsNear_OtherNetworks extends AbstractGetSegments{
        /**
         * Same parameters as SegmentsNear, but against query 33.
         */
        private final LatLongCoordinate coordinate;
        private final int radiusM;
        private final PsAbstractDBImpl owner;

        SegmentsNear_OtherNetworks(PsAbstractDBImpl owner,LatLongCoordinate coordinate, int radiusM){
            this.owner = owner;
            this.coordinate = coordinate;
            this.radiusM = radiusM;
        }

        @Override
        String getSql() {
            return getSql(33);
        }

        @Override
        void setParams(PreparedStatement ps) throws Exception {
            ps.setDouble(1,coordinate.getLongitude());
            ps.setDouble(2,coordinate.getLatitude());
            ps.setDouble(3,owner.factory.kludgeSpatialDistance.applyAsDouble(radiusM));
        }
    }

    /**
     * Binds the 24 insert parameters in the order SQL 20 expects: ID, chain ID, user ID, creation
     * time, level, attributes, endpoints with their legs, both speeds, traffic count figures and
     * geometry. Text attributes are upper-cased, and geometry is null when fewer than two vertices
     * exist.
     */
    private void setSegment24(GCNetworkSegment s,String chainID,long userID,PreparedStatement ps) throws Exception {
        int i=1;
        ps.setLong(i++, s.getAsLong());
        ps.setString(i++,chainID);
        ps.setLong(i++, userID);
        ps.setTimestamp(i++, newTimestamp(s.created));
        ps.setInt(i++, s.getLevel());
        ps.setString(i++, toUpper(s.attributes.regionname));
        ps.setLong(i++, s.getOrigin().getAsLong());
        ps.setInt(i++, s.getOriginLeg());
        ps.setLong(i++, s.getDestination().getAsLong());
        ps.setInt(i++, s.getDestinationLeg());
        ps.setInt(i++, s.attributes.surfaceWidth);
        ps.setLong(i++, s.lengthM());
        ps.setString(i++, toUpper(s.attributes.surfaceType));
        ps.setInt(i++, s.attributes.lanes);
        ps.setString(i++,toUpper(s.attributes.pathname));
        ps.setString(i++,toUpper(s.attributes.description));
        ps.setString(i++,toUpper(s.sourceID));
        ps.setDouble(i++, s.attributes.speedlimit_kph);
        ps.setDouble(i++, s.attributes.speedlimit_mph());

        ps.setDate(i++, newDate(s.attributes.count.getTime()));
        ps.setInt(i++,s.attributes.count.adt());
        ps.setDouble(i++,s.attributes.count.pctcv);
        ps.setDouble(i++,s.attributes.count.speed85pct);


        // Geometry is sent as linestring text built from lat/lng vertices, the same form
        // toSegment25 parses back.
        List<double[]> ll = toLatLngVertices(s);
        if(ll.size()>=2){
            String geom = SimpleFeaturesSQL.LINESTRING.toString(ll);
            ps.setString(i++,geom);
        } else
            ps.setString(i++,null);
    }

    /**
     * Appends one segment per remaining row, leaving the result set exhausted.
     */
    private void toSegment25(ResultSet rs,GCNetworkSegmentList result) throws Exception {
        while (rs.next())
            result.add(toSegment25(rs));
    }

    private GCNetworkSegment toSegment25(ResultSet rs) throws Exception {
        return toSegment25(rs,0);
    }

    /**
     * Reads 25 columns starting after startFieldID, so with 10 the ID comes from column 11 and
     * geometry from column 35. Columns 2, 4 and 20 of the block are not read; endpoints receive
     * only their IDs, and a null geometry column leaves the segment with no points.
     */
    protected GCNetworkSegment toSegment25(ResultSet rs,int startFieldID) throws Exception {
        GCNetworkSegment result = new GCNetworkSegment(rs.getLong(startFieldID+1));
        result.owner = rs.getLong(startFieldID+3);
        result.created = getTimestamp(rs,startFieldID+5);
        result.setLevel(rs.getInt(startFieldID+6));
        result.attributes.regionname = Nullifier.nullify(rs.getString(startFieldID+7));
        result.getOrigin().setID(rs.getLong(startFieldID+8));
        result.setOriginLeg(rs.getInt(startFieldID+9));
        result.getDestination().setID(rs.getLong(startFieldID+10));
        result.setDestinationLeg(rs.getInt(startFieldID+11));
        result.attributes.surfaceWidth = rs.getInt(startFieldID+12);
        result.setLengthM(rs.getLong(startFieldID+13));
        result.attributes.surfaceType = rs.getString(startFieldID+14);
        result.attributes.lanes = rs.getInt(startFieldID+15);
        result.attributes.pathname = rs.getString(startFieldID+16);
        result.attributes.description = rs.getString(startFieldID+17);
        result.sourceID = rs.getString(startFieldID+18);
        result.attributes.speedlimit_kph = rs.getDouble(startFieldID+19);
        // skipped 20: speedlimit_mph
        result.attributes.count.setDate(getDate(rs,startFieldID+21));
        // The stored count goes into count.value directly, while inserts bind count.adt() in this
        // position.
        result.attributes.count.value = rs.getInt(startFieldID+22);
        result.attributes.count.pctcv = rs.getDouble(startFieldID+23);
        result.attributes.count.speed85pct = rs.getDouble(startFieldID+24);

        String line = rs.getString(startFieldID+25);
        if (line!=null) {
            List<double[]> latlngs = SimpleFeaturesSQL.LINESTRING.parseLatLng(line);
            result.setPoints(latlngs);
        }
        return result;
    }
}
