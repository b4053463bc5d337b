package com.wellalin.trafficserver.screens;

import solvedex.traffic.formats.GeoType;
import solvedex.traffic.network.io.GeoType_Additional;

  /**
    * Screen listing all station groups.
    */
  public class stationgroup_list extends ScreenBean
    {
    /**
      * the main method -- screen command processing.
      * 
      * @param request Traffic screen request parameters.
      * @param result Traffic screen properties (GCNetworkObject).
      */
    @Override
    public void exec(ScreenBeanParams request, ScreenBeanInfo result) 
      throws Exception 
    {
    
        
      // Key "ALL" selects every group for the map; no objects are attached.
      result.addLocalOpenDBMapData(GeoType_Additional.network, "ALL", GeoType.group, null);
      // A null subtitle; the list itself comes from the map data only.
      result.setTitles("Station Groups", null);
    
    
  }
  
  }
