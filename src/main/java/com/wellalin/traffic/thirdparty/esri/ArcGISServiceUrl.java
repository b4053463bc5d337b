/*
 * Holds a server base and a layer ID; getUrl and toString join them with a slash, so base
 * "svc/MapServer" and layer 3 give "svc/MapServer/3".
 */
package com.wellalin.traffic.thirdparty.esri;

public class ArcGISServiceUrl
{
	public String description;
	
	private String server;
	private int layerID;

	/**
	 * Joins domain and offset with no separator and leaves the layer ID unchanged.
	 */
	public void setServer(String serverDomain, String offset) {
		this.server = serverDomain + offset;
	}
	
	public String getServer()
	{
		return server;
	}
	
	public int getLayerID()
	{
		return layerID;
	}
	
	public void setService(String domainPlusOffset, int layerID)
	{
		this.server = domainPlusOffset;
		this.layerID = layerID;
	}

	public String getUrl()
	{
		return server + "/" + layerID;
	}
	
	@Override
	public String toString()
	{
		return getUrl();
	}
}
