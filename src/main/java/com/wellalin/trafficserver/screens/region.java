/*
 * Resolves a region name from the request, looks up its network area and registers local map
 * layers for segments, stations and points filtered by that name. The name is tried first as a
 * primary region, then through a station group whose description names one, and finally the raw
 * request name is used.
 */
package com.wellalin.trafficserver.screens;

import com.wellalin.traffic.common.RegionalHierarchy;
import com.wellalin.traffic.common.SiteGroup;

import solvedex.traffic.formats.GeoType;
import solvedex.traffic.network.GCNetworkArea;
import solvedex.traffic.network.io.GeoType_Additional;

  /**
    * Screen where a specific primary region can be browsed, together with its segments,
    * stations and points.
    */
  public class region extends ScreenBean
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
    
      // The geo object name takes precedence and the id is only a fallback; with neither, the
      // screen returns with nothing set.
      String regionid = request.getGeoObjectName();
      
      if(regionid == null) {
        regionid = request.getGeoObjectID();
      }
      
      if(regionid == null) {
        return;
      }


		String REGION_NAME = null;
		RegionalHierarchy.RegionDefinition primaryRegion=null;
		primaryRegion=trafficServer.getService().getApplicationCustomizationFactory().getRegionalHierarchy().getPrimaryRegion(regionid);
		// Any exception raised here is swallowed, so primaryRegion stays null and the raw name is
		// used below.
		if(primaryRegion==null) {
			// the id may name a station group whose description is the region
			try {
				SiteGroup stationGroup=trafficServer.getService().getPs().getPsSitegroup().getSiteGroup(regionid);
				primaryRegion=trafficServer.getService().getApplicationCustomizationFactory().getRegionalHierarchy().getPrimaryRegion(stationGroup.getDescription());
			} catch(Exception e) {}
		}  
		// A resolved region name is upper-cased, so "north" becomes "NORTH"; the fallback name
		// keeps its case and may be null when only the id was given, which assertNotNull then
		// checks.
		if(primaryRegion!=null) { 
			REGION_NAME = primaryRegion.getName().toUpperCase();	
		} else {
			REGION_NAME = request.getGeoObjectName();
		}
    
    
    assertNotNull(REGION_NAME, GeoType.region, regionid);
    
    GCNetworkArea regionArea = null;
      
    regionArea = trafficServer.getPsOpenGeo().getPsRegions().getNetworkArea(trafficServer.getOpenGeoNetworkID(), REGION_NAME, false);
    
    result.networkObject = regionArea;
    
    // When the area is owned by an organisation other than the current network's, the owner id is
    // passed with the segment layer; otherwise no owner is passed.
    if(regionArea != null && regionArea.owner > 0 && regionArea.owner != trafficServer.getOpenGeoNetworkID().orgID) {
      result.addLocalOpenDBMapData(GeoType.region, REGION_NAME, GeoType.segment, Long.toString(regionArea.owner));
    } else {
      result.addLocalOpenDBMapData(GeoType.region, REGION_NAME, GeoType.segment, null);
    }
    
    
    result.addLocalOpenDBMapData(GeoType.region, REGION_NAME, GeoType.station, null);
    result.addLocalOpenDBMapData(GeoType.region, REGION_NAME, GeoType_Additional.point, null);
    
    // REGION_NAME, not the incoming id, is what the link and the title carry.
    result.setTS8("region", "regionid=" + REGION_NAME);
    
    result.editor.set("Edit").setParamsFrom(request);
    result.setTitles("Region", REGION_NAME);
    
    }
  
  }
