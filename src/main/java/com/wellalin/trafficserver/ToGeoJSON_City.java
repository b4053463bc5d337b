/*
 * Provides city area geometry as GeoJSON and fills statistics for one city, using the urban-area
 * store on the inherited ps.
 */
package com.wellalin.trafficserver;

import com.ixnovia.io.json.GeoJSONFeature;

import solvedex.domod.IsGCObjectKey;
import solvedex.opengeodb.OpenGeoNetworkID;
import solvedex.traffic.network.GCNetworkArea;

public class ToGeoJSON_City extends AbstractToGeoJSON {



  

  @Override
  public GeoJSONFeature get(OpenGeoNetworkID networkID, String ID) throws Exception {

    GeoJSONFeature feature = null;
    GCNetworkArea area = ps.getPsUrbanAreas().getNetworkArea(networkID, ID, true);
    if (area!=null) {
      feature = this.gcprinter.areaToMulti(area).toGeoJSONFeature();
    }
    return feature;
  }
  
  

  @Override
  public void setNetworkObjectStats(OpenGeoNetworkID networkID, String ID, NetworkObjectStats result) throws Exception {

    // An ID recognised as numeric becomes refID directly. Any other ID is looked up as a name, and
    // refID is taken from the record found.
    if ( IsGCObjectKey.isID(ID)) {

      result.refID = Long.parseLong(ID);
      result.record = ps.getPsUrbanAreas().getItem(networkID, result.refID);

    } else {
      result.record = ps.getPsUrbanAreas().getNetworkArea(networkID, ID, true);
      if (result.record != null) {
        result.refID = result.record.getAsLong();
      }
    }

    // Years are fetched only when a record exists, so an unknown city leaves years unset.
    if (result.record != null) {
      
      result.years = ps.getPsStatistics().getYears(networkID, result.refID);
    }
  }


}
