/*
 * Finds a route pair by numeric id or by name, registers a segment map layer for each direction
 * present, and sets the titles, the Edit action and a roadlinksview link. Lookup failures are
 * swallowed, leaving an empty GCNetworkRoutePair so the rest of the method still runs.
 */
package com.wellalin.trafficserver.screens;

import com.ixnovia.apputils.Nullifier;

import solvedex.traffic.formats.GeoType;
import solvedex.traffic.network.GCNetworkRoute;
import solvedex.traffic.network.GCNetworkRoutePair;

/**
  * Screen where a specific traffic network route (both directions) can be browsed,
  * looked up by id or by name.
  */
public class route extends ScreenBean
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
  
    String routeName = Nullifier.nullify(request.getGeoObjectName());
    String rID = Nullifier.nullify(request.getGeoObjectID()); 
    
    // An id like "routes.42" parses to 42 in getIDFromGeoServer; an unparseable or absent id keeps
    // -1, so the name is used instead.
    long routeID = -1;
    
    try { 
      routeID = segment.getIDFromGeoServer(rID);
    } catch(Exception ignore) {}
    
      GCNetworkRoutePair routes = null;
      
      
      try {
        // Lookup by id fetches one direction only, then queries again by that route's source id to
        // get both directions as a pair.
        if(routeID != -1) {
          GCNetworkRoute routeOneDirectionOnly = trafficServer.getPsOpenGeo().getPsRoutes().getRoute(trafficServer.getOpenGeoNetworkID(), routeID, false);
          
          routes = trafficServer.getPsOpenGeo().getPsRoutes().getRouteFromName(trafficServer.getOpenGeoNetworkID(), routeOneDirectionOnly.getSourceID(), true);
          
        } else if(routeName != null) {
          routes = trafficServer.getPsOpenGeo().getPsRoutes().getRouteFromName(trafficServer.getOpenGeoNetworkID(), routeName, true);
        }
        
      } catch(Exception e) {
      }
      
      
      // Keeps routes non-null for hasData, getSourceID and networkObject below.
      if(routes == null) {
        routes = new GCNetworkRoutePair();
      }
      
      
      
      // Without data, the title falls back to the requested name, and no map layers are added.
      if(routes.hasData()) {
        result.setTitles("Route", routes.getSourceID());
  
        if(routes.positive != null) {
          result.addLocalOpenDBMapData(GeoType.route, routes.positive.getIDAsString(), GeoType.segment, null);
        }
        if(routes.negative != null) {
          result.addLocalOpenDBMapData(GeoType.route, routes.negative.getIDAsString(), GeoType.segment, null);
        }
        
      } else {
        result.setTitles("Route", routeName);
      }
      
      result.networkObject = routes;
      
      result.editor.set("Edit").setParamsFrom(request);
      
      // The link carries the pair's source id and the raw request id, each passed through
      // Nullifier.notNull.
      result.setTS8("roadlinksview", "edit=false&searchby=routeid&value=" + Nullifier.notNull(routes.getSourceID()) + "&id=" + Nullifier.notNull(rID));
    
  }

}
