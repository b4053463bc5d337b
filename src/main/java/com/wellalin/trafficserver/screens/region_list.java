/*
 * Lists the primary regions of the network: registers a REGIONS map layer filtered by the
 * primary-region type id and the result's layer domain, loads all region areas and titles the
 * screen with their count.
 */
package com.wellalin.trafficserver.screens;

import com.wellalin.trafficserver.WKAreaTypeEnum;

import solvedex.traffic.formats.GeoType;
import solvedex.traffic.network.GCNetworkAreaList;

  public class region_list extends ScreenBean
    {
    @Override
    public void exec(ScreenBeanParams request, ScreenBeanInfo result) throws Exception 
  {

    String cql_filter ="regiontypeid='" +  WKAreaTypeEnum.primaryregion.getId()  + "' AND regioncode='" + result.LAYER_DOMAIN.toString() + "'";
    result.addOpenDBMapData("REGIONS", cql_filter, null, GeoType.region);
    GCNetworkAreaList regions = trafficServer.getPsOpenGeo().getPsRegions().getAll(trafficServer.getOpenGeoNetworkID(), false);
    
    result.networkObject = regions;

    // For example, 12 regions give a subtitle of "12 " followed by the plural term.
    result.setTitles(WKAreaTypeEnum.primaryregion.getPluralTerm(), regions.size() + " " + WKAreaTypeEnum.primaryregion.getPluralTerm());

  }

  }
