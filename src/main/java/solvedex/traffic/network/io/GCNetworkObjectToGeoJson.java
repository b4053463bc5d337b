/*
 * Builds GeoJSON features from network objects: each public method fills a GeoJSONElement with an
 * ID, a geometry and an ordered property map, and toGeoJSONFeature wraps the three. Every method
 * but coordinatesToPoint starts its map from createProperties and then adds fields for its own
 * type. Line geometries come from the private toLineString overloads, and a route reaches them by
 * walking its segments. Areas go through toRing, which both the polygon form and the outline form
 * use. The class has no fields, so one instance can convert any number of objects in any order.
 */
package solvedex.traffic.network.io;

import com.ixnovia.io.json.GeoJSONFeature;
import com.ixnovia.io.json.GeoJSONParser;

import solvedex.traffic.formats.CoordinateObject;
import solvedex.traffic.formats.GeoType;
import solvedex.traffic.formats.IdDesc;
import solvedex.traffic.formats.LatLongCoordinate;
import solvedex.traffic.network.GCNetworkArea;
import solvedex.traffic.network.GCNetworkLine;
import solvedex.traffic.network.GCNetworkObject;
import solvedex.traffic.network.GCNetworkRoute;
import solvedex.traffic.network.GCNetworkRouteList;
import solvedex.traffic.network.GCNetworkRoutePair;
import solvedex.traffic.network.GCNetworkSegment;
import solvedex.traffic.network.GCPropertyAddress;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntSupplier;

/**
 * Turns network objects into GeoJSON (RFC 7946) geometries with their properties. Positions are
 * longitude, latitude; polygon rings are closed and their exterior runs counterclockwise.
 */
public class GCNetworkObjectToGeoJson {

	/**
	 * A geometry, its properties and the ID of the feature it becomes.
	 */
	public static class GeoJSONElement<T extends GeoJSONParser.Geometry> {
		/**
		 * The feature ID is the object's ID as decimal text, except for route pairs and point
		 * sets, which use a source ID.
		 */
		public String id;
		public T geo;
		/**
		 * Every map built here is a LinkedHashMap, so properties come out in the order they were
		 * put.
		 */
		public Map<String, Object> properties;

		public GeoJSONFeature toGeoJSONFeature() {
			return new GeoJSONFeature(id, geo, properties);
		}
	}

	/**
	 * @return the properties every feature of a network object has: its geo type, source ID,
	 *         owner and level
	 */
	protected Map<String, Object> createProperties(GCNetworkObject o, IdDesc geoType) {
		Map<String, Object> result = new LinkedHashMap<>();
		// Because the map keeps insertion order, every feature lists geotype and sourceid first.
		result.put("geotype", geoType.getId());
		result.put("sourceid", o.getSourceID());
		// An owner of 0 means none, so the key is left out rather than written as 0; level is
		// always written, even when 0.
		if (o.getOwner() != 0) {
			result.put("owner", o.getOwner());
		}
		result.put("level", o.getLevel());
		return result;
	}

	public GeoJSONElement<GeoJSONParser.Point> addressToPoint(GCPropertyAddress address) {
		GeoJSONElement<GeoJSONParser.Point> result = new GeoJSONElement<>();
		result.id = address.getIDAsString();
		result.geo = new GeoJSONParser.Point(address.getCoordinate().latitude, address.getCoordinate().longitude);
		// The address parts below are put even when null, so every address feature has the same
		// keys.
		result.properties = createProperties(address, GeoType_Additional.address);
		result.properties.put("building", address.buildingInfo.toString());
		result.properties.put("streetnumber", address.streetNumber.toString());
		result.properties.put("street", address.path.name);
		result.properties.put("place", address.place.name);
		result.properties.put("postcode", address.place.postCode);
		result.properties.put("regionname", address.regionname);
		return result;
	}

	/**
	 * @param seq supplies the sequence number written as "seq"; null for none
	 */
	public GeoJSONElement<GeoJSONParser.LineString> networkSegmentToLineString(GCNetworkSegment segment, IntSupplier seq) {
		GeoJSONElement<GeoJSONParser.LineString> result = new GeoJSONElement<>();
		result.id = segment.getIDAsString();
		result.geo = toLineString(segment);
		result.properties = createProperties(segment, GeoType.segment);
		result.properties.put("description", segment.attributes.description);
		result.properties.put("pathname", segment.attributes.pathname);
		result.properties.put("regionname", segment.attributes.regionname);
		// The direction is the origin leg's when one is set, otherwise one computed from the line,
		// so this key is always filled.
		result.properties.put("direction", segment.getDirection().getId());
		result.properties.put("lengthm", segment.lengthM());
		result.properties.put("originid", segment.getOriginPointID());
		result.properties.put("originleg", segment.getOriginLeg());
		result.properties.put("destinationid", segment.getDestinationPointID());
		result.properties.put("destinationleg", segment.getDestinationLeg());
		// adt is the segment's average daily traffic from its annual count, 0 when unset.
		result.properties.put("adt", segment.attributes.count.adt());
		// A null supplier leaves the key out; otherwise the supplier is called once per segment,
		// so a counter can number segments as they are converted.
		if (seq != null) {
			result.properties.put("seq", seq.getAsInt());
		}
		return result;
	}

