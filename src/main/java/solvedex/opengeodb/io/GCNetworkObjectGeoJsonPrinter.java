/*
 * Turns network objects (stations, other points, lines, segments, routes and areas) into GeoJSON
 * features and writes each one to a GeoJSONWriter, using conversion helpers inherited from
 * GCNetworkObjectToGeoJson. Each print method builds a GeoJSONElement that holds a geometry and a
 * property map, then passes both to writeFeature with the object's ID as a string. Segment
 * printing can number the segments through an IntSupplier that counts up from 1 or down from -1.
 * It can also emit one MultiPoint feature holding the chain's vertices. Only the File overload of
 * printRoute opens and closes a writer; every other method writes into a writer the caller owns.
 */
package solvedex.opengeodb.io;

import com.ixnovia.io.json.GeoJSONParser;
import com.ixnovia.io.json.GeoJSONWriter;

import solvedex.traffic.formats.CoordinateObject;
import solvedex.traffic.formats.GeoType;
import solvedex.traffic.network.GCAbstractPoint;
import solvedex.traffic.network.GCNetworkArea;
import solvedex.traffic.network.GCNetworkLine;
import solvedex.traffic.network.GCNetworkRoute;
import solvedex.traffic.network.GCNetworkSegment;
import solvedex.traffic.network.GCNetworkStation;
import solvedex.traffic.network.GCNetworkStationInfoRecord;
import solvedex.traffic.network.GCPropertyAddress;
import solvedex.traffic.network.io.GCNetworkObjectToGeoJson;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.IntSupplier;

public class GCNetworkObjectGeoJsonPrinter extends GCNetworkObjectToGeoJson {
  /**
   * Starts from the base property map for a station-type point and adds the station record's
   * descriptive fields. radiusm is added only when the radius is positive, so a zero or negative
   * radius is left out of the feature.
   */
  private Map<String,Object> createStationProperties(GCAbstractPoint point, GCNetworkStationInfoRecord attributes) {
    Map<String,Object> result = this.createProperties(point, GeoType.station);
    result.put("description", attributes.description);
    result.put("pathid",attributes.pathid);
    result.put("pathname", attributes.pathname);     
    result.put("urbanareaname", attributes.urbanareaname);    
    result.put("dirntype",attributes.dirntype);
    result.put("devtype",attributes.devtype);
    result.put("meastype",attributes.meastype);
    if (attributes.radiusM > 0) {      
      result.put("radiusm", attributes.radiusM);
    }
    return result;
  }
  /**
   * Sets only the geometry; properties are not touched here, so callers that need them fill them
   * afterwards.
   */
  private GeoJSONElement<GeoJSONParser.Point> toPoint(GCAbstractPoint p) {
    GeoJSONElement<GeoJSONParser.Point> result = new GeoJSONElement<>();
    // Latitude goes into the Point constructor first and longitude second.
    result.geo = new GeoJSONParser.Point(p.getCoordinate().getLatitude(), p.getCoordinate().getLongitude());
    return result;
  }
  
