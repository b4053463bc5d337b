package com.wellalin.trafficserver.screens;

  /**
    * Screen listing all route groups (networks) of the traffic network.
    */
  public class network_list extends ScreenBean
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
    
      result.setTitles("Networks", "All");

      // Map data is limited to route groups of the current layer domain.
      result.addOpenDBMapDataNetworkLevel("ROUTEGROUPS", "regioncode='" + result.LAYER_DOMAIN.toString() + "'");
      // Placed in otherObject, not networkObject, unlike the single network screen.
      result.otherObject = trafficServer.getPsOpenGeo().getPsRouteGroups().getAll(trafficServer.getOpenGeoNetworkID());
  
  }
  
  }
