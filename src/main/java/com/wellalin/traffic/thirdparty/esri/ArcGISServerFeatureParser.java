/*
 * Turns ArcGIS feature JSON, parsed with json-simple, into in-memory features made of an attribute
 * map and one geometry. A string is parsed into a JSONObject and handed to the object overload,
 * and feature arrays pass through that same overload one element at a time into a caller's list.
 * One geometry can hold a point's x and y, polygon rings and polyline paths at the same time, and
 * every vertex list is filled by one shared vertex reader. The nested types are inner classes, so
 * each instance needs an enclosing parser, which the parser's own methods supply.
 */
package com.wellalin.traffic.thirdparty.esri;

import java.io.CharArrayReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/*
 * parses a string in JSON format to entities defined below
 */
public class ArcGISServerFeatureParser {

    public ArcGISServerFeatureParser() {
    }

    public ArcFeature convertJSONFeature(String featureString) throws IOException, ParseException {
        // The reader is closed in the finally block even when parsing fails; malformed JSON
        // surfaces as ParseException, and a top-level array or plain value fails at the JSONObject
        // cast.
        CharArrayReader isr = new CharArrayReader(featureString.toCharArray());
        try {
            JSONParser parser = new JSONParser();

            JSONObject obj = (JSONObject) parser.parse(isr);
            return convertJSONFeature(obj);
        } finally {
            isr.close();
        }
    }

    public ArcFeature convertJSONFeature(JSONObject f) {
        ArcFeature feature = new ArcFeature();

        // An attributes object is required, because a null attr makes the loop throw
        // NullPointerException; geometry is optional.
        JSONObject attr = (JSONObject) f.get("attributes");

        for (Object ff : attr.entrySet()) {
            Map.Entry e = (Map.Entry) ff;
            // Keys are stored as strings and values keep their JSON types, so numbers arrive as
            // Long or Double.
            feature.attributes.put(e.getKey().toString(), e.getValue());
        }

        //Geometry
        JSONObject geom = (JSONObject) f.get("geometry");
        if (geom != null) {
            Object x = geom.get("x");
            Object y = geom.get("y");
            // A point is taken only when both x and y are present.
            if (x != null && y != null) {
                feature.geometry.x = ((Number) x).doubleValue();
                feature.geometry.y = ((Number) y).doubleValue();
            }

            Object rings = geom.get("rings");
            if (rings != null) {
                addRings((JSONArray) rings, feature.geometry);
            }

            Object paths = geom.get("paths");
            if (paths != null) {
                addPaths((JSONArray) paths, feature.geometry);
            }

        }

        return feature;
    }

    /**
     * Each vertex is a JSON array of x then y, so index 0 goes to x and index 1 to y; for [151.2,
     * -33.8] the point gets x 151.2 and y -33.8, and any further elements are ignored.
     */
    private void addVertices(JSONArray path, ArcPath result) {
        Iterator vertIt = path.iterator();
        while (vertIt.hasNext()) {
            JSONArray vert = (JSONArray) vertIt.next();
            result.addVertice(((Number) vert.get(1)).doubleValue(), ((Number) vert.get(0)).doubleValue());
        }
    }

    /**
     * Each inner array becomes its own ArcPath, appended in input order; rings use the same reader
     * and differ only in the list they are added to.
     */
    private void addPaths(JSONArray pathsArray, ArcGISServerFeatureParser.ArcGeometry geometry) {
        Iterator<JSONArray> it = pathsArray.iterator();
        while (it.hasNext()) {
            JSONArray path = it.next();
            ArcGISServerFeatureParser.ArcPath arcPath = new ArcGISServerFeatureParser.ArcPath();

            addVertices(path, arcPath);

            geometry.addPath(arcPath);
        }
    }

    private void addRings(JSONArray ringsArray, ArcGISServerFeatureParser.ArcGeometry geometry) {
        Iterator<JSONArray> it = ringsArray.iterator();
        while (it.hasNext()) {
            JSONArray ring = it.next();
            ArcGISServerFeatureParser.ArcRing arcRing = new ArcGISServerFeatureParser.ArcRing();

            addVertices(ring, arcRing);

            geometry.addRing(arcRing);
        }
    }


    /**
     * Appends to the given list without clearing it, so repeated calls accumulate, and each
     * element must be a JSON object.
     */
    public void convertJSONFeatures(JSONArray features, List<ArcFeature> results) {

        Iterator<JSONObject> it = features.iterator();
        while (it.hasNext()) {
            JSONObject o = it.next();

            ArcFeature feature = convertJSONFeature(o);

            results.add(feature);
        }
    }

    public class ArcPath {
        public final List<ArcPoint> vertices = new ArrayList<ArcPoint>();

        /**
         * Puts lat in y and lng in x, the reverse of the argument order, and returns the stored
         * point.
         */
        public ArcPoint addVertice(double lat, double lng) {
            ArcPoint v = new ArcPoint();
            v.y = lat;
            v.x = lng;
            vertices.add(v);

            return v;
        }

