/*
 * Builds a GeoJSON feature for one traffic monitoring station, or fills network-object stats for
 * one. Each method looks the station up through the server's ps site and converts it with the
 * shared toGCNetworkStation function.
 */
package com.wellalin.trafficserver;

import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.ps.PsSiteSingleStationSearchKey;
import com.ixnovia.io.json.GeoJSONFeature;

import solvedex.opengeodb.OpenGeoNetworkID;
import solvedex.traffic.network.GCNetworkStation;

public class ToGeoJSON_Station extends AbstractToGeoJSON {


    @Override
    public GeoJSONFeature get(OpenGeoNetworkID networkID, String ID) throws Exception {

        TrafficMonitoringStation station = getTS().getService().getPs().getPsSite().getStation(PsSiteSingleStationSearchKey.BY_STATIONID, ID, true);
        GCNetworkStation gcStation = getTS().toGCNetworkStation.apply(station);
        
        return gcprinter.stationPointToPoint(gcStation).toGeoJSONFeature();
    }


    @Override
    public void setNetworkObjectStats(OpenGeoNetworkID networkID, String ID, NetworkObjectStats result) throws Exception {
        // Here the ID is parsed as a numeric site ID and looked up with BY_SITEID, while get
        // passes the string as a station ID; a non-numeric ID makes Integer.parseInt throw
        // NumberFormatException.
        TrafficMonitoringStation station = getTS().getService().getPs().getPsSite().getStation(PsSiteSingleStationSearchKey.BY_SITEID, Integer.parseInt(ID), true);
		GCNetworkStation gcStation = getTS().toGCNetworkStation.apply(station);
		result.record = gcStation;
	}

}
