/*
 * Turns a json-simple parse tree into Feature, FeatureCollection and geometry objects, and lets
 * each geometry turn itself back into a GeoJSON map. Both parse methods read UTF-8 text and hand
 * the tree to toGeoJSON, which chooses by the "type" member and calls toFeature, then toGeometry,
 * which descends through the coordinates with toPositions and toPosition. At each step asMap and
 * asList check the node's shape and throw IllegalArgumentException, naming the node's role, when
 * it is not an object or array. Geometries share two package-private hooks: positions gives
 * getCenter a flat list of every position, and coordinates supplies the nested arrays that toMap
 * writes after the type name.
 */
package com.ixnovia.io.json;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import com.ixnovia.apputils.LatLngPoint;
import com.ixnovia.math.BoundingBox;

/**
 * Reads GeoJSON (RFC 7946) Features and FeatureCollections, parsed with json-simple, and holds
 * the geometry types. Positions are kept as GeoJSON has them: {longitude, latitude[, height]}.
 * Supported geometries are Point, MultiPoint, LineString, MultiLineString and Polygon.
 */
public class GeoJSONParser {

	/** The geometry types, named as in GeoJSON. */
	public enum GeometryType {
		/**
		 * The constant names double as the GeoJSON "type" strings, because toMap writes name()
		 * directly, so renaming one changes the output.
		 */
		Point, MultiPoint, LineString, MultiLineString, Polygon
	}

	/** A GeoJSON geometry. */
	public abstract static class Geometry {

		public abstract GeometryType getEnum();

		/** 0 for points, 1 for lines, 2 for areas. */
		public abstract int numberOfDimensions();

		/** The middle of the box around all positions of the geometry. */
		public LatLngPoint getCenter() {
			BoundingBox bb = new BoundingBox();
			for (double[] p : positions()) {
				// Reverses the stored {longitude, latitude} so the box receives latitude first; a
				// height value at index 2 is ignored.
				bb.add(new double[] { p[1], p[0] });
			}
			return bb.getCenterLatLng();
		}

		/**
		 * Every position of the geometry in one flat list, which getCenter walks.
		 */
		abstract List<double[]> positions();

		/** The "coordinates" member as written to GeoJSON. */
		abstract Object coordinates();

		Map<String, Object> toMap() {
			// A LinkedHashMap keeps "type" ahead of "coordinates" when the map is written out.
			Map<String, Object> result = new LinkedHashMap<>();
			result.put("type", getEnum().name());
			result.put("coordinates", coordinates());
			return result;
		}
	}

	public static class Point extends Geometry {
		/** {longitude, latitude[, height]} */
		public double[] coordinates;

		public Point(double latitude, double longitude) {
			// Takes latitude first but stores longitude first, so Point(52.5, 13.4) holds {13.4,
			// 52.5}.
			this.coordinates = new double[] { longitude, latitude };
		}

		Point(double[] lngLat) {
			// Keeps the array as given, including any height; the parser uses this constructor.
			this.coordinates = lngLat;
		}

		@Override
		public GeometryType getEnum() {
			return GeometryType.Point;
		}

		@Override
		public int numberOfDimensions() {
			return 0;
		}

		@Override
		public LatLngPoint getCenter() {
			// Index 1 is latitude and index 0 longitude, so the centre is the position itself and
			// no bounding box is built.
			return new LatLngPoint(coordinates[1], coordinates[0]);
		}

		@Override
		List<double[]> positions() {
			// List.of returns an unmodifiable list of the one position.
			return List.of(coordinates);
		}

		@Override
		Object coordinates() {
			return coordinates;
		}
	}

	/** A geometry whose coordinates are one list of positions. */
	public abstract static class PositionList extends Geometry {
		/** Each position is {longitude, latitude[, height]}. */
		public final List<double[]> coordinates = new ArrayList<>();

		@Override
		List<double[]> positions() {
			// Returns the field itself, so both hooks expose the live list that the parser fills.
			return coordinates;
		}

		@Override
		Object coordinates() {
			return coordinates;
		}
	}

	public static class MultiPoint extends PositionList {
		@Override
		public GeometryType getEnum() {
			return GeometryType.MultiPoint;
		}

		@Override
		public int numberOfDimensions() {
			return 0;
		}
	}

	public static class LineString extends PositionList {
		@Override
		public GeometryType getEnum() {
			return GeometryType.LineString;
		}

		@Override
		public int numberOfDimensions() {
			return 1;
		}
	}

	public static class MultiLineString extends Geometry implements Iterable<LineString> {
		public final List<LineString> lines = new ArrayList<>();

		@Override
		public GeometryType getEnum() {
			return GeometryType.MultiLineString;
		}

		@Override
		public int numberOfDimensions() {
			return 1;
		}

		@Override
		public Iterator<LineString> iterator() {
			return lines.iterator();
		}

		@Override
		List<double[]> positions() {
			List<double[]> result = new ArrayList<>();
			for (LineString line : lines) {
				// Joins the lines' positions in order; a position shared by two lines is listed
				// twice.
				result.addAll(line.coordinates);
			}
			return result;
		}

		@Override
		Object coordinates() {
			// Builds one list per line, giving the array-of-arrays shape that MultiLineString
			// coordinates have.
			List<Object> result = new ArrayList<>();
			for (LineString line : lines) {
				result.add(line.coordinates);
			}
			return result;
		}
	}

	public static class Polygon extends Geometry {
		/** The outer ring first, then any holes; each ring is closed (last position = first). */
		public final List<List<double[]>> rings = new ArrayList<>();

		@Override
		public GeometryType getEnum() {
			return GeometryType.Polygon;
		}