        public List<double[]> toLatLng() {
            ArrayList<double[]> result = new ArrayList<double[]>();
            for (ArcPoint p : vertices) {
                result.add(p.toLatLng());
            }
            return result;
        }

        /**
         * Returns the lower-left and upper-right corners of the bounding box as new points; with
         * no vertices both stay (0,0). The sentinels start at plus and minus Double.MAX_VALUE, so
         * the first vertex always replaces them: for (1,5) and (3,2) the result is (1,2) and
         * (3,5).
         */
        public ArcPoint[] getMinMax() {
            ArcPoint[] result = new ArcPoint[2];
            result[0] = new ArcPoint();
            result[1] = new ArcPoint();

            if (vertices.size() == 0)
                return result;

            result[0].x = Double.MAX_VALUE;
            result[0].y = Double.MAX_VALUE;
            result[1].x = -Double.MAX_VALUE;
            result[1].y = -Double.MAX_VALUE;


            for (ArcPoint pt : vertices) {
                if (pt.x < result[0].x) result[0].x = pt.x;
                if (pt.y < result[0].y) result[0].y = pt.y;
                if (pt.x > result[1].x) result[1].x = pt.x;
                if (pt.y > result[1].y) result[1].y = pt.y;
            }

            return result;
        }

        /**
         * The centre of the bounding box, not the vertex average: (0,0), (0,0) and (4,2) give
         * (2,1).
         */
        public ArcPoint getCenter() {
            ArcPoint[] minmax = getMinMax();
            return minmax[0].getMidPoint(minmax[1]);

        }

        public ArcPoint[] getMinCenterMax() {
            ArcPoint[] minmax = getMinMax();
            ArcPoint center = minmax[0].getMidPoint(minmax[1]);

            return new ArcPoint[]{minmax[0], center, minmax[1]};
        }

        /**
         * Needs at least two vertices, and the middle index is (size-2)/2 + 1. Five vertices pick
         * index 2, three pick index 1, and two pick index 1, which is the end point itself.
         */
        public ArcPoint[] getStartMidEnd() {
            ArcPoint start = vertices.get(0);
            ArcPoint end = vertices.get(vertices.size() - 1);
            int midIndex = vertices.size() - 2;
            if (midIndex < 0) midIndex = 0;
            ArcPoint mid = vertices.get((midIndex / 2) + 1);

            return new ArcPoint[]{start, mid, end};
        }

    }

    public class ArcRing extends ArcPath {
    }

    public class ArcFeature {
        public final Map<String, Object> attributes = new HashMap<String, Object>();

        public Object get(String name) {
            return attributes.get(name);
        }

        /**
         * A missing ID gives 0, and a non-numeric value goes through Long.parseLong, which throws
         * NumberFormatException unless it is a whole number.
         */
        public long getOBJECTID() {
            Object o = attributes.get("OBJECTID");
            if (o == null) return 0;

            if (o instanceof Number) {
                return ((Number) o).longValue();
            } else {
                return Long.parseLong(o.toString());
            }
        }

        /**
         * A missing attribute gives 0.0 rather than null, and any type other than String or Number
         * reaches the Double cast.
         */
        public Double getDouble(String name) {
            Object o = attributes.get(name);
            if (o == null) return 0.0;

            if (o instanceof String) {
                return Double.parseDouble((String) o);
            } else if (o instanceof Number) {
                return ((Number) o).doubleValue();
            } else {
                return (Double) o;
            }
        }

        public String getString(String name) {
            Object o = attributes.get(name);
            if (o == null) return null;

            return o.toString();
        }

        public final ArcGISServerFeatureParser.ArcGeometry geometry = new ArcGISServerFeatureParser.ArcGeometry();
    }

    public class ArcPoint {

        public double x;
        public double y;

        public double[] toLatLng() {
            return new double[]{this.y, this.x};
        }

        public ArcPoint getMidPoint(ArcPoint other) {
            ArcPoint result = new ArcPoint();

            result.x = (other.x + this.x) / 2;
            result.y = (other.y + this.y) / 2;

            return result;
        }

    }

    /**
     * Keeps the point coordinates it inherits next to ring and path lists, which stay null until
     * the first add.
     */
    public class ArcGeometry extends ArcPoint {
        public List<ArcRing> rings;
        public List<ArcPath> paths;


        public boolean hasRings() {
            return (rings != null && rings.size() > 0);
        }

        public void addRing(ArcRing ring) {
            if (rings == null) {
                rings = new ArrayList<ArcRing>();
            }

            rings.add(ring);
        }

        public void addPath(ArcPath path) {
            if (this.paths == null) {
                this.paths = new ArrayList<ArcPath>();
            }

            paths.add(path);
        }

        /**
         * Counts a point as set only when both coordinates are non-zero, so a point with x or y
         * equal to 0 reads as unset.
         */
        public boolean wasSet() {
            return (this.x != 0 && this.y != 0);
        }


    }
}
