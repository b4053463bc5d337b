package com.wellalin.trafficserver;

import solvedex.traffic.formats.ChannelDirEnum;
import solvedex.traffic.formats.LatLongCoordinate;
import solvedex.traffic.network.GCNetworkObjectImpl;

/**
 * A street identified by name, urban area and post code
 */
public class GCStreet extends GCNetworkObjectImpl {
	public String urbanarea; // country subdivision level 2. Google Maps administrative_area_level_2, US County, UK City, Italy Prov.  
	public String postCode;
	/**
	 * Never set here, so it stays an empty coordinate unless a subclass changes it.
	 */
	private LatLongCoordinate coordinate=new LatLongCoordinate();
	
	public GCStreet(String name, String urbanarea, String postCode) {
		// The street name is held as the sourceID.
		this.sourceID=name;
		this.urbanarea=urbanarea;
		this.postCode=postCode;
	}
	@Override
	public String toString() {
		return sourceID+", "+urbanarea+", "+postCode;
	}
	
	/**
	 * @return an empty LatLongCoordinate
	 */
	public LatLongCoordinate getCoordinate() {
		return coordinate;
	}


	/**
	 * Default is empty
	 */
	public void moveTo(ChannelDirEnum dir, int meters) {
		
	}
}