	/**
	 * The line of a segment or route, with its direction and cardinality.
	 */
	public GeoJSONElement<GeoJSONParser.LineString> networkLineToLineString(GCNetworkLine line, IdDesc geoType) {
		GeoJSONElement<GeoJSONParser.LineString> result = new GeoJSONElement<>();
		result.id = line.getIDAsString();
		// Segments and routes take different paths in toLineString; any other kind of line gives
		// an empty coordinate list.
		result.geo = toLineString(line);
		result.properties = createProperties(line, geoType);
		result.properties.put("direction", line.getDirection().getId());
		result.properties.put("cardinality", line.getCardinality());
		result.properties.put("lengthm", line.lengthM());
		return result;
	}

	public GeoJSONElement<GeoJSONParser.LineString> networkRouteToLineString(GCNetworkRoute route) {
		// Builds the common line feature under the route geo type, then adds the segment count.
		GeoJSONElement<GeoJSONParser.LineString> result = networkLineToLineString(route, GeoType.route);
		result.properties.put("segments", route.getNumberOfSegments());
		return result;
	}

	/**
	 * Both directions of a route as one feature, the positive line first.
	 */
	public GeoJSONElement<GeoJSONParser.MultiLineString> networkRoutePairToLineStrings(GCNetworkRoutePair pair) {
		GeoJSONElement<GeoJSONParser.MultiLineString> result = new GeoJSONElement<>();
		// The pair's ID is its name: its own source ID, else that of the first route present.
		result.id = pair.getSourceID();
		result.geo = new GeoJSONParser.MultiLineString();
		// An absent direction adds no line, so the feature has zero, one or two lines.
		if (pair.positive != null) {
			result.geo.lines.add(toLineString(pair.positive));
		}
		if (pair.negative != null) {
			result.geo.lines.add(toLineString(pair.negative));
		}
		result.properties = createProperties(pair, GeoType.route);
		// This is the longer direction's length, not the sum of both.
		result.properties.put("lengthm", pair.lengthM());
		return result;
	}

	/**
	 * The routes of a route group as one feature, one line per route.
	 */
	public GeoJSONElement<GeoJSONParser.MultiLineString> networkLinesToLineStrings(GCNetworkRouteList routes) {
		GeoJSONElement<GeoJSONParser.MultiLineString> result = new GeoJSONElement<>();
		result.id = routes.getIDAsString();
		result.geo = new GeoJSONParser.MultiLineString();
		// Lines follow the list's order, and a route with no segments adds an empty line.
		for (GCNetworkRoute route : routes) {
			result.geo.lines.add(toLineString(route));
		}
		result.properties = createProperties(routes, GeoType_Additional.network);
		result.properties.put("classification", routes.classification);
		// The total adds each route's length, whether stored or computed from its segments.
		result.properties.put("lengthm", routes.lengthM());
		return result;
	}

	/**
	 * @return the positions of the objects as one MultiPoint feature with the given ID
	 */
	public GeoJSONElement<GeoJSONParser.MultiPoint> coordinatesToPoint(String sourceID, Iterable<? extends CoordinateObject> coordinates) {
		GeoJSONElement<GeoJSONParser.MultiPoint> result = new GeoJSONElement<>();
		result.id = sourceID;
		result.geo = new GeoJSONParser.MultiPoint();
		for (CoordinateObject o : coordinates) {
			LatLongCoordinate c = o.getCoordinate();
			// Objects without a set coordinate are skipped, so the MultiPoint can hold fewer
			// positions than there are objects, or none.
			if (c != null && c.isSet()) {
				result.geo.coordinates.add(c.toLngLat());
			}
		}
		// Only the source ID is written here; there is no geo type, owner or level, because
		// createProperties is not used.
		result.properties = new LinkedHashMap<>();
		result.properties.put("sourceid", sourceID);
		return result;
	}

	public GeoJSONElement<GeoJSONParser.Polygon> areaToPolygon(GCNetworkArea area) {
		GeoJSONElement<GeoJSONParser.Polygon> result = new GeoJSONElement<>();
		result.id = area.getIDAsString();
		result.geo = new GeoJSONParser.Polygon();
		List<double[]> ring = toRing(area);
		// toRing is empty for fewer than three vertices, and then the polygon gets no ring at all
		// rather than a degenerate one.
		if (!ring.isEmpty()) {
			result.geo.rings.add(ring);
		}
		result.properties = createAreaProperties(area);
		return result;
	}

