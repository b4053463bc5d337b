/*
 * Provides route groups as GeoJSON line-string features, one feature per group, and fills
 * statistics for one group using the route-group store on the inherited ps.
 */
package com.wellalin.trafficserver;

import com.ixnovia.io.json.GeoJSONFeature;
import com.ixnovia.io.json.GeoJSONFeatureCollection;

import solvedex.domod.IsGCObjectKey;
import solvedex.opengeodb.OpenGeoNetworkID;
import solvedex.traffic.network.GCNetworkRouteList;

import java.util.List;

public class ToGeoJSON_Network extends AbstractToGeoJSON {


  @Override
  public GeoJSONFeatureCollection getAll(OpenGeoNetworkID networkID) throws Exception {

    GeoJSONFeatureCollection result = new GeoJSONFeatureCollection();
    // Each route group becomes exactly one feature. An empty list yields a collection with no
    // features.
    List<GCNetworkRouteList> networks = ps.getPsRouteGroups().getAll(networkID);

    for (GCNetworkRouteList network : networks) {
      GeoJSONFeature feature = this.gcprinter.networkLinesToLineStrings(network).toGeoJSONFeature();
      result.features.add(feature);
    }

    return result;
  }


  @Override
  public GeoJSONFeature get(OpenGeoNetworkID networkID, String ID) throws Exception {

    GeoJSONFeature feature = null;



    // The ID is looked up as a group name here, never as a numeric key.
    GCNetworkRouteList network = ps.getPsRouteGroups().getRouteGroupFromName(networkID, ID, true);
    if (network!=null) {
      feature = this.gcprinter.networkLinesToLineStrings(network).toGeoJSONFeature();
    }

    return feature;

  }


  @Override
  public void setNetworkObjectStats(OpenGeoNetworkID networkID, String ID, NetworkObjectStats result) throws Exception {

    // A numeric ID is fetched by key. Any other ID is resolved as a name, and refID is copied from
    // the match.
    if ( IsGCObjectKey.isID(ID)) {

      result.refID = Long.parseLong(ID);
      result.record = ps.getPsRouteGroups().getItem(networkID, result.refID);

    } else {
      result.record = ps.getPsRouteGroups().getRouteGroupFromName(networkID, ID, true);
      if (result.record != null) {
        result.refID = result.record.getAsLong();
      }
    }

    // Years are requested only once a record has been found.
    if (result.record != null) {

      result.years = ps.getPsStatistics().getYears(networkID, result.refID);
    }


  }


}
