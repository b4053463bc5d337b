/*
 * Parses a comma-separated street string into name, suburb and post code, stores a GCStreet for
 * it, and loads the property addresses matching that post code and street name.
 */
package com.wellalin.trafficserver.screens;

import com.wellalin.trafficserver.GCStreet;
import com.ixnovia.apputils.Nullifier;

import solvedex.traffic.formats.RawFmtUtils;
import solvedex.traffic.network.GCPropertyAddressList;

  /**
    * Screen where a street, given as "streetname,suburb,postcode", and its property
    * addresses can be browsed.
    */
  public class street extends ScreenBean
    {
    
    @Override
    public void exec(ScreenBeanParams request, ScreenBeanInfo result) 
    throws Exception 
  {
  	
  	String streetInfo = Nullifier.nullify(request.getGeoObjectName());
  	
  	// A null name leaves the result untouched.
  	if(streetInfo!=null) {
			// "Main St, Springfield, 1234" gives name "Main St", suburb "Springfield" and post
			// code "1234" after trimming.
			String[] streetname_suburb_postCode = RawFmtUtils.split(streetInfo, ',');
			result.otherObject = new GCStreet(streetname_suburb_postCode[0].trim(),streetname_suburb_postCode[1].trim(), streetname_suburb_postCode[2].trim());
			result.setTitles("Street", streetInfo);
			// The address query uses only the post code (index 2) and the street name (index 0),
			// not the suburb.
			GCPropertyAddressList addresses = trafficServer.getPsOpenGeo().getPsPropertyAddresses().getAddressesInPostCodeAndStreet(trafficServer.getOpenGeoNetworkID(), streetname_suburb_postCode[2].trim(),streetname_suburb_postCode[0].trim());
			result.networkObject = addresses;
  	}
  	
  }
  
  }
