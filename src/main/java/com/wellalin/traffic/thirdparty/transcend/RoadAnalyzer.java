/*
 * Supplies a straight-line display link for a route section: init reads the base address and
 * network layer id from Configuration, and toURL joins them with the route id and both endpoints.
 */
package com.wellalin.traffic.thirdparty.transcend;

import com.wellalin.traffic.ApplicationCustomizationFactory;
import com.wellalin.traffic.Configuration;

public class RoadAnalyzer implements ApplicationCustomizationFactory.StraightLineURLService 
{
	public String URL = "http://tools.example/dev/ra/site";
	public int network_layer_id;
	
	public RoadAnalyzer()
	{
	}
			
	public void init( Configuration conf ) throws Exception
	{
		URL = conf.getProperty( "tssra.url" );
		// A non-numeric value makes parseInt throw, so init fails; "0" is the fallback passed when
		// the property is absent.
		network_layer_id = Integer.parseInt( conf.getProperty( "tssra.nlid", "0" ) );
	}
	
	public String getExtensionName()
	{
		return "Straightline Display Service";
	}
	
	public String getExtensionDescription()
	{
		return "Road Analyzer by Transcend Spatial Solutions";
	}
	
	public boolean isExtended()
	{
		return true;
	}

	public boolean displayAsFrameOrPopup()
	{
		return false;
	}

	// kilometres are converted to miles for the route URL
	public String toURL( String lrsID, double fromKm, double toKm)
	{
		// Example: 16.09344 km becomes 10.0 in the path, since doubles are printed by
		// Double.toString.
		return URL+"/#/route/"+lrsID+"/"+fromKm/1.609344+"/"+toKm/1.609344+"/"+network_layer_id;
	}
}
