/*
 * Runs common queries against an ArcGIS Server layer: record counts, field schemas, a full table
 * dump, point coordinates, polygon rings, the features that contain a point, and object IDs inside
 * a box around a point. Each method builds an ArcGISQuery, sends it to the layer URL through
 * ArcGISServer.query and reads the JSON reply, passing any features array to
 * ArcGISServerFeatureParser. getDataTable builds on the others: it looks up the layer's configured
 * search field, reads the schema to lay out columns, then pages through records by OBJECTID range.
 * The primary region lookup pairs the configured region layer with the point containment query.
 */
package com.wellalin.traffic.thirdparty.esri;

import com.wellalin.traffic.ConfigurationArcGISLayer;
import com.wellalin.traffic.WimnetWebHelper;
import com.ixnovia.apputils.LatLngPoint;
import com.ixnovia.math.Geodesy;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class ArcGISServerStandardQueries {

    //Get a count of all records from this layer

    static final String OBJECTID = "OBJECTID";

    /**
     * Asks only for a count over rows that have an OBJECTID; json-simple returns whole numbers as
     * Long, which the cast relies on, and a reply without a count gives 0.
     */
    public static long countRecords(ArcGISServiceUrl layerDef) throws Exception {
        ArcGISQuery qry = new ArcGISQuery();

        qry.geometry = null;
        qry.f = ResponseFormat.json;
        qry.returnDataType = ReturnDataType.returnCountOnly;
        qry.returnGeometry = false;
        qry.setOutputSpatialRefAsLatLng();
        qry.where = OBJECTID + " IS NOT NULL";


        JSONObject json = ArcGISServer.query(layerDef.getUrl(), qry, false);

        Object value = json.get("count");

        if (value != null) return (Long) value;
        else return 0;
    }

    // Returns the highest OBJECTID in this layer, or 0 when none are returned.
    private static long maxObjectId(ArcGISServiceUrl layerDef) throws Exception {
        // All matching IDs come back in one reply and only the largest is kept; the maximum starts
        // at 0, so negative or non-numeric entries never change it.
        ArcGISQuery qry = new ArcGISQuery();

        qry.geometry = null;
        qry.f = ResponseFormat.json;
        qry.returnDataType = ReturnDataType.returnIdsOnly;
        qry.returnGeometry = false;
        qry.where = OBJECTID + " IS NOT NULL";

        JSONObject json = ArcGISServer.query(layerDef.getUrl(), qry, false);

        long max = 0;
        Object objectIds = json.get("objectIds");
        if (objectIds instanceof JSONArray) {
            for (Object o : (JSONArray) objectIds) {
                if (o instanceof Number) max = Math.max(max, ((Number) o).longValue());
            }
        }
        return max;
    }

    // Gets the list of field definitions for this layer.
    public static ArcGISLayerInformation getFields(ArcGISServiceUrl layerDef) throws Exception {

        // The schema is fetched by server and layer ID rather than through getUrl.
        JSONObject json = ArcGISServer.querySchema(layerDef.getServer(), layerDef.getLayerID());

        ArcGISLayerInformation result = new ArcGISLayerInformation();

        result.displayField = (String) json.get("displayField");
        result.name = (String) json.get("name");
        result.type = (String) json.get("type");
        result.geometryType = (String) json.get("geometryType");

        JSONArray fields = (JSONArray) json.get("fields");
        if (fields == null) return result;

        for (int i = 0; i < fields.size(); i++) {
            JSONObject o = (JSONObject) fields.get(i);

            ArcGISDBField f = new ArcGISDBField();

            f.alias = (String) o.get("alias");
            f.name = (String) o.get("name");

            // A missing or non-numeric length leaves the field's default length in place.
            try {
                f.length = ((Number) o.get("length")).intValue();
            } catch (Exception ignored) {
            }

            // An unknown type name, or a missing one that makes valueOf throw, falls back to the
            // string type.
            try {
                f.type = EsriFieldType.valueOf((String) o.get("type"));
            } catch (Exception ex) {
                f.type = EsriFieldType.esriFieldTypeString;
            }

            result.fields.add(f);
        }

        return result;
    }

    //Gets all records of the layer as a table of string values

    private static void throwException(String msg) throws Exception {
        throw new Exception(msg);
    }

    /**
     * Requires the layer description to match a configured ESRI layer that has at least one
     * station finder criterion, otherwise it throws; only the first criterion is used. Columns
     * follow the schema's field order, and each returned feature becomes one row of strings.
     */
    public static ArcGISResultTable getDataTable(ArcGISServiceUrl layer) throws Exception {
        ConfigurationArcGISLayer l = WimnetWebHelper.getWimnetService().getConfiguration().getProgramOptions().getESRILayer(layer.description, true);
        if (l == null || l.stationFinderSearch.size() == 0) throwException("Search criteria not found from layer: " + layer.description);

        ConfigurationArcGISLayer.StationFinderSearchCriteria sfsc = l.stationFinderSearch.get(0);

        ArcGISLayerInformation layerInfo = getFields(layer);

        ArcGISResultTable result = new ArcGISResultTable(layerInfo.fields.size());

        for (int idx = 0; idx < layerInfo.fields.size(); idx++) {
            ArcGISDBField dbField = layerInfo.fields.get(idx);

            result.setHeader(idx, dbField.name);

            // Names are matched case-insensitively, and when several fields match, the later one
            // sets the index.
            if (dbField.name != null) {
                if (dbField.name.equalsIgnoreCase(sfsc.dbFieldName)) {
                    result.setArrayIndexOfDesc(idx);
                }

                if (dbField.name.equalsIgnoreCase(OBJECTID)) {
                    result.setArrayIndexOfID(idx);
                }
            }
        }

        ArcGISServerFeatureParser parser = new ArcGISServerFeatureParser();

        final int CHUNK = 1000;

        //read the records in chunks of 1000 with ObjectID as a condition
        result.totalCountRecs = countRecords(layer);
        // The total comes from the count query and is kept apart from the rows actually added;
        // integer division means a highest ID below 1000 gives 0 and a single pass.
        long maxChunks = maxObjectId(layer) / CHUNK;

        // The loop runs one pass past maxObjectId/1000 so a partial last chunk is read. For example,
        // a highest OBJECTID of 2500 gives maxChunks 2 and three passes over OBJECTID ranges 0–999,
        // 1000–1999 and 2000–2999.
        for (long idx = 0; idx < maxChunks + 1; idx++) {
            ArcGISQuery qry = new ArcGISQuery();

            qry.f = ResponseFormat.json;
            // The lower bound is inclusive and the upper bound exclusive, so chunks never overlap;
            // pass 2 asks for OBJECTID >= 2000 AND OBJECTID < 3000.
            qry.where = OBJECTID + " >= " + (idx * CHUNK) + " AND " + OBJECTID + " < " + ((idx + 1) * CHUNK);
            qry.outFields.add("*");
            qry.returnGeometry = true;

            JSONObject jsono = ArcGISServer.query(layer.getUrl(), qry, false);

            Object o;

            // A reply without a features array adds no rows for that chunk.
            JSONArray array = (JSONArray) jsono.get("features");
            List<ArcGISServerFeatureParser.ArcFeature> features = new ArrayList<ArcGISServerFeatureParser.ArcFeature>();
            if (array != null) {
                parser.convertJSONFeatures(array, features);
            }

            for (ArcGISServerFeatureParser.ArcFeature f : features) {
                // Attributes are looked up by exact field name, and an absent or null value leaves
                // null in that cell.
                String[] data = new String[layerInfo.fields.size()];
                for (int dataEle = 0; dataEle < layerInfo.fields.size(); dataEle++) {
                    ArcGISDBField dbField = layerInfo.fields.get(dataEle);
                    o = f.attributes.get(dbField.name);

                    if (o != null) {
                        data[dataEle] = o.toString();
                    }
                }
                result.add(data);
            }

        }
        return result;
    }

    //Gets the latitude and longitude for features matching a condition

    public static List<double[]> getLatLong(ArcGISServiceUrl layerDef, String where) throws Exception {
        ArcGISQuery qry = new ArcGISQuery();

        qry.f = ResponseFormat.json;
        qry.returnDataType = ReturnDataType.returnDetails;
        qry.returnGeometry = true;

        qry.setOutputSpatialRefAsLatLng();

        // A null where leaves qry.where as the query object set it.
        if (where != null) qry.where = where;

        JSONObject json = ArcGISServer.query(layerDef.getUrl(), qry, false);

        List<double[]> coordsOfStructure = new ArrayList<double[]>();
        ArcGISServerFeatureParser parser = new ArcGISServerFeatureParser();

        Object features = json.get("features");
        if (features instanceof JSONArray) {
            JSONArray f = (JSONArray) features;
            List<ArcGISServerFeatureParser.ArcFeature> feats = new ArrayList<ArcGISServerFeatureParser.ArcFeature>();
            parser.convertJSONFeatures(f, feats);

            for (ArcGISServerFeatureParser.ArcFeature feature : feats) {
                // Skips features whose point has a zero x or y, and stores each kept one as {y,
                // x}, the same order as ArcPoint.toLatLng.
                if (feature.geometry.wasSet())
                    coordsOfStructure.add(new double[]{feature.geometry.y, feature.geometry.x});
            }
        }

        return coordsOfStructure;
    }


    //Get the polygon rings for features matching a condition.

    public static List<ArcGISServerFeatureParser.ArcRing> getPolygon(ArcGISServiceUrl layerDef, String where) throws Exception {
        ArcGISQuery qry = new ArcGISQuery();

        qry.f = ResponseFormat.json;
        qry.returnDataType = ReturnDataType.returnDetails;
        qry.returnGeometry = true;

        qry.setOutputSpatialRefAsLatLng();

        if (where != null) qry.where = where;

        JSONObject json = ArcGISServer.query(layerDef.getUrl(), qry, false);

        ArcGISServerFeatureParser parser = new ArcGISServerFeatureParser();
        List<ArcGISServerFeatureParser.ArcRing> result = new ArrayList<ArcGISServerFeatureParser.ArcRing>();

        Object features = json.get("features");
        if (features instanceof JSONArray) {
            JSONArray f = (JSONArray) features;
            List<ArcGISServerFeatureParser.ArcFeature> feats = new ArrayList<ArcGISServerFeatureParser.ArcFeature>();
            parser.convertJSONFeatures(f, feats);

            // Rings from all matching features go into one flat list, so the feature each ring
            // came from is lost; paths and points are ignored.
            for (ArcGISServerFeatureParser.ArcFeature ft : feats) {
                if (ft.geometry.hasRings())
                    result.addAll(ft.geometry.rings);
            }
        }

        return result;
    }


    //Returns the Primary Region (e.g. LGA) which contains the specified point, else null

    public static String getPrimaryRegion(double[] latLng) throws Exception {

        // Throws when no primary region layer is registered, but returns null when the layer it
        // names cannot be found.
        ConfigurationArcGISLayer.StationFinderSearchCriteria sc = WimnetWebHelper.getWimnetService().getConfiguration().getProgramOptions().getESRIPrimaryRegionLayer();
        if (sc == null) throwException("Primary Region layer not registered in Program Options");

        ConfigurationArcGISLayer layer = WimnetWebHelper.getWimnetService().getConfiguration().getProgramOptions().getESRILayer(sc.getFeatureName(), false);

        if (layer == null) return null;

        List<ArcGISServerFeatureParser.ArcFeature> jsonData = getFeaturesInsidePolygonLayer(layer.url, new double[]{latLng[0], latLng[1]});

        // Returns the configured name field of the first containing feature; with no features the
        // method returns null.
        for (ArcGISServerFeatureParser.ArcFeature lgas : jsonData) {
            Object name = lgas.get(sc.dbFieldName);
            return name.toString();
        }

        return null;
    }

    //Returns the features of a polygon layer that contain the given point.

    public static List<ArcGISServerFeatureParser.ArcFeature> getFeaturesInsidePolygonLayer(ArcGISServiceUrl layerDef, double[] latLng) throws Exception {
        ArcGISQuery qry = new ArcGISQuery();

        // The point is written x first: latLng {-33.8, 151.2} becomes "151.2,-33.8".
        qry.geometry = latLng[1] + "," + latLng[0];
        qry.geometryType = ArcGISQuery.GeometryType.esriGeometryPoint;
        qry.spatialRel = ArcGISQuery.SpatialRel.esriSpatialRelWithin;
        // With geometry off, the returned features carry attributes only and their geometry stays
        // at zero.
        qry.returnGeometry = false;
        qry.returnDataType = ReturnDataType.returnDetails;
        qry.f = ResponseFormat.json;

        qry.setInputSpatialRefAsLatLng();


        JSONObject json = ArcGISServer.query(layerDef.getUrl(), qry, false);

        List<ArcGISServerFeatureParser.ArcFeature> results = new ArrayList<ArcGISServerFeatureParser.ArcFeature>();

        ArcGISServerFeatureParser parser = new ArcGISServerFeatureParser();

        Object features = json.get("features");
        if (features instanceof JSONArray) {
            JSONArray f = (JSONArray) features;
            parser.convertJSONFeatures(f, results);
        }

        return results;
    }

    private static List<String> getFeaturesInsidePolygon(ArcGISServiceUrl layerDef, List<double[]> polygonPoints, String where) throws Exception {
        return null;
    }

    //Returns the object IDs of features intersecting the box of the given radius around the point
    private static DecimalFormat df5 = new DecimalFormat("0.00000");

    public static Collection<String> getFeatureIDsInsidePoint(ArcGISServiceUrl layerDef, double[] latLong, double radiusKm, String where) throws Exception {
        HashSet<String> result = new HashSet<String>();
        // Both corners come from Geodesy.LatLongFromLength at 45 and 225 from the centre, with
        // radiusKm multiplied by 1000 before the call.
        LatLngPoint topRight = Geodesy.LatLongFromLength(latLong[0], latLong[1], 45, radiusKm * 1000);
        LatLngPoint bottomLeft = Geodesy.LatLongFromLength(latLong[0], latLong[1], 225, radiusKm * 1000);

        ArcGISQuery qry = new ArcGISQuery();
        qry.f = ResponseFormat.json;
        qry.returnDataType = ReturnDataType.returnIdsOnly;
        qry.returnGeometry = false;
        qry.geometryType = ArcGISQuery.GeometryType.esriGeometryEnvelope;
        qry.spatialRel = ArcGISQuery.SpatialRel.esriSpatialRelEnvelopeIntersects;

        qry.setOutputSpatialRefAsLatLng();


        // The envelope is written as bottomLeft longitude and latitude, then topRight longitude
        // and latitude, each to five decimals, so 151.2 becomes 151.20000.
        qry.geometry = df5.format(bottomLeft.longitude) + "," + df5.format(bottomLeft.latitude) + "," + df5.format(topRight.longitude) + "," + df5.format(topRight.latitude);
        qry.setInputSpatialRefAsLatLng();
        qry.where = where;

        JSONObject json = ArcGISServer.query(layerDef.getUrl(), qry, false);

        // IDs go into a HashSet as strings, so duplicates collapse and order is unspecified; a
        // reply without objectIds gives an empty set.
        Object objectIds = json.get("objectIds");
        if (objectIds instanceof JSONArray) {
            JSONArray f = (JSONArray) objectIds;

            for (int i = 0; i < f.size(); i++) {
                Object o = f.get(i);

                result.add(o.toString());
            }
        }

        return result;
    }
}
