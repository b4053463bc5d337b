package com.wellalin.trafficserver.screens;

import solvedex.traffic.network.GCNetworkStation;

  /**
    * Screen where a specific traffic network intersection can be browsed.
    */
  public class intersection extends ScreenBean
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
    
      // Throws if the id is missing or not numeric.
      long intID = Long.parseLong(request.getGeoObjectID());
    
      GCNetworkStation intersectionStation = trafficServer.getPsOpenGeo().getPsIntersections().getIntersection(trafficServer.getOpenGeoNetworkID(), intID, false);
      
      result.networkObject = intersectionStation;
      
      // The editor is offered even when the intersection is not found.
      result.editor.set("Edit").setParamsFrom(request);
      
      // A missing intersection still renders, titled "NOT FOUND".
      result.setTitles("Intersection", (intersectionStation != null) ? intersectionStation.getStationID() : "NOT FOUND");
  
  }
  
  }