  public GeoJSONElement<GeoJSONParser.Point> stationPointToPoint(GCNetworkStation station) {
    GeoJSONElement<GeoJSONParser.Point> result = toPoint(station);
    result.properties = createStationProperties(station, station.attributes);        
    return result;
  }
  final public void printStationPoints(Iterable<GCNetworkStation> points, GeoJSONWriter writer) {
    for (GCNetworkStation station : points) {
      GeoJSONElement<GeoJSONParser.Point> element = this.stationPointToPoint(station);     
      writer.writeFeature(station.getIDAsString(), element.geo, element.properties);
    }    
  }
  final public void printPoints(Iterable<? extends GCAbstractPoint> points, GeoJSONWriter writer) {    
    for (GCAbstractPoint p : points) {
      GeoJSONElement<GeoJSONParser.Point> element = null;
      // Picks the conversion by runtime type. Stations get station properties, property addresses
      // go through the inherited addressToPoint, and any other point gets geometry only.
      if (p instanceof GCNetworkStation) {
        element = stationPointToPoint((GCNetworkStation)p);
      } else if (p instanceof GCPropertyAddress) {
        element = addressToPoint((GCPropertyAddress)p);
      }  else {
        element = toPoint(p);
      }     
      writer.writeFeature(p.getIDAsString(), element.geo, element.properties);
    }    
  }
  public void printLine(GCNetworkLine line, GeoType geoType, GeoJSONWriter writer) {
    GeoJSONElement<GeoJSONParser.LineString> element = this.networkLineToLineString(line, geoType);  
    // The feature ID is the line's numeric ID written as a decimal string, with the same scheme as
    // segments, routes and regions.
    writer.writeFeature(Long.toString(line.getAsLong()), element.geo, element.properties);
  }
  final public void printLines(Iterable<GCNetworkLine> lines, GeoType geoType, GeoJSONWriter writer) {
    for (GCNetworkLine line : lines) {
     this.printLine(line,geoType,writer);
    }
  }
  /**
   * A null usePositiveOrNegativeSequencing means no supplier is passed. true gives a counter
   * yielding 1, 2, 3 and false gives -1, -2, -3. One supplier is shared by every printSegment
   * call, so its numbers run across all segments in iteration order.
   */
  final public void printSegments(Iterable<GCNetworkSegment> segments, Boolean usePositiveOrNegativeSequencing, String addEndPointsWithID, String endPointsDescription, GeoJSONWriter writer) {
    IntSupplier seq = null;
    if (usePositiveOrNegativeSequencing != null) {
      seq = usePositiveOrNegativeSequencing.booleanValue() ? new SequenceOrderPositive() : new SequenceOrderNegative();
    }
    List<CoordinateObject> coordinates = new ArrayList<>();
    GCNetworkSegment lastSeg = null;
    for (GCNetworkSegment segment : segments) {
      lastSeg = segment;
      printSegment(segment, seq, writer);        
      // Collects each segment's origin. After the loop the last segment's destination is appended,
      // so three segments give their three origins plus one final destination, four points in all.
      coordinates.add(segment.getOriginPoint());
    }
    // With an empty iterable nothing follows the loop, not even the end-point feature.
    if (lastSeg != null) {
      coordinates.add(lastSeg.getDestination());
      if (addEndPointsWithID != null) {
        printMultiPoint(addEndPointsWithID, endPointsDescription, coordinates, writer);  
      }
    }
  }
  public void printMultiPoint(String sourceID, String description, Iterable<? extends CoordinateObject> coordinates, GeoJSONWriter writer) {
    GeoJSONElement<GeoJSONParser.MultiPoint> element = this.coordinatesToPoint(sourceID, coordinates);
    // The description property is set only when one is supplied.
    if (description != null) element.properties.put("description", description);
    writer.writeFeature(sourceID, element.geo, element.properties);
  }
  public void printSegment(GCNetworkSegment segment, IntSupplier seq, GeoJSONWriter writer) {
    GeoJSONElement<GeoJSONParser.LineString> element = this.networkSegmentToLineString(segment, seq);  
    writer.writeFeature(Long.toString(segment.getAsLong()), element.geo, element.properties);
  }
  final public void printRoute(GCNetworkRoute route, File file) throws IOException {
    GeoJSONWriter writer = GeoJSONWriter.initAsFeatureCollection(file);
    // The finally block closes the writer even when writing the route throws.
    try {
      this.printRoute(route, writer);
    } finally {
      writer.close();
    }
  }  
  final public void printRoute(GCNetworkRoute route, GeoJSONWriter writer) {    
    GeoJSONElement<GeoJSONParser.LineString> element = this.networkRouteToLineString(route);     
    writer.writeFeature(Long.toString(route.getAsLong()), element.geo, element.properties);
  }
  final public void printRoutes(Iterable<GCNetworkRoute> routes, GeoJSONWriter writer) {
    for (GCNetworkRoute route : routes) this.printRoute(route,writer);
  }
  final public void printRegion(GCNetworkArea area, GeoJSONWriter writer) {
    GeoJSONElement<GeoJSONParser.Polygon> element = this.areaToPolygon(area);
    writer.writeFeature(Long.toString(area.getAsLong()), element.geo, element.properties);
  }
  final public void printRegions(Iterable<GCNetworkArea> areas, GeoJSONWriter writer) {
    for (GCNetworkArea area : areas) this.printRegion(area,writer);
  }
  /**
   * The counter lives in the instance, so each new instance restarts. i++ returns the current
   * value before incrementing: the first call gives 1 and the second gives 2. The negative variant
   * gives -1, then -2.
   */
  static class SequenceOrderPositive implements IntSupplier {
    int i = 1;
    @Override
    public int getAsInt() {
      return i++;
    }    
  }
  static class SequenceOrderNegative implements IntSupplier {
    int i = -1;
    @Override
    public int getAsInt() {
      return i--;
    }
  }
}
