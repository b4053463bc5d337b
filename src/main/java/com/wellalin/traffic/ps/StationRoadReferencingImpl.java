package com.wellalin.traffic.ps;

import bias.security.User;

import com.wellalin.traffic.WimnetServiceImpl;
import com.wellalin.traffic.common.Road;
import com.wellalin.traffic.common.RoadLink;
import com.wellalin.traffic.common.RoadSystemCode;
import com.wellalin.traffic.common.RouteList;
import com.wellalin.traffic.common.StationFieldEnum;
import com.wellalin.traffic.common.StationList;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.filters.VehicleFilter;
import com.ixnovia.apputils.jdbc.PooledConnection;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

class StationRoadReferencingImpl implements PsRoadReferencing.PsStationRoadReferencing {

  private PsSite psSite;
  private StandardPsRoadReferencing rr;
  private File routeFolder; // route folder

  public StationRoadReferencingImpl(StandardPsRoadReferencing rr, PsSite psStation) throws Exception {
    this.rr = rr;
    this.psSite = psStation;
  }

  protected void init(WimnetServiceImpl service) throws Exception {
    routeFolder = service.getConfiguration().getRoutesFolder();
  }

  @Override
  public StationList getStationsOnRoad(String roadName) throws Exception {
    StationList result = new StationList();
    psSite.getStations(PsSiteSearchKey.BY_ROADNAME, roadName, false, false, -1, result);
    return result;
  }

  @Override
  public StationList getStationsOnRoute(String routeId) throws Exception {
    StationList result = new StationList();
    psSite.getStations(PsSiteSearchKey.BY_ROUTE, routeId, false, false, -1, result);
    return result;
  }

  /**
   * Returns all the links on a route, with the count of stations on each section
   * @param routeNumber the route to get the sections
   * @return a list of road sections
   */
  @Override
  public List<RoadLink> getLinksOnRoute(String routeNumber) throws Exception {

    // for each of the sections on the route record the number of stations
    HashMap<String, Integer> countOfStations = new HashMap<String, Integer>();

    // get all the stations on the route
    StationList stations = new StationList();
    psSite.getStations(PsSiteSearchKey.BY_ROUTE, routeNumber, false, false, -1, stations);

    // for each station, if we don't have the LRSId on the map, put it with the value 1
    // if we find it, add 1 to the value
    for (int i = 0; i < stations.size(); i++) {
      TrafficMonitoringStation station = stations.get(i);

      String lrsId = station.getLRSId();
      Integer countStations = countOfStations.get(lrsId);
      if (countStations == null) {
        countOfStations.put(lrsId, 1);
      } else {
        int newCount = countStations.intValue() + 1;
        countOfStations.put(lrsId, newCount);
      }
    }

    // now load from the map into the RoadwaySections list
    ArrayList<RoadLink> result = new ArrayList<RoadLink>();

    Iterator<Map.Entry<String, Integer>> it = countOfStations.entrySet().iterator();
    while (it.hasNext()) {
      Map.Entry<String, Integer> e = it.next();
      RoadLink roadwaySection = new RoadLink();
      roadwaySection.setClientId(e.getKey());
      // The station count is stored in the road_id field. Callers read it back from there.
      roadwaySection.setRoad_id(e.getValue());
      result.add(roadwaySection);
    }
    return result;
  }

  @Override
  public Iterable<Road> getRoads() throws Exception {
    RouteList result = new RouteList();
    getRoadOrRouteList_FromSITES(StationFieldEnum.road, result);
    return result;
  }

  /**
   * Gets a list of ALL routes in the DB (based on station records) and the number of stations on each
   * @return  a list of Routes and their stations
   */
  @Override
  public RouteList getRoutesWithStations() throws Exception {
    RouteList result = new RouteList();
    // get all the route names, id and count of stations, from the DB
    getRoadOrRouteList_FromSITES(StationFieldEnum.route, result);
    // get all the DISTINCT LRS on the route, from the DB
    addCountLRSSections_FromSITES(StationFieldEnum.route, result);

    // mark the routes that have a file in the routes folder as registered
    for (Road road : result) {
      if (road.getClientId() != null) {
        File file = getRouteFile(road.getClientId());
        // A route counts as registered when a file named after its id, in upper case, exists in
        // the routes folder.
        if (file != null && file.isFile() && file.exists()) {
          road.registered = true;
        }
      }
    }
    return result;
  }

