package com.wellalin.trafficserver.screens;

import solvedex.traffic.formats.GeoType;
import solvedex.traffic.network.GCNetworkArea;

  /**
    * Screen where a specific urban area (city) can be browsed.
    */
  public class city extends ScreenBean
    {
    /**
      * the main method -- screen command processing.
      * 
      * @param request Traffic screen request parameters.
      * @param result Traffic screen properties (GCNetworkObject).
      */
    @Override
    public void exec(ScreenBeanParams request, ScreenBeanInfo result) throws Exception 
    {
    
    String cityid = request.getGeoObjectID();
    String cityname = request.getGeoObjectName();
    
    // Checks only the id, yet the lookup below uses the name.
    super.assertNotNull(cityid, GeoType.city, cityid);
    
    GCNetworkArea urbanarea = null;
      
    // Looked up by name, not by the id checked above.
    urbanarea = trafficServer.getPsOpenGeo().getPsUrbanAreas().getNetworkArea(trafficServer.getOpenGeoNetworkID(), cityname, false);
    
    result.networkObject = urbanarea;
    
    // Set even when no urban area was found.
    result.setTS8("city", "value=" + cityid);
    
    // Editor and titles only appear for an existing urban area.
    if(urbanarea != null) {
      result.editor.set("Edit").setParamsFrom(request);
      result.setTitles("City", urbanarea.getSourceID());
    }
    
    // The top level has no target; the child level links back to this city by id and name.
    BreadCrumbsAndLinks.BreadCrumbsAndLinksLevel topLevel = result.breadCrumbs.setLevel("All Urban Areas", null,null,null,null,1);
    
    topLevel.addLevel("This Urban Area","Show Stations","city",cityid, cityname, 1);
    
    
    }
  
    }
