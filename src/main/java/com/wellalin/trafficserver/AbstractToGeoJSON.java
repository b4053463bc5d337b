package com.wellalin.trafficserver;

import com.ixnovia.io.json.GeoJSONFeature;
import com.ixnovia.io.json.GeoJSONFeatureCollection;

import solvedex.opengeodb.OpenGeoNetworkID;
import solvedex.opengeodb.PsOpenGeoFactory;
import solvedex.opengeodb.io.GCNetworkObjectGeoJsonPrinter;

public abstract class AbstractToGeoJSON {

	protected GCNetworkObjectGeoJsonPrinter gcprinter;
	protected PsOpenGeoFactory ps;
	
	protected TrafficServer getTS() { return TrafficServer.instance(); }
	
	/**
	 * Returns an empty collection unless a subclass overrides it.
	 */
	public GeoJSONFeatureCollection getAll(OpenGeoNetworkID networkID) throws Exception {
		GeoJSONFeatureCollection result=new GeoJSONFeatureCollection();
		return result;
	}
	public abstract GeoJSONFeature get(OpenGeoNetworkID networkID, String ID) throws Exception;
	
	/**
	 * @param networkID
	 * @param ID
	 * @param result
	 * @throws Exception when that item cannot be found, otherwise return the stats even if empty..
	 */
	public void setNetworkObjectStats(OpenGeoNetworkID networkID, String ID, NetworkObjectStats result) throws Exception {
		
	}
	
}