	/**
	 * The outline of an area as lines, for viewers that draw lines only.
	 */
	public GeoJSONElement<GeoJSONParser.MultiLineString> areaToMulti(GCNetworkArea area) {
		GeoJSONElement<GeoJSONParser.MultiLineString> result = new GeoJSONElement<>();
		result.id = area.getIDAsString();
		result.geo = new GeoJSONParser.MultiLineString();
		List<double[]> ring = toRing(area);
		// The same closed ring becomes the only line of the outline, so the line ends where it
		// starts.
		if (!ring.isEmpty()) {
			GeoJSONParser.LineString outline = new GeoJSONParser.LineString();
			outline.coordinates.addAll(ring);
			result.geo.lines.add(outline);
		}
		result.properties = createAreaProperties(area);
		return result;
	}

	private Map<String, Object> createAreaProperties(GCNetworkArea area) {
		// An area type ID of "urbanarea" gives the city geo type; any other type, including null,
		// gives region.
		Map<String, Object> result = createProperties(area, "urbanarea".equals(area.attributes.typeID) ? GeoType.city : GeoType.region);
		result.put("label", area.attributes.label);
		// Population and area are written only when positive, so a value of 0 or less leaves the
		// key out.
		if (area.attributes.population.value > 0) {
			result.put("population", area.attributes.population.value);
		}
		if (area.attributes.areaSqM.value > 0) {
			result.put("areasqm", area.attributes.areaSqM.value);
		}
		return result;
	}

	private static GeoJSONParser.LineString toLineString(GCNetworkSegment segment) {
		GeoJSONParser.LineString result = new GeoJSONParser.LineString();
		for (LatLongCoordinate c : segment) {
			result.coordinates.add(c.toLngLat());
		}
		// A segment with no vertices falls back to its end point coordinates, each added only when
		// set, giving 0 to 2 positions.
		if (result.coordinates.isEmpty()) {
			addIfSet(segment.getOrigin().getCoordinate(), result.coordinates);
			addIfSet(segment.getDestination().getCoordinate(), result.coordinates);
		}
		return result;
	}

	/**
	 * A route's line runs through its segments in sequence; a vertex shared by the end of one
	 * segment and the start of the next is written once.
	 */
	private static GeoJSONParser.LineString toLineString(GCNetworkLine line) {
		if (line instanceof GCNetworkSegment) {
			return toLineString((GCNetworkSegment) line);
		}
		GeoJSONParser.LineString result = new GeoJSONParser.LineString();
		if (line instanceof GCNetworkRoute) {
			for (GCNetworkSegment s : ((GCNetworkRoute) line).segments()) {
				// Each segment is converted on its own, so a segment without vertices still
				// contributes its end points.
				for (double[] p : toLineString(s).coordinates) {
					double[] last = result.coordinates.isEmpty() ? null : result.coordinates.get(result.coordinates.size() - 1);
					// Each position is compared with the last one written, using only longitude
					// and latitude and exact equality. If segment A ends at (1,2) and segment B
					// starts at (1,2), a single (1,2) is written.
					if (last == null || last[0] != p[0] || last[1] != p[1]) {
						result.coordinates.add(p);
					}
				}
			}
		}
		return result;
	}

	/**
	 * @return the closed, counterclockwise boundary ring; empty when the area has fewer than three
	 *         vertices
	 */
	private static List<double[]> toRing(GCNetworkArea area) {
		List<double[]> result = new ArrayList<>();
		for (LatLongCoordinate c : area) {
			result.add(c.toLngLat());
		}
		// An input ring that is already closed would otherwise be closed twice, so its closing
		// vertex is dropped here and added back at the end.
		if (result.size() > 1) {
			double[] first = result.get(0);
			double[] last = result.get(result.size() - 1);
			if (first[0] == last[0] && first[1] == last[1]) {
				result.remove(result.size() - 1);
			}
		}
		// The count is taken after the closing vertex is removed; an empty list tells callers to
		// write no ring.
		if (result.size() < 3) {
			return new ArrayList<>();
		}
		// Shoelace sum: negative for a clockwise ring, which is reversed.
		double twiceArea = 0;
		// The modulo wraps the last vertex back to the first. Example: (0,0),(0,1),(1,1),(1,0)
		// sums 0 - 1 - 1 + 0 = -2, which is clockwise in longitude/latitude, so the ring is
		// reversed.
		for (int i = 0; i < result.size(); i++) {
			double[] a = result.get(i);
			double[] b = result.get((i + 1) % result.size());
			twiceArea += a[0] * b[1] - b[0] * a[1];
		}
		// A zero sum, as for collinear vertices, leaves the order as it is.
		if (twiceArea < 0) {
			Collections.reverse(result);
		}
		// Closes the ring by repeating the first position, the same array object.
		result.add(result.get(0));
		return result;
	}

	private static void addIfSet(LatLongCoordinate c, List<double[]> target) {
		// An unset coordinate adds nothing, so a missing end point leaves a shorter line.
		if (c.isSet()) {
			target.add(c.toLngLat());
		}
	}
}
