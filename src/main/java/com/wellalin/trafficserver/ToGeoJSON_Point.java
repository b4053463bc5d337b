/*
 * Fills statistics for a single network point addressed by numeric ID, including the segments that
 * end at that point.
 */
package com.wellalin.trafficserver;

import com.ixnovia.io.json.GeoJSONFeature;

import solvedex.opengeodb.OpenGeoNetworkID;

public class ToGeoJSON_Point extends AbstractToGeoJSON {

  @Override
  public GeoJSONFeature get(OpenGeoNetworkID networkID, String ID) throws Exception {
    GeoJSONFeature feature = null;
    return feature;
  }


  @Override
  public void setNetworkObjectStats(OpenGeoNetworkID networkID, String ID, NetworkObjectStats result) throws Exception {
    // The ID must parse as a long, otherwise NumberFormatException propagates. Years are fetched
    // before the existence check, so they are set even for an unknown point.
    result.refID = Long.parseLong(ID);
    result.years = ps.getPsStatistics().getYears(networkID, result.refID);

    result.record  = ps.getPsPoints().getItem(networkID, result.refID);
    // End-point segments are looked up only for a point that exists.
    if (result.record != null) { 

      result.pointSegments = ps.getPsSegments().getSegmentsWithEndPoint(networkID, result.refID, 0);
    }

  }



}
