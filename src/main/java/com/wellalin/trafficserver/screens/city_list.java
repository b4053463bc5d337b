package com.wellalin.trafficserver.screens;

import com.wellalin.trafficserver.WKAreaTypeEnum;

import solvedex.traffic.formats.GeoType;
import solvedex.traffic.network.GCNetworkAreaList;

  /**
    * Screen listing all urban areas (cities) of the traffic network.
    */
  public class city_list extends ScreenBean
    {
    /**
      * the main method -- screen command processing.
      * 
      * @param request Traffic screen request parameters.
      * @param result Traffic screen properties (GCNetworkObject).
      */
    @Override
    public void exec(ScreenBeanParams request, ScreenBeanInfo result) throws Exception {
    
    
    // Filter on urban-area type and the layer domain; values are concatenated into the filter
    // string.
    String cql_filter = "regiontypeid='" +  WKAreaTypeEnum.urbanarea.getId() + "' AND regioncode='" + result.LAYER_DOMAIN.toString() + "'";
    result.addOpenDBMapData("REGIONS", cql_filter, null, GeoType.city);
    // The count shown in the title comes from this list, not from the map filter.
    GCNetworkAreaList cities = trafficServer.getPsOpenGeo().getPsUrbanAreas().getAll(trafficServer.getOpenGeoNetworkID(), false);

    // E.g. 12 areas with plural term "Cities" gives "12 Cities".
    result.setTitles(WKAreaTypeEnum.urbanarea.getPluralTerm(), cities.size() + " " + WKAreaTypeEnum.urbanarea.getPluralTerm());
    
    result.networkObject = cities;
    
    }
  
    }
