package com.wellalin.trafficserver.screens;

import solvedex.traffic.network.GCPropertyAddress;

import java.util.Map;

/**
  * Screen where a specific property address, together with its additional info, can be browsed.
  */
public class address extends ScreenBean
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
  
  // Throws NumberFormatException if the id is missing or not numeric; no fallback is tried.
  long ID=Long.parseLong(request.getGeoObjectID());
  GCPropertyAddress propertyAddress=trafficServer.getPsOpenGeo().getPsPropertyAddresses().getItem(trafficServer.getOpenGeoNetworkID(), ID);
  // When the address is not found, no titles or network object are set.
  if(propertyAddress!=null) {
    // Additional info is loaded only for an address that exists.
    Map<String, Map<String, Object>> addressInfo=trafficServer.getPsOpenGeo().getPsPropertyAddresses().getAllItemInfo(trafficServer.getOpenGeoNetworkID(), ID);
    propertyAddress.setAdditionalInfo(addressInfo);
    result.networkObject=propertyAddress;
    result.setTitles("Address", propertyAddress.toString());
  }
  
  }
  
  }
