package com.wellalin.trafficserver.screens;

import solvedex.traffic.formats.GeoType;
import solvedex.traffic.network.GCNetworkRouteList;
import solvedex.traffic.network.io.GeoType_Additional;

  /**
    * Screen where the properties of a specific traffic network route group can be browsed.   This includes
    * the properties of the route group itself (sourceID, description, etc) and the component
    * GCRoute instances.  Without a valid id, all routes are shown.
    */
  public class network extends ScreenBean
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
    	long id;
    	{
    		// Accepts "layer.123" or "123"; unparsable input yields -1 and the else branch.
    		id = segment.getIDFromGeoServer(request.getGeoObjectID());
    	}
        // Zero and negative ids count as "no id" and show all routes.
        if(id > 0) {
	        
	        GCNetworkRouteList routeGroup;
	        {
		        routeGroup = trafficServer.getPsOpenGeo().getPsRouteGroups().getRouteGroup(trafficServer.getOpenGeoNetworkID(), id, true);
	        }
	        result.networkObject = routeGroup;
	        // Assumes getRouteGroup returned non-null for a positive id.
	        result.setTitles("Network", routeGroup.sourceID);
	        result.addLocalOpenDBMapData(GeoType_Additional.network, Long.toString(id), GeoType.route, null);
        } else {
	        // Without an id, the map layer uses the key "all" instead of a number.
	        result.setTitles("Routes", "All");
	        result.addLocalOpenDBMapData(GeoType_Additional.network, "all", GeoType.route, null);
		
        }
   
    }
  }
