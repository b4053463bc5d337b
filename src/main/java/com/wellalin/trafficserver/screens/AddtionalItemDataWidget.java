/*
 * Builds the map of stored extra attributes for one record, keyed by metadata class. The record
 * type enum picks which persistence object to ask. That object is queried with the server's
 * network ID and the record ID. Every well-known key for the type is then added as an empty map if
 * missing, so callers always see each metadata class.
 */
package com.wellalin.trafficserver.screens;

import com.wellalin.trafficserver.TrafficServer;
import com.wellalin.trafficserver.screens.additionalitems.AddtionalItemMetaDataFactory;

import solvedex.opengeodb.PsOpenGeoFactory;
import solvedex.opengeodb.PsOpenGeoObject;
import solvedex.traffic.formats.GeoType;
import solvedex.traffic.network.io.GeoType_Additional;

import java.util.HashMap;
import java.util.Map;

public class AddtionalItemDataWidget {
	private final TrafficServer trafficserver;
	public AddtionalItemDataWidget(TrafficServer ts){ 
		trafficserver = ts;
	}
	public Map<String, Map<String, Object>> getData(Enum<?> typeID, long ID) throws Exception{
		// Starts null so that an unknown type, or a lookup returning null, still ends in an empty
		// map below.
		Map<String, Map<String, Object>> result = null;
		PsOpenGeoObject<?> ps = null;
		if(typeID instanceof GeoType)
			ps = getPs((GeoType)typeID, trafficserver.getPsOpenGeo());
		else if(typeID instanceof GeoType_Additional)
			ps = getPs((GeoType_Additional)typeID, trafficserver.getPsOpenGeo());
		if(ps != null){
			// Stored values are fetched by the configured network ID plus the record ID.
			result = ps.getAllItemInfo(trafficserver.getOpenGeoNetworkID(), ID);
		}
		if(result == null)
			result = new HashMap<String, Map<String, Object>>();
		for(String key : AddtionalItemMetaDataFactory.getWKKeys(typeID)){
			//we need to ensure all classes of metadata are shown !!!
			if(!result.containsKey(key)){
				result.put(key, new HashMap<String, Object>());
			}
		}
		return result;
	}
	private PsOpenGeoObject<?> getPs(GeoType typeID, PsOpenGeoFactory ps) {
		switch (typeID) {
		case city:
			return ps.getPsUrbanAreas();
		case region:
			return ps.getPsRegions();
		case route:
			return ps.getPsRoutes();
		case segment:
			return ps.getPsSegments();
		case station:
			return ps.getPsStations();
		default:
			// Types without a mapped persistence object give null, so getData returns only the
			// empty well-known keys.
			return null;
		}
	}
	private PsOpenGeoObject<?> getPs(GeoType_Additional typeID, PsOpenGeoFactory ps) {
		switch (typeID) {
		case address:
			return ps.getPsPropertyAddresses();
		case network:
			return ps.getPsRouteGroups();
		default:
			return null;
		}
	}
}
