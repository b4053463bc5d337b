/*
 * Base for tables stored once per network. A table name is the network's state ID, an underscore
 * and the subclass's TABLE, and SQL text comes from factory.sql by numeric statement ID. Every
 * method that opens a connection with factory.connect hands it back through factory.release in a
 * finally block. Subclasses share chain listing, deletes, geometry and source-ID updates and lazy
 * table creation. Per-item attribute storage is forwarded to a PsRecordAttributesImpl.
 */
package solvedex.opengeodb.psimpl;

import com.ixnovia.apputils.jdbc.PooledConnection;

import solvedex.opengeodb.OpenGeoNetworkID;
import solvedex.opengeodb.OpenNetworkImportEvent;
import solvedex.traffic.formats.LatLongCoordinate;
import solvedex.traffic.formats.operators.UnaryStringOperators;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.ogc.SimpleFeaturesSQL;

public abstract class PsAbstractDBImpl {
  protected final PsOpenGeoDBFactory factory;
  protected final String TABLE;  
  protected final String GENERATOR;
  /**
   * Created in the constructor with a reference to this object, so the attribute methods below
   * always have a target.
   */
  private PsRecordAttributesImpl recAttributes;
  protected PsAbstractDBImpl(PsOpenGeoDBFactory f, String ta, String gen) {
    this.factory = f;
    this.TABLE = ta;
    this.GENERATOR = gen;
    this.recAttributes = new PsRecordAttributesImpl(this); // always an object even if no attributes are used by derived classes
  }
  /**
   * Runs statement 10. Each row gives a chain ID, a record count, and the earliest and latest
   * timestamps as epoch milliseconds, with 0 when a timestamp is null.
   */
  public final List<OpenNetworkImportEvent> getChains(OpenGeoNetworkID networkID) throws Exception {
    List<OpenNetworkImportEvent> result = new ArrayList<>();
    PooledConnection conn = factory.connect();
    PreparedStatement ps = null;    
    try {     
      String sql = getSql(10, networkID);
      ps = conn.prepareStatement(sql);
      ResultSet rs = ps.executeQuery();         
      while (rs.next()) {
        OpenNetworkImportEvent e = new OpenNetworkImportEvent(TABLE);
        e.chainID = rs.getString(1);
        e.records = rs.getInt(2);
        e.mintime = getTimestamp(rs,3);
        e.maxtime = getTimestamp(rs,4);
        result.add(e);
      }
    } finally {
      factory.release(conn, ps, null);
    }
    return result;
  }
  protected String toUpper(Object value) {
    if (value == null) return null;
    // null gives null; any other value is turned to text and passed through uppercaseTrimNullify.
    return UnaryStringOperators.uppercaseTrimNullify.apply(value.toString());
  }  
  protected Timestamp newTimestamp(long time) {
    return new Timestamp(time);
  }
  protected java.sql.Date newDate(long time) {
    return new java.sql.Date(time);
  }
  protected static long getTimestamp(ResultSet rs, int index) throws Exception {
    Timestamp result = rs.getTimestamp(index);
    // A null column becomes 0, so callers always get a long.
    return (result != null)? result.getTime() : 0; 
  } 
  protected long getDate(ResultSet rs, int index) throws Exception {
    java.sql.Date result = rs.getDate(index);
    return (result != null)? result.getTime() : 0;  
  }
  protected long GEN_ID(PooledConnection conn, int number) throws Exception {
    // Delegates to the pooled connection with this table's generator name and passes number
    // unchanged.
    return conn.GEN_ID(GENERATOR, number);
  }  
  protected abstract String[] getCreateTables(OpenGeoNetworkID networkID);
  // return true when the table had to be created for lazy initialization
  public boolean lazyCreate(OpenGeoNetworkID networkID) throws Exception {
    // With state ID "CA" and TABLE "stations", this gives "CA_stations".
    final String table = networkID.getStateID() + "_" + TABLE;
    boolean tableExists = factory.checkIfTableExists(table);
    int created = 0;
    boolean didCreateGeoIndex = false;
    boolean didExecDDL = false;
    // An existing table is left untouched. Only a missing table runs the statements from
    // getCreateTables, in array order.
    if (!tableExists) { // then we need to auto create it
      String[] sqls = this.getCreateTables(networkID);
      for (String sql: sqls) {
        didExecDDL = factory.execDDL(sql);
        created++;
      }
      // only execute the GEO index immediately after table creation, on a table with a geometry
      if (sqls.length > 0 && sqls[0].contains("lrs_geom")) {
        didCreateGeoIndex = factory.createGeoIndex(table);
      }
      // the key generator of the new table's records (shared by the tables that name it)
      if (GENERATOR != null) {
        factory.execDDL("CREATE SEQUENCE IF NOT EXISTS " + GENERATOR);
      }
    }
    // The result tells whether any create statements were run, not whether they succeeded. An
    // empty statement array returns false even when the table was missing.
    return created > 0;
  }
  protected String getComplexSQL(String sqlRaw, OpenGeoNetworkID networkID) {
    // Replaces every occurrence of {0} with the state ID and every {1} with orgID.
    return sqlRaw.replace("{0}",networkID.getStateID())
    .replace("{1}",Long.toString(networkID.orgID));
  }
  protected String getSql(int id, OpenGeoNetworkID networkID) {    
    final String table = networkID.getStateID() + "_" + TABLE;
    // The SQL catalogue receives the per-network table name and the orgID for the statement it
    // returns.
    return factory.sql.getSql(id, table, networkID.orgID);
  }

