package com.wellalin.trafficserver.screens;

import com.wellalin.traffic.common.SiteGroup;

import solvedex.opengeodb.queries.group_station;
import solvedex.traffic.formats.GeoType;

  /**
    * Screen where a specific station group, virtual or stored, can be browsed.
    */
  public class stationgroup extends ScreenBean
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
    
      String groupName = request.getGeoObjectID();
      
      // Virtual group names build a new group without a stored lookup.
      group_station.SGVirtualEnum virtualGroup = group_station.getSGVirtualEnum(groupName);
      
      SiteGroup group = null;
      if(virtualGroup != null) {
        // Virtual groups get no size set here.
        group = virtualGroup.newSiteGroup(virtualGroup.getDefaultGroupName());
      } else {
          // Assumes the stored group exists; a null group would fail on the next line.
          group = trafficServer.getService().getPs().getPsSitegroup().getSiteGroup(groupName);
          group.setSize(trafficServer.getService().getPs().getPsSitegroup().getNumberOfStationsInGroup(group.getName()));
      }
						  
      result.setTitles("Station Group", group.getDescription());
      
      // Map data uses the requested name, which may differ from group.getName().
      result.addLocalOpenDBMapData(GeoType.group, groupName, GeoType.station, null);
      result.otherObject = group;
      result.setTS8("updatesitegroup", "_sitegroup=" + group.getName());
      result.editor.set("Edit").setParamsFrom(request);
      
    
  }
  
  }
