package com.wellalin.trafficserver.screens;

import solvedex.traffic.formats.GeoType;
import solvedex.traffic.network.GCNetworkSegment;

import java.util.ArrayList;
import java.util.List;

/**
  * Screen where a specific traffic network segment can be browsed, looked up by id
  * or by source id.
  */
public class segment extends ScreenBean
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
  
    // A "layer.123" style id gives 123; anything unparsable gives -1 and a lookup by name.
    long segmentID = segment.getIDFromGeoServer(request.getGeoObjectID());
    
    
    GCNetworkSegment networkSegment = null;
	
	if(segmentID > 0) {
		networkSegment = trafficServer.getPsOpenGeo().getPsSegments().getItem(trafficServer.getOpenGeoNetworkID(), segmentID);
	} else {
		String csegmentid = request.getGeoObjectName();
	    if(csegmentid != null) {
			List<String> sourceIDs = new ArrayList<String>();
			sourceIDs.add(csegmentid);
	      // A source id may match several segments; only the first is shown.
	      List<GCNetworkSegment> segments = trafficServer.getPsOpenGeo().getPsSegments().getSegmentsWithSourceID(trafficServer.getOpenGeoNetworkID(), sourceIDs);
	      if(segments.size() > 0) {
	        networkSegment = segments.get(0);
	      }
		}
	}
	
	// When nothing is found the screen returns with no titles or objects.
	if(networkSegment == null) {
		return;
	}
	
	  if(networkSegment.sourceID != null) {
		  // The filter uses the upper-cased source id, but the link below uses it as stored.
		  result.addOpenDBMapData("SEGMENTS", "sourceid='" + networkSegment.sourceID.toUpperCase() + "'", null, GeoType.segment);
	  }
	  if(networkSegment.sourceID!=null) {
		  result.setTS8("roadlinknew", "edit=false&csegmentid=" + networkSegment.sourceID);
	  }
	  result.setTitles("Segment", networkSegment.sourceID);
	  
	  result.networkObject = networkSegment;
  
      result.editor.set("Edit").setParamsFrom(request);
     

  }
  
  /**
    * Parses an id, taking the part after the first '.' if there is one (e.g. "layer.123").
    * Returns -1 if the value cannot be parsed.
    */
  protected static long getIDFromGeoServer(String value) 
  {
    try {
      // Only the part after the first dot is parsed, e.g. "a.b.7" tries "b.7" and gives -1.
      int pos = value.indexOf('.');
      if(pos > -1) {
        return Long.parseLong(value.substring(pos + 1));
      }
      return Long.parseLong(value);
    } catch(Exception ignore) {
      return -1;
    }
  }

}
