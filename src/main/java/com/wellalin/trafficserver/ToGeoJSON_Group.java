/*
 * Provides station groups as GeoJSON. get resolves the group by ID through the service's
 * site-group store and passes it to the server's toGCNetworkStationList converter.
 */
package com.wellalin.trafficserver;

import com.wellalin.traffic.common.SiteGroup;
import com.ixnovia.io.json.GeoJSONFeature;
import com.ixnovia.io.json.GeoJSONFeatureCollection;

import solvedex.opengeodb.OpenGeoNetworkID;
import solvedex.traffic.network.GCNetworkStationList;

public class ToGeoJSON_Group extends AbstractToGeoJSON {

  @Override
  public GeoJSONFeature get(OpenGeoNetworkID networkID, String ID) throws Exception {

    SiteGroup group = this.getTS().getService().getPs().getPsSitegroup().getSiteGroup(ID);

    GCNetworkStationList gcGroup = getTS().toGCNetworkStationList.apply(group);

    GeoJSONFeature feature = null;
    return feature;
  }


  /**
   * Adds nothing to the inherited AbstractToGeoJSON behavior.
   */
  @Override
  public GeoJSONFeatureCollection getAll(OpenGeoNetworkID networkID) throws Exception {

    return super.getAll(networkID);
  }


}
