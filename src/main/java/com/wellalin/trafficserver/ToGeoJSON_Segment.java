/*
 * Provides a single network segment as a GeoJSON line string and fills statistics for a segment
 * addressed by numeric ID.
 */
package com.wellalin.trafficserver;

import com.ixnovia.io.json.GeoJSONFeature;
import com.ixnovia.io.json.GeoJSONParser;

import solvedex.domod.IsGCObjectKey;
import solvedex.opengeodb.OpenGeoNetworkID;
import solvedex.traffic.network.GCNetworkSegment;
import solvedex.traffic.network.io.GCNetworkObjectToGeoJson;

public class ToGeoJSON_Segment extends AbstractToGeoJSON {


  @Override
  public GeoJSONFeature get(OpenGeoNetworkID networkID, String ID) throws Exception {

    GeoJSONFeature feature = null;
    
    // A non-numeric ID makes Long.parseLong throw here, and an unknown key returns a null feature.
    GCNetworkSegment segment = ps.getPsSegments().getItem(networkID, Long.parseLong(ID));
    if (segment!=null) {
      
      GCNetworkObjectToGeoJson.GeoJSONElement<GeoJSONParser.LineString> geojson = gcprinter.networkSegmentToLineString(segment, null);
      feature = geojson.toGeoJSONFeature();
    }
    return feature;
  }






  @Override
  public void setNetworkObjectStats(OpenGeoNetworkID networkID, String ID, NetworkObjectStats result) throws Exception {

    // Only numeric IDs are handled. Any other ID returns without changing result.
    if ( IsGCObjectKey.isID(ID)) {

      result.refID = Long.parseLong(ID);
      result.record = ps.getPsSegments().getItem(networkID, result.refID);

      // Years and the routes through the segment are added only when the segment exists.
      if ( result.record != null) {

        result.years = ps.getPsStatistics().getYears(networkID, result.refID);
        result.segmentRoutes = ps.getPsRoutes().getRoutesFromSegment(networkID,result.record.getAsLong(),false);

      }
    }

  }


}
