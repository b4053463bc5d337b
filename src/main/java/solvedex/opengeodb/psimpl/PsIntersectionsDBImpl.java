/*
 * Treats intersections as station records of type 3 kept in the station table, so no table or
 * generator of its own is passed to the base class. Adds, radius searches and single lookups go
 * through factory.stations. The full and by-region listings run statements 112 and 111 against the
 * station table and load the rows with PsStationsDBImpl.loadStation30.
 */
package solvedex.opengeodb.psimpl;

import com.ixnovia.apputils.jdbc.PooledConnection;

import solvedex.opengeodb.OpenGeoNetworkID;
import solvedex.opengeodb.PsIntersections;
import solvedex.traffic.formats.CoordinateBoundingBox;
import solvedex.traffic.formats.CoordinateBoundingBoxImpl;
import solvedex.traffic.formats.CoordinateObject;
import solvedex.traffic.network.GCNetworkStation;
import solvedex.traffic.network.GCNetworkStationList;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class PsIntersectionsDBImpl extends PsAbstractDBImpl implements PsIntersections {
  protected PsIntersectionsDBImpl(PsOpenGeoDBFactory f) {
    super(f, null, null);
  }
  @Override
  public String[] getCreateTables(OpenGeoNetworkID networkID) {
    // Returns an empty array, so lazyCreate runs no statements here and returns false.
    String[] SQL = new String[0]; // this table is shared with stations
    return SQL;
  }
  /**
   * Stores the point as station type 3, using its latitude, longitude and source ID plus the
   * region name and description from its attributes. Returns the value that addStation returns.
   */
  @Override
  public long addIntersection(OpenGeoNetworkID networkID, long userID, GCNetworkStation point) throws Exception {    
    // parameters: OpenGeoNetworkID networkID, long userID, int type,double lat, double lng, String srcID, String regionName, String description
    return factory.stations.addStation(networkID, userID, 3, point.getCoordinate().latitude, 
        point.getCoordinate().longitude, 
        point.sourceID, 
        point.attributes.regionname,
        point.attributes.description);
  }
  @Override
  public GCNetworkStationList getAllIntersections(OpenGeoNetworkID networkID) throws Exception {
    GCNetworkStationList result = new GCNetworkStationList();
    PooledConnection conn = factory.connect();
    PreparedStatement ps = null;
    ResultSet rs = null;
    try {
      // The table name comes from factory.stations.TABLE, because this class's own TABLE is null.
      final String table = networkID.getStateID() + "_" + factory.stations.TABLE;
      String sql = factory.sql.getSql(112, table, networkID.orgID);
      ps = conn.prepareStatement(sql);
      rs = ps.executeQuery();
      PsStationsDBImpl.loadStation30(rs, result);
    } finally {
      factory.release(conn, ps, rs); 
    }
    return result;
  }
  @Override
  public GCNetworkStationList getAllIntersections(OpenGeoNetworkID networkID, CoordinateObject coordinate, double radiusM) throws Exception {
    // The radius search is limited to station type 3.
    return factory.stations.getAllWithinRadius(networkID, 3, coordinate, radiusM);
  }
  @Override
  public GCNetworkStationList getAllIntersections(OpenGeoNetworkID networkID, String regionName) throws Exception {
    GCNetworkStationList result = new GCNetworkStationList();
    PooledConnection conn = factory.connect();
    PreparedStatement ps = null;
    ResultSet rs = null;
    try {
      final String table = networkID.getStateID() + "_" + factory.stations.TABLE;
      String sql = factory.sql.getSql(111, table, networkID.orgID);
      ps = conn.prepareStatement(sql);
      // The region name is upper-cased and trimmed through toUpper before it is bound, and a null
      // region binds null.
      ps.setString(1,this.toUpper(regionName));
      rs = ps.executeQuery();
      PsStationsDBImpl.loadStation30(rs, result);     
    } finally {
      factory.release(conn, ps, rs); 
    }
    return result;
  }
  @Override
  public GCNetworkStation getIntersection(OpenGeoNetworkID networkID, long id, boolean verifyOrgID) throws Exception {
    // verifyOrgID is passed through to the station lookup unchanged.
    GCNetworkStation station = factory.stations.getStation(networkID, id, verifyOrgID);
    return station; 
  }
  public CoordinateBoundingBox getBounds(OpenGeoNetworkID networkID) throws Exception {
    return new CoordinateBoundingBoxImpl();
  }
}