  /**
   * Returns all the registered routes, one for each file in the routes folder.
   */
  @Override
  public RouteList getRoutesRegistered() throws Exception {
    RouteList result = new RouteList();
    // listFiles returns null if the folder is missing or unreadable, which makes the loop throw.
    // Every entry is read as a route file.
    File[] file = routeFolder.listFiles();
    for (File rtFile : file) {
      Road route = new Road();
      load(rtFile, route);
      result.add(route);
    }
    return result;
  }

  private File getRouteFile(String routeID) {
    if (routeID == null) {
      routeID = "";
    }
    // Names are upper-cased so that lookups match the names registerRoute writes. A null id
    // resolves to the folder itself, which is not a file.
    return resolveInRouteFolder(routeID.toUpperCase());
  }

  /**
   * Returns the file for the given name in the routes folder, or null if the name leads outside that folder.
   */
  private File resolveInRouteFolder(String name) {
    File file = new File(routeFolder, name);
    try {
      // The canonical-path check rejects names such as "../x" that would resolve outside the
      // routes folder. Resolution errors also return null.
      if (file.getCanonicalFile().toPath().startsWith(routeFolder.getCanonicalFile().toPath())) {
        return file;
      }
    } catch (IOException e) {
    }
    return null;
  }

  /**
   * Get one route's details.
   *
   * @param routeID name. If there was no route for this id, this returns an empty route instead of null.
   */
  @Override
  public Road getRoute(String routeID) throws Exception {
    Road result = new Road();
    File file = getRouteFile(routeID);
    if (file == null || !file.exists()) {
      return result;
    }

    load(file, result);
    return result;
  }

  /**
   * The file layout is four lines: client id, description, road system code and route number, in
   * the order registerRoute writes them.
   */
  private void load(File file, Road result) throws Exception {
    BufferedReader br = new BufferedReader(new FileReader(file));
    try {
      result.setClientId(br.readLine());
      result.setDescription(br.readLine());
      RoadSystemCode roadSystem = new RoadSystemCode(br.readLine(), "NULL");
      result.getRouteNumber().set(roadSystem, null);
      result.getRouteNumber().setNumber(br.readLine());
      result.registered = true;
    } finally {
      br.close();
    }
  }

  @Override
  public void registerRoute(Road road) throws Exception {

    String name = road.getRouteNumber().getId().trim();
    if (name.length() == 0) {
      return;
    }

    // Writing the file replaces any existing registration for the same upper-cased name.
    File file = resolveInRouteFolder(name.toUpperCase());
    if (file == null) {
      throw new IllegalArgumentException("Invalid route name: " + name);
    }

    PrintWriter out = new PrintWriter(file);

    try {
      out.println(noNull(road.getClientId()));
      out.println(noNull(road.getDescription()));
      out.println(noNull(road.getRouteNumber().getSystemCode().getId()));
      // Like the other lines, this one is passed through noNull, so a null number is written
      // as an empty line.
      out.println(noNull(road.getRouteNumber().getNumberAsStr()));
    } finally {
      out.flush();
      out.close();
    }

  }

  private String noNull(Object value) {
    return value != null ? value.toString().trim() : "";
  }

  /**
   * @return all the section codes that appear in any station
   */
  @Override
  public List<RoadLink> getAllSections() throws Exception {
    ArrayList<RoadLink> result = new ArrayList<RoadLink>();
    String SQL = "SELECT DISTINCT " + StationFieldEnum.LRSId.dbFieldName + " FROM sites ORDER BY " + StationFieldEnum.LRSId.dbFieldName;
    PooledConnection conn = rr.getPooledConnection(null);
    PreparedStatement ps = null;
    ResultSet rs = null;
    try {
      ps = conn.prepareStatement(SQL);
      rs = ps.executeQuery();
      while (rs.next()) {
        RoadLink section = new RoadLink();
        section.setClientId(rs.getString(1));
        result.add(section);
      }
    } finally {
      rr.release(conn, ps, rs);
    }
    return result;
  }

