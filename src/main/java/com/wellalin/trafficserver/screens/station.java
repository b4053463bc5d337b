/*
 * Finds a traffic monitoring station first by numeric site id, then by station id. It stores the
 * station as the result's other object and adds titles, a count-server map layer, the Edit action
 * and a siteview link. Last, it attaches the station's region group as its default primary region.
 */
package com.wellalin.trafficserver.screens;

import com.wellalin.traffic.common.SiteGroup;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.ps.PsSite;
import com.wellalin.traffic.ps.PsSiteSingleStationSearchKey;

import solvedex.traffic.formats.GeoType;

  /**
    * Screen where a specific traffic monitoring station can be browsed, looked up by
    * site id or by station id.
    */
  public class station extends ScreenBean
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
    
      String siteId = request.getGeoObjectID();
      String clientID = request.getGeoObjectName();
      
      PsSite psSite = trafficServer.getService().getPs().getPsSite();
      TrafficMonitoringStation trafficStation = null;
      // A non-numeric or missing site id throws inside the try and is ignored, leaving
      // trafficStation null for the station-id attempt.
      try {
        trafficStation = psSite.getStation(PsSiteSingleStationSearchKey.BY_SITEID, Long.parseLong(siteId), true);
      } catch(Exception e) {
      }

      if(trafficStation == null) {
        try {
          trafficStation = psSite.getStation(PsSiteSingleStationSearchKey.BY_STATIONID, clientID, true);
        } catch(Exception e) {
        }
      }

      // The lines below dereference trafficStation and rely on this check.
      assertNotNull(trafficStation, GeoType.station, siteId);

            
      result.otherObject = trafficStation;
	    
      result.setTitles("Station", trafficStation.getClientID());
      result.addCountServerMapData("/index/station/" + trafficStation.getClientID(), GeoType.station);
      
      
      result.editor.set("Edit").setParamsFrom(request);
      
      result.setTS8("siteview", "siteid=" + trafficStation.getId());
      
      // otherObject holds this same station object, so the region set here is visible through the
      // result too.
      SiteGroup regionGroup = trafficServer.getService().getPs().getPsSitegroup().getRegionStationGroup(trafficStation.getId());
      if(regionGroup != null) {
	    trafficStation.setDefaultPrimaryRegion(regionGroup.getName(),regionGroup.getDescription());
      }
  }
  
  }
