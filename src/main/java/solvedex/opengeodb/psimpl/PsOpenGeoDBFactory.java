/*
 * Builds one instance of each database-backed store and passes itself to each one, so all of them
 * share its connection access, SQL catalog, key generator, spatial resource and data directory.
 * Connections are borrowed and returned through DataSourceManager under the configured alias.
 * Helper methods check for, drop and index tables by running DDL text. Network queries are created
 * by reflection from two type IDs and receive this factory and a shared GeoJSON printer.
 */
package solvedex.opengeodb.psimpl;

import com.ixnovia.apputils.jdbc.DataSourceManager;
import com.ixnovia.apputils.jdbc.PooledConnection;
import com.ixnovia.apputils.jdbc.SpatialQueryResource;

import solvedex.opengeodb.OpenGeoNetworkID;
import solvedex.opengeodb.PsIntersections;
import solvedex.opengeodb.PsNetworkAreas;
import solvedex.opengeodb.PsOpenGeoFactory;
import solvedex.opengeodb.PsOpenNetworkOperations;
import solvedex.opengeodb.PsPoints;
import solvedex.opengeodb.PsPropertyAddresses;
import solvedex.opengeodb.PsRouteGroups;
import solvedex.opengeodb.PsRoutes;
import solvedex.opengeodb.PsSegments;
import solvedex.opengeodb.PsSegmentsWithStatistics;
import solvedex.opengeodb.PsStations;
import solvedex.opengeodb.PsStatistics;
import solvedex.opengeodb.io.GCNetworkObjectGeoJsonPrinter;
import solvedex.opengeodb.queries.NetworkQuery;
import solvedex.traffic.network.GCNetworkObject;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.function.DoubleUnaryOperator;
import java.util.function.LongSupplier;

public class PsOpenGeoDBFactory implements PsOpenGeoFactory {

    protected final PsStationsDBImpl stations;
    protected final PsPointsDBImpl points;
    protected final PsSegmentsDBImpl segments;
    protected final PsStatisticsDBImpl statistics;
    protected final PsRoutesDBImpl    routes;
    protected final PsRouteGroupsDBImpl routegroups;
    protected final PsNetworkAreasDBImpl regions;
    protected final PsPropertyAddressesDBImpl propertyaddresses;
    protected final PsUrbanAreasDBImpl urbanareas;
    protected final PsIntersectionsDBImpl intersections;
    protected final PsSegmentsWithStatisticsDBImpl segmentswithstatistics;
    
    /**
     * Divides its input by 1000, so 2500.0 becomes 2.5.
     */
    protected final DoubleUnaryOperator kludgeSpatialDistance = new KludgeSpatialDistanceCorrection();

    private final String DB_ALIAS;
    private final SpatialQueryResource spatialResource;
    private final LongSupplier keyGenerator;
    private final File dataDir;
    
    protected final PsOpenGeoDBSQL sql;

    /**
     * sql is assigned before any store is built, so it is already set when each store receives the
     * factory.
     */
    public PsOpenGeoDBFactory(String dbAlias, String spatialClassName, LongSupplier _keyGenerator, File dataDir ) throws Exception {
        DB_ALIAS = dbAlias;
        keyGenerator = _keyGenerator;
        this.dataDir = dataDir;
        // spatialClassName must name a SpatialQueryResource with a public no-argument constructor,
        // or construction of the factory fails with an exception.
        spatialResource = (SpatialQueryResource)Class.forName(spatialClassName).getConstructor().newInstance();
        sql = new PsOpenGeoDBSQL();
        stations = new PsStationsDBImpl(this);
        points = new PsPointsDBImpl(this);
        segments = new PsSegmentsDBImpl(this);
        statistics = new PsStatisticsDBImpl(this);
        routes = new PsRoutesDBImpl(this);
        routegroups = new PsRouteGroupsDBImpl(this);
        regions = new PsNetworkAreasDBImpl(this);
        propertyaddresses = new PsPropertyAddressesDBImpl(this);
        urbanareas = new PsUrbanAreasDBImpl(this);
        intersections = new PsIntersectionsDBImpl(this);
        segmentswithstatistics = new PsSegmentsWithStatisticsDBImpl(this);
        // networkOps is assigned last; it is declared at the end of the class and is not final.
        networkOps = new PsOpenNetworkOperationsDBImpl(this);
    }

    @Override
    public PsStations getPsStations() { return stations;}

