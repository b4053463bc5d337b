/*
 * Collects the parameters of a feature-layer query and renders them either as a name-to-value map,
 * which ArcGISServer posts, or as one joined string for a GET request. A field left null, or a
 * spatial reference left at -1, is omitted, while returnGeometry is always sent.
 * SpatialRelateFunction builds a nine-character relation string from a 3-by-3 grid of true, false
 * or ignored cells.
 */
package com.wellalin.traffic.thirdparty.esri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ArcGISQuery
{
 // REALLY IMPORTANT: If you don't specify the correct values for the parameters
 // this will make coordinates nonsensical and there's no WARNING
 public int inSR = -1;// Typically 4326 (decimal lat/long) or 102671 (ft, NC State Plane)
 public String geometry;
 public GeometryType geometryType;
 public SpatialRel spatialRel;
 public final List<Integer> objectIds = new ArrayList<Integer>();
 public String time;
 public final SpatialRelateFunction relationParam = new SpatialRelateFunction();
 public final List<String> outFields = new ArrayList<String>();
 public boolean returnGeometry;
 public int outSR = -1;// As above on inSR
 public String where;
 public ReturnDataType returnDataType;
 public ResponseFormat f;

 public void setOutputSpatialRefAsLatLng()
 {
  this.outSR = 4326;
 }

 public void setInputSpatialRefAsLatLng()
 {
  this.inSR = 4326;
 }

 /**
  * Values go in without URL encoding, and pairs follow HashMap iteration order, so their order is
  * not fixed.
  */
 public final String toURLParamsAsString()
 {
   return toURLParams(toURLParams());
 }
 
 @Override
 public String toString()
 {
   return toURLParamsAsString();
 }
 
 /* INTERNALS */
 public final Map<String,String> toURLParams()
 {
  HashMap<String,String> params = new HashMap<String,String>();
  if (f!=null)
    params.put("f",f.name());
  if (inSR!=-1)
    params.put("inSR",Integer.toString(inSR));
  if (geometry!=null)
    params.put("geometry",geometry.toString());
  if (geometryType!=null)
    params.put("geometryType",geometryType.name());
  if (spatialRel!=null)
    params.put("spatialRel",spatialRel.name());
  // This is sent even when it was never set, in which case it is false.
  params.put("returnGeometry",Boolean.toString(returnGeometry));
  if (this.outSR!=-1)
    params.put("outSR",Integer.toString(this.outSR));
  if (where!=null)
    params.put("where",where.toString());
  // Names are joined with commas and no trailing separator, so ["ID","ROUTE"] gives "ID,ROUTE".
  if (this.outFields.size()>0)
  {
   StringBuilder sb = new StringBuilder();
   for (int idx=0; idx<this.outFields.size(); idx++)
   {
    sb.append(this.outFields.get(idx));
    if (idx<(this.outFields.size()-1))
      sb.append(",");
   }
   params.put("outFields",sb.toString());
  }
  // Exactly one flag is emitted, chosen by the enum value, and it is always true.
  if (this.returnDataType!=null)
  {
   switch (returnDataType)
   {
     case returnCountOnly: params.put("returnCountOnly","true"); break;
     case returnDetails: params.put("returnDetails","true"); break;
     case returnIdsOnly: params.put("returnIdsOnly","true"); break;
   }
  }
  return params;
 }
 
 private final String toURLParams(Map<String,String> params)
 {
  StringBuilder result = new StringBuilder();
  int index = 0;
  for (Map.Entry<String,String> e : params.entrySet())
  {
    // Separators go only between pairs, so two entries render as a=b&c=d with no leading or
    // trailing ampersand.
    if (index>0) result.append('&');
    result.append(e.getKey());
    result.append('=');
    result.append(e.getValue());
    index++;
  }
  return result.toString();
 }

 /* HELPERS */
 public static enum GeometryType
 {
  esriGeometryPoint,
  esriGeometryMultipoint,
  esriGeometryPolyline,
  esriGeometryPolygon,
  esriGeometryEnvelope
 }

 public static enum SpatialRel
 {
   esriSpatialRelIntersects,
   esriSpatialRelContains,
   esriSpatialRelCrosses,
   esriSpatialRelEnvelopeIntersects,
   esriSpatialRelIndexIntersects,
   esriSpatialRelOverlaps,
   esriSpatialRelTouches,
   esriSpatialRelWithin,
   esriSpatialRelRelation 
 }
 
 /**
  * Example of 2-square matrix of interior, boundary, exterior geometry comparisons:
  * TTTTTTTFF
  * <br>
  * For each G1 and G2, will return '*' (not relevant), 'T' (is-true), 'F' (is-false)
  */
 public class SpatialRelateFunction
 {
   /**
    * Rows are indexed by G1 and columns by G2 through the ordinal of SpatialRelateComparison:
    * interior is 0, boundary 1 and exterior 2.
    */
   private TrueFalseIgnored [][] comparisons = new TrueFalseIgnored[3][3];
   public void set(SpatialRelateComparison G1,SpatialRelateComparison G2,TrueFalseIgnored state)
   {
     this.comparisons[G1.ordinal()][G2.ordinal()] = state;
   }
   @Override
   public String toString()
   {
     StringBuilder result = new StringBuilder();
     // Emits the grid row by row, with unset cells written as '*'; setting only interior/interior
     // to istrue gives T********.
     for (int g1=0; g1<3; g1++)
     {
      for (int g2=0; g2<3; g2++)
      {
        TrueFalseIgnored tfi = this.comparisons[g1][g2];
        result.append((tfi==null) ? TrueFalseIgnored.isignored.c : tfi.c);
      }
     }
     return result.toString();
   }
 }
 
 public static enum SpatialRelateComparison
 {
   interior,
   boundary,
   exterior
 }
 
 public static enum TrueFalseIgnored
 {
   istrue('T'),
   isfalse('F'),
   isignored('*');
   public final char c;
   TrueFalseIgnored(char c) { this.c = c; }
 }
 
}
