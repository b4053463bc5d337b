/*
 * Answers linear-referencing lookups by querying a configured feature layer on a map server. init
 * must run first, because it loads the lookup that names the layer URL, the attribute fields to
 * request, the station field each one fills and an optional transform. getNearest builds an
 * envelope query around a point and posts it through ArcGISServer. It then parses the returned
 * features and lets featureToObject copy the first one into an LRSResult.
 */
package com.wellalin.traffic.thirdparty.esri;

import com.wellalin.traffic.ApplicationCustomizationFactory;
import com.wellalin.traffic.Configuration;
import com.wellalin.traffic.ConfigurationArcGISLayer;
import com.wellalin.traffic.CustomLinearReferencingService;
import com.wellalin.traffic.common.StationFieldEnum;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Partially complete implementation of LRS from ArcGIS
 */
public class ArcGISLinearReferencingService implements CustomLinearReferencingService
{
 private ConfigurationArcGISLayer.FeatureToLRSInfo lookup;

 public ArcGISLinearReferencingService()
 {
   
 }

 @Override
 public String getExtensionName()
 {
   return "Linear Referencing";
 }

 @Override
 public String getExtensionDescription()
 {
   return "ESRI-based configurable LRS";
 }

 @Override
 public boolean isExtended()
 {
   return true;
 }

 @Override
 public void init(Configuration config,ApplicationCustomizationFactory custom) 
   throws Exception
 {
   this.lookup = config.getProgramOptions().getESRILRSInfo();
 }
 
 @Override
 public LRSResult getLRS(String lrsID,double measureKm)
   throws Exception
 {
  final LRSResult result = new LRSResult();
  return result;
 }

 public List<CustomLinearReferencingService.LRSResult> getAllLinearElements() throws Exception
 {
   final ArcGISQuery qry = new ArcGISQuery();
   qry.returnGeometry = false;
   qry.geometryType = ArcGISQuery.GeometryType.esriGeometryPoint;
   qry.returnDataType = ReturnDataType.returnDetails;
   qry.f = ResponseFormat.json;
   for (String dbField : this.lookup.getDBFields())
     qry.outFields.add(dbField);
   ArcGISServer.query(lookup.getLayerUrl(),qry,false);
   ArrayList<LRSResult> lrsesults = new ArrayList<LRSResult>();
   return lrsesults;
 }

 @Override
 public LRSResult getNearest(double[] latlongHeight,double toleranceMeters)
   throws Exception
 {
  final LRSResult result = new LRSResult();
  // Without init the lookup is null, and an empty result is returned instead of running a query.
  if (this.lookup==null) return result;
  final ArcGISQuery qry = new ArcGISQuery();
  // Geometry is the envelope "xmin,ymin,xmax,ymax" of the tolerance around the point, so
  // longitude comes first; a degree of latitude is about 111320 m, of longitude that times cos(lat).
  double dLat = toleranceMeters/111320.0;
  // Example: 100 m at latitude 35 gives dLat of about 0.000898 and dLng of about 0.000898/0.819 =
  // 0.001096 degrees.
  double dLng = dLat/Math.cos(Math.toRadians(latlongHeight[0]));
  qry.geometry = (latlongHeight[1]-dLng)+","+(latlongHeight[0]-dLat)+","+(latlongHeight[1]+dLng)+","+(latlongHeight[0]+dLat);
  qry.geometryType = ArcGISQuery.GeometryType.esriGeometryEnvelope;
  // Marks the envelope as decimal lat/long; without inSR the server reads the coordinates in another
  // system.
  qry.setInputSpatialRefAsLatLng();
  qry.spatialRel = ArcGISQuery.SpatialRel.esriSpatialRelEnvelopeIntersects;
  qry.returnDataType = ReturnDataType.returnDetails;
  qry.f = ResponseFormat.json;
  for (String dbField : this.lookup.getDBFields())
    qry.outFields.add(dbField);
  JSONObject obj = ArcGISServer.query(lookup.getLayerUrl(),qry,false);
  ArcGISServerFeatureParser parser = new ArcGISServerFeatureParser();
  // A reply without a features array, such as an error object, leaves the result empty.
  Object features = obj.get("features");
  if (features instanceof JSONArray)
  {
   ArrayList<ArcGISServerFeatureParser.ArcFeature> f = new ArrayList<ArcGISServerFeatureParser.ArcFeature>();
   parser.convertJSONFeatures((JSONArray)features,f);
   // Only the first returned feature is copied; any others are ignored.
   if (f.size()>0) featureToObject(f.get(0),result);
  }
  return result;
 }

 @Override
 public double getMeasure(String lrsID,double[] latlong)
   throws Exception
 {
  return 0.0;
 }

 @Override
 public double[] getLatLongHeight(String lrsID,double measureKm)
   throws Exception
 {
  return null;
 }

 /* HELPERS */
 private void featureToObject(ArcGISServerFeatureParser.ArcFeature f, LRSResult result)
 {
   // The feature's object id becomes the record id before the configured fields are copied.
   result.REC_ID = f.getOBJECTID();
   for (String dbField : this.lookup.getDBFields())
   {
    StationFieldEnum enumField = this.lookup.getStationField(dbField);
    String value = f.getString(dbField);
    // A transform name that is null, or that is not a Transformation constant, makes valueOf
    // throw; a value the transform cannot parse also throws. In both cases the raw field text is
    // kept.
    try {
     value = Transformation.valueOf(this.lookup.getTransform(dbField)).transform(value);
    } catch (Exception ex) { }
    enumField.setValue(result,value);
   }
 }
 
 /* HELPER TYPES */
 public static enum Transformation
 {
  /**
   * Converts miles to kilometres as text: "2.5" becomes "4.02336", and null passes through as
   * null.
   */
  m2km {
   @Override
   public String transform(String miles) throws Exception
   {
    if (miles==null) return null;
    return Double.toString(1.609344*Double.parseDouble(miles));
   }
  };
  
  public abstract String transform(String miles) throws Exception;
 }
}