		@Override
		public int numberOfDimensions() {
			return 2;
		}

		@Override
		List<double[]> positions() {
			List<double[]> result = new ArrayList<>();
			for (List<double[]> ring : rings) {
				result.addAll(ring);
			}
			return result;
		}

		@Override
		Object coordinates() {
			// The rings list already has the nested Polygon shape, so it is returned as it is.
			return rings;
		}
	}

	/**
	 * Parses a file (UTF-8) holding a Feature or a FeatureCollection.
	 */
	public static GeoJSONAbstractType parse(File f) throws IOException, ParseException {
		// Try-with-resources closes the file even when parsing throws.
		try (Reader in = new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8)) {
			return toGeoJSON(new JSONParser().parse(in));
		}
	}

	/**
	 * Parses a stream (UTF-8) holding a FeatureCollection; a lone Feature comes back as a
	 * collection of one. The stream is not closed.
	 */
	public static GeoJSONFeatureCollection parse(InputStream in) throws IOException, ParseException {
		// This reader wraps the caller's stream and is never closed, so the stream stays open.
		GeoJSONAbstractType result = toGeoJSON(new JSONParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8)));
		// A lone Feature is wrapped in a new collection of one.
		if (result.featureOrCollection()) {
			GeoJSONFeatureCollection collection = new GeoJSONFeatureCollection();
			collection.features.add((GeoJSONFeature) result);
			return collection;
		}
		return (GeoJSONFeatureCollection) result;
	}

	private static GeoJSONAbstractType toGeoJSON(Object parsed) {
		Map<?, ?> o = asMap(parsed, "GeoJSON document");
		// String.valueOf turns a missing type into "null", which matches neither name and ends in
		// the exception below.
		String type = String.valueOf(o.get("type"));
		if (type.equals("Feature")) {
			return toFeature(o);
		}
		if (type.equals("FeatureCollection")) {
			GeoJSONFeatureCollection result = new GeoJSONFeatureCollection();
			// A missing or non-array "features" member fails in asList.
			for (Object f : asList(o.get("features"), "features")) {
				result.features.add(toFeature(asMap(f, "feature")));
			}
			return result;
		}
		throw new IllegalArgumentException("Not a GeoJSON Feature or FeatureCollection: " + type);
	}

	private static GeoJSONFeature toFeature(Map<?, ?> o) {
		// The id may be a JSON string or number; toString keeps it as text, so 7 (a Long from
		// json-simple) becomes "7".
		Object id = o.get("id");
		Object geometry = o.get("geometry");
		Map<String, Object> properties = new HashMap<>();
		Object props = o.get("properties");
		if (props != null) {
			for (Map.Entry<?, ?> e : asMap(props, "properties").entrySet()) {
				// Keys are copied as strings into a new map, so the feature does not share the
				// parsed map.
				properties.put(String.valueOf(e.getKey()), e.getValue());
			}
		}
		// A missing geometry stays null, and a missing "properties" member gives an empty map.
		return new GeoJSONFeature(id == null ? null : id.toString(),
				geometry == null ? null : toGeometry(asMap(geometry, "geometry")), properties);
	}

	private static Geometry toGeometry(Map<?, ?> o) {
		String type = String.valueOf(o.get("type"));
		Object coordinates = o.get("coordinates");
		switch (type) {
			case "Point":
				// Uses the package-private constructor, so any height in the position is kept.
				return new Point(toPosition(coordinates));
			case "MultiPoint": {
				MultiPoint result = new MultiPoint();
				result.coordinates.addAll(toPositions(coordinates));
				return result;
			}
			case "LineString": {
				LineString result = new LineString();
				result.coordinates.addAll(toPositions(coordinates));
				return result;
			}
			case "MultiLineString": {
				MultiLineString result = new MultiLineString();
				for (Object line : asList(coordinates, "coordinates")) {
					LineString ls = new LineString();
					ls.coordinates.addAll(toPositions(line));
					result.lines.add(ls);
				}
				return result;
			}
			case "Polygon": {
				Polygon result = new Polygon();
				for (Object ring : asList(coordinates, "coordinates")) {
					// Rings are added in document order, so the first one read is the outer ring.
					result.rings.add(toPositions(ring));
				}
				return result;
			}
			default:
				throw new IllegalArgumentException("Unsupported GeoJSON geometry: " + type);
		}
	}

	private static List<double[]> toPositions(Object value) {
		List<double[]> result = new ArrayList<>();
		for (Object p : asList(value, "coordinates")) {
			result.add(toPosition(p));
		}
		return result;
	}

	private static double[] toPosition(Object value) {
		List<?> list = asList(value, "position");
		// Fewer than two numbers cannot give both longitude and latitude; any numbers after the
		// second are kept.
		if (list.size() < 2) {
			throw new IllegalArgumentException("A GeoJSON position needs at least 2 numbers: " + list);
		}
		double[] result = new double[list.size()];
		for (int i = 0; i < result.length; i++) {
			// A non-numeric element fails this cast with ClassCastException rather than
			// IllegalArgumentException.
			result[i] = ((Number) list.get(i)).doubleValue();
		}
		return result;
	}

	private static Map<?, ?> asMap(Object value, String what) {
		// instanceof is false for null, so a missing member also ends here.
		if (!(value instanceof Map)) {
			throw new IllegalArgumentException("GeoJSON " + what + " is not an object");
		}
		return (Map<?, ?>) value;
	}

	private static List<?> asList(Object value, String what) {
		if (!(value instanceof List)) {
			throw new IllegalArgumentException("GeoJSON " + what + " is not an array");
		}
		return (List<?>) value;
	}
}