  /**
   * Gets a distinct list of the Route names (and number of stations) in a Station Group
   *
   * @param groupId the id (name) of the SG
   * @return the iterable list of routes
   */
  @Override
  public RouteList getRoutesInStationGroup(String groupId) throws Exception {
    return getRoutesOrRoutesInStationGroup(StationFieldEnum.route, groupId);
  }

  /**
   * Gets a distinct list of the Route names (and number of stations) in the given city
   *
   * @param cityName a city name
   * @return a list of Routes in the given city
   */
  @Override
  public RouteList getRoutesInCity(String cityName) throws Exception {

    final StationFieldEnum field = StationFieldEnum.route;

    RouteList result = new RouteList();
    String SQL = "SELECT s." + field.dbFieldName + ", COUNT(s.site_id)" +
            " FROM sites s WHERE s." + StationFieldEnum.city.dbFieldName +
            " = ? GROUP BY s." + field.dbFieldName + " ORDER BY s." + field.dbFieldName;

    PooledConnection conn = rr.getPooledConnection(null);
    PreparedStatement ps = null;
    ResultSet rs = null;
    try {
      ps = conn.prepareStatement(SQL);
      ps.setString(1, cityName);
      rs = ps.executeQuery();
      while (rs.next()) {
        Road road = new Road();
        road.setClientId(rs.getString(1));
        road.setDescription(rs.getString(1));
        road.setNumberOfStations(rs.getInt(2));
        result.add(road);
      }
    } finally {
      rr.release(conn, ps, rs);
    }

    return result;
  }

  /**
   * Gets a distinct list of the Road names (and number of stations)
   *
   * @param groupId the id (name) of the SG
   * @return a list of the roads
   */
  @Override
  public RouteList getRoadsInStationGroup(String groupId) throws Exception {
    final RouteList result = getRoutesOrRoutesInStationGroup(StationFieldEnum.road, groupId);
    return result;
  }

  /**
   * Gets a distinct list of the Road or Route names (and number of stations) for the given Station Group
   *
   * @param groupId the name (id) of the SG
   * @return a list of roads
   */
  private RouteList getRoutesOrRoutesInStationGroup(StationFieldEnum field, String groupId) throws Exception {

    RouteList result = new RouteList();
    String SQL = "SELECT s." + field.dbFieldName + ", COUNT(s.site_id)" +
            " FROM sites s, sites_sitegroups ssg WHERE s.site_id = ssg.site_id AND ssg.sg_name = ?" +
            " GROUP BY s." + field.dbFieldName + " ORDER BY s." + field.dbFieldName;
    PooledConnection conn = rr.getPooledConnection(null);
    PreparedStatement ps = null;
    ResultSet rs = null;
    try {
      ps = conn.prepareStatement(SQL);
      ps.setString(1, groupId);
      rs = ps.executeQuery();
      while (rs.next()) {
        Road route = new Road();
        route.setClientId(rs.getString(1));
        route.setDescription(rs.getString(1));
        route.setNumberOfStations(rs.getInt(2));
        result.add(route);
      }
    } finally {
      rr.release(conn, ps, rs);
    }

    return result;
  }

  /**
   * Populates all the Roads/Routes in a RouteList object from the DB. This does not set the
   * NumberOfSections; that is done by addCountLRSSections_FromSITES
   *
   * @param field whether to get Roads or Routes
   * @param result the destination list
   */
  private void getRoadOrRouteList_FromSITES(StationFieldEnum field, RouteList result) throws Exception {
    // The query text comes from resource 212, with the road or route column substituted in. It
    // must return the name first and the station count second.
    String SQL = QueryStringResource.formatQuery(212, new String[]{field.dbFieldName});
    PooledConnection conn = rr.getPooledConnection(null);
    PreparedStatement ps = null;
    ResultSet rs = null;
    try {
      ps = conn.prepareStatement(SQL);
      rs = ps.executeQuery();
      while (rs.next()) {
        Road road = new Road();
        road.setClientId(rs.getString(1));
        road.setDescription(rs.getString(1));
        road.setNumberOfStations(rs.getInt(2));
        result.add(road);
      }
    } finally {
      rr.release(conn, ps, rs);
    }

  }