  final protected List<double[]> toLatLngVertices(Iterable<LatLongCoordinate> geometry) {
    ArrayList<double[]> result = new ArrayList<>();
    for (LatLongCoordinate llc : geometry) result.add(llc.toLatLngHeight());
    return result;
  }
  protected String toPOLYGON(Iterable<LatLongCoordinate> coords) {
    List<double[]> latlngPoints = new ArrayList<>();
    for (LatLongCoordinate c : coords) latlngPoints.add(c.toLatLngHeight());
    return SimpleFeaturesSQL.POLYGON.toString(latlngPoints);
  }
  /**
   * Opens its own connection and returns true when at least one row was deleted.
   */
  final public boolean deleteItem(OpenGeoNetworkID networkID, long ID) throws Exception {
    PooledConnection conn = factory.connect();  
    try {
      return deleteItem(conn, networkID,ID) > 0;
    } finally {
      factory.release(conn, null, null);
    }
  }
  /**
   * Uses the caller's connection and releases only the statement, so it can run alongside other
   * work on that connection.
   */
  protected int deleteItem(PooledConnection conn, OpenGeoNetworkID networkID, long ID) throws Exception {
    PreparedStatement ps = null;
    try {
      String sql = getSql(6, networkID); // id = 6
      ps = conn.prepareStatement(sql);
      ps.setLong(1, ID);
      return ps.executeUpdate();
    } finally {
      factory.release(null, ps, null);
    }
  }
  public final int deleteAll(OpenGeoNetworkID networkID, String chainID) throws Exception {
    PooledConnection conn = factory.connect();  
    try {
      return deleteFromChain(conn, networkID, chainID);
    } finally {
      factory.release(conn, null, null);
    }
  }
  protected int updateGeometry(OpenGeoNetworkID networkID, long ID, String geom) throws Exception {
    PooledConnection conn = factory.connect();  
    PreparedStatement ps = null;
    try {
      // Statement 11 takes the geometry text as parameter 1 and the record ID as parameter 2.
      String sql = getSql(11, networkID);
      ps = conn.prepareStatement(sql);
      if (geom != null) ps.setString(1,geom);
      else ps.setString(1,null);
      ps.setLong(2, ID);      
      return ps.executeUpdate(); 
    } finally {
      factory.release(conn, ps, null);
    }
  }  
  protected int deleteFromChain(PooledConnection conn, OpenGeoNetworkID networkID, String chainID) throws Exception {
    String sql1 = getSql(8, networkID);
    String sql2 = getSql(9, networkID);
    PreparedStatement ps = null;   
    try {
      // A null chainID selects statement 9, which has no parameters. Any other chainID selects
      // statement 8 with the chain ID bound.
      if (chainID == null) {
        ps = conn.prepareStatement(sql2);
      } else {
        ps = conn.prepareStatement(sql1);
        ps.setString(1,chainID);
      }
      return ps.executeUpdate();
    } finally {
      factory.release(null, ps, null);
    }
  }

  public int updateSourceID(OpenGeoNetworkID networkID, long ID, String newName) throws Exception {
    PooledConnection conn = factory.connect();  
    PreparedStatement ps = null;
    try {
      // Statement 12 takes the new name as parameter 1 and the record ID as parameter 2, and
      // returns the number of rows updated.
      String sql = getSql(12, networkID);
      ps = conn.prepareStatement(sql);
      ps.setString(1, newName);
      ps.setLong(2, ID);
      return ps.executeUpdate();        
    } finally {
      this.factory.release(conn,ps,null);
    }
  }

  protected String toLIKE(String value) {
    // Wraps the value in % so that a LIKE pattern matches it anywhere in a column.
    return "%" + value + "%";
  }
  protected void throwRecordNotFound(String recType, Object info) throws Exception {
    throw new Exception(recType + " record not found " + info);  
  }
  /**
   * The four attribute methods forward their arguments unchanged to recAttributes.
   */
  public Map<String,Map<String,Object>> getAllItemInfo(OpenGeoNetworkID networkID, long ID) throws Exception {
    return recAttributes.getAllItemInfo(networkID,ID);
  }
  public Map<Long,Map<String,Map<String,Object>>> getAllItemInfo(OpenGeoNetworkID networkID, List<Long> IDs) throws Exception {
    return recAttributes.getAllItemInfo(networkID,IDs);
  }
  public Map<String,Object> getItemInfo(OpenGeoNetworkID networkID, long ID, String itemID) throws Exception {
    return recAttributes.getItemInfo(networkID, ID, itemID);
  }
  public int storeItemInfo(OpenGeoNetworkID networkID, long ID, String itemID, Map<String,Object> values) throws Exception {
    return recAttributes.storeItemInfo(networkID, ID, itemID, values);
  }
  public int deleteItemInfo(OpenGeoNetworkID networkID, long ID, String itemID) throws Exception {
    return recAttributes.deleteItemInfo(networkID, ID, itemID);
  }
}