    @Override
    public PsPoints getPsPoints() {
        return points;
    }

    @Override
    public PsSegments getPsSegments() {
        return segments;
    }

    @Override
    public PsStatistics getPsStatistics() {
        return statistics;
    }

    @Override
    public PsRoutes getPsRoutes() {
        return routes;
    }

    @Override
    public PsRouteGroups getPsRouteGroups() {
        return routegroups;
    }

    @Override
    public PsNetworkAreas getPsRegions() {
        return regions;
    }

    @Override
    public PsPropertyAddresses getPsPropertyAddresses() {
        return propertyaddresses;
    }

    @Override
    public PsNetworkAreas getPsUrbanAreas() {
        return urbanareas;
    }

    @Override
    public PsIntersections getPsIntersections() {
        return intersections;
    }

    @Override
    public PsSegmentsWithStatistics getPsSegmentsWithStatistics() {
        return segmentswithstatistics;
    }

    @Override
    public PsOpenNetworkOperations getNetworkOperations() { return networkOps;}
    
    /**
     * Each call borrows a connection keyed by this factory and alias; callers pass null to release
     * when there is no result set.
     */
    protected PooledConnection connect() throws Exception {return DataSourceManager.get(this, DB_ALIAS);}
    protected void release(PooledConnection conn, Statement ps, ResultSet rs) {DataSourceManager.release(conn,ps,rs);}

    protected boolean checkIfTableExists(String table) throws Exception {
        // to_regclass yields NULL when no relation named public.<table> exists, so a non-null
        // value means the table is present; the name is concatenated into the SQL as is.
        String sql = "SELECT to_regclass('public."+table+"');";
        PooledConnection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // Unlike the other helpers, connect is called inside the try block, so release also
            // runs when connect throws.
            conn = connect();
            ps = conn.prepareStatement(sql);
            rs = ps.executeQuery();
            rs.next();
            String value = rs.getString(1);
            return (value!=null);
        } finally {
            release(conn, ps, rs);
        }
    }

    protected boolean createGeoIndex(String table) throws Exception {
        // The index name is the table name plus "_geom_idx", so "x_segments" gives
        // "x_segments_geom_idx", built with GIST on lrs_geom.
        String sql = "CREATE INDEX "+table+"_geom_idx ON "+table+" USING GIST (lrs_geom);";
        return execDDL(sql);
    }

    protected void dropTable(String table) throws Exception {
        // Plain DROP TABLE without IF EXISTS, so a missing table makes the statement fail.
        execDDL("DROP TABLE "+table);
    }

    protected boolean execDDL(String sql) throws Exception {
        PooledConnection conn = connect();
        PreparedStatement ps = null;
        try {
            ps = conn.prepareStatement(sql);
            // execute returns true only when the statement produces a result set, so DDL normally
            // yields false even when it succeeds.
            return ps.execute();
        } finally {
            release(conn, ps, null);
        }
    }

    /**
     * Uniqueness of IDs rests entirely on the supplied generator.
     */
    public long nextID() {return keyGenerator.getAsLong();}

    public SpatialQueryResource getSpatialResource() { return spatialResource;}

    protected File getDataDir() { return dataDir;}

    /**
     * One printer is shared by every query this factory creates.
     */
    private final GCNetworkObjectGeoJsonPrinter geojson = new GCNetworkObjectGeoJsonPrinter();

    // the query class is looked up by name from the two type IDs
    @Override
    public NetworkQuery<? extends GCNetworkObject> createNetworkQuery(String leftTypeID, String rightTypeID, OpenGeoNetworkID networkID) throws Exception {
        // For example, types "a" and "b" load solvedex.opengeodb.queries.a_b, which needs a public
        // no-argument constructor; init must run before the query is returned.
        String className = "solvedex.opengeodb.queries."+leftTypeID+"_"+rightTypeID;
        NetworkQuery<? extends GCNetworkObject> result = (NetworkQuery<? extends GCNetworkObject>)Class.forName(className).getConstructor().newInstance();
        result.init(leftTypeID, rightTypeID, networkID, this, geojson);
        return result;
    }

    /**
     * As an inner class, each instance holds a reference to its factory.
     */
    public class KludgeSpatialDistanceCorrection implements DoubleUnaryOperator {

        @Override
        public double applyAsDouble(double operand) {
            return (operand/1000.0);
        }
        
    }

    private PsOpenNetworkOperationsDBImpl networkOps;

}