  /**
   * Adds the count of distinct LRS for a given road/route system to a list of roads
   * @param field the LRS field, either Road or Route
   * @param result the list to add it to
   */
  private void addCountLRSSections_FromSITES(StationFieldEnum field, RouteList result) throws Exception {
    // Results are matched by client id. Names returned by the query that are absent from the list
    // are ignored.
    HashMap<String, Road> s = new HashMap<String, Road>();
    for (Road r : result){
      if (r.getClientId() != null){
        s.put(r.getClientId(), r);
      }
    }

    String SQL = "SELECT " + field.dbFieldName +
            ", COUNT(DISTINCT(" + StationFieldEnum.LRSId.dbFieldName + "))" +
            " FROM sites GROUP BY " + field.dbFieldName + " ORDER BY " + field.dbFieldName;
    PooledConnection conn = rr.getPooledConnection(null);
    Statement ps = null;
    ResultSet rs = null;
    try {
      ps = conn.createStatement();
      rs = ps.executeQuery(SQL);
      while (rs.next()) {
        Road road = s.get(rs.getString(1));
        if (road != null){
          road.setNumberOfSections(rs.getInt(2));
        }
      }
    } finally {
      rr.release(conn, ps, rs);
    }

  }

  /**
   * Changes the name of a road, that is, changes the road field to a new name, for all stations that have the old name.
   *
   * @return the number of stations changed.
   */
  @Override
  public int changeRoadNames(User user, String oldName, String newName) throws Exception {
    return changeAllMatchingFieldValues(user, oldName, newName, StationFieldEnum.road);
  }

  /**
   * Changes the name of a route, that is, changes the route field to a new name, for all stations that have the old name.
   *
   * @return the number of stations changed.
   */
  @Override
  public int changeRouteNames(User user, String oldName, String newName) throws Exception {
    return changeAllMatchingFieldValues(user, oldName, newName, StationFieldEnum.route);
  }

  /**
   * Changes the name of a section, that is, changes the section to a new name, for all stations that have the old name.
   *
   * @return the number of stations changed.
   */
  @Override
  public int changeLRSSectionId(User user, String oldName, String newName) throws Exception {
    return changeAllMatchingFieldValues(user, oldName, newName, StationFieldEnum.LRSId);
  }

  @Override
  public int swapRouteForRoad(User user, String roadName) throws Exception {
    return swapRouteForRoad2(user, StationFieldEnum.road, roadName, StationFieldEnum.route);
  }

  private int swapRouteForRoad2(User user, StationFieldEnum srcField, String srcFieldValue,
                                StationFieldEnum destField) throws Exception {
    // Moves the road value into the route column and blanks the road, for every station with the
    // given road. The return value is the number of rows changed.
    String SQL = "UPDATE sites SET " + destField.dbFieldName + " = " + srcField.dbFieldName +
            ", " + srcField.dbFieldName + " = ''" +
            " WHERE " + srcField.dbFieldName + " = ?";
    PooledConnection conn = rr.getPooledConnection(user);
    PreparedStatement ps = null;
    try {
      ps = conn.prepareStatement(SQL);
      ps.setString(1, srcFieldValue);
      return ps.executeUpdate();
    } finally {
      rr.release(conn, ps, null);
    }

  }

  private int changeAllMatchingFieldValues(User user, String oldName, String newName, StationFieldEnum field) throws Exception {
    // The column name comes from the enum, and only the values are bound as parameters.
    String SQL = "UPDATE sites SET " + field.dbFieldName + " = ? WHERE " + field.dbFieldName + " = ?";
    PooledConnection conn = rr.getPooledConnection(user);
    PreparedStatement ps = null;
    try {
      ps = conn.prepareStatement(SQL);
      ps.setString(1, newName);
      ps.setString(2, oldName);
      return ps.executeUpdate();
    } finally {
      rr.release(conn, ps, null);
    }
  }

  /**
    * Gets all the stations on the LRS sections selected by the filter and passes them to it.
    * @param out the vehicleFilter receiving the stations
    * @param extendedProperties whether to attach extended properties to stations
    * @param attachLocations whether to attach locations to the stations
    * @return the number of stations found
    */
  @Override
  public int getAllStationsOnLRS(VehicleFilter out, boolean extendedProperties, boolean attachLocations) throws Exception {
    // The search key comes from the filter, so null is passed as the search value.
    return rr.getPs().getPsSite().getStations(PsSiteSearchKey.BY_LRSON, null, extendedProperties, attachLocations, -1, out);
  }



}
