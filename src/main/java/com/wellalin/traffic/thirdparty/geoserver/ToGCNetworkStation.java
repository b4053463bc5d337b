/*
 * Maps a TrafficMonitoringStation onto a GCNetworkStation for GeoServer export. It copies the IDs
 * and coordinates and fills the attribute fields from the station's codes, region, city, route,
 * road, description and speed limit. Finally it tallies the lane span of each logging position
 * under its direction code.
 */
package com.wellalin.traffic.thirdparty.geoserver;

import com.caldelin.wim.wellalin.WellalinPRNData;
import com.wellalin.traffic.common.DataStorageCode;
import com.wellalin.traffic.common.LoggingPosition;
import com.wellalin.traffic.common.TrafficMonitoringStation;

import solvedex.traffic.network.GCNetworkStation;

import java.util.function.Function;

public class ToGCNetworkStation implements Function<TrafficMonitoringStation, GCNetworkStation> {
	
	@Override
	public GCNetworkStation apply(TrafficMonitoringStation station) {
		
        double[] latlng = station.getLatLng();
        // The storage code object built here supplies only the string form used for dsc.
        DataStorageCode dsc = new DataStorageCode(station);
        
        GCNetworkStation result = new GCNetworkStation(station.getId(),station.getClientID());
        result.getCoordinate().setLatLng(latlng);
        
        // meastype uses the static integer form of the storage code, while dsc below stores the
        // string form of the instance built above.
        result.attributes.meastype = DataStorageCode.toCodeAsInteger(station);
        result.attributes.dirntype = WellalinPRNData.dirnType(station);	
        
        result.attributes.devtype = station.getMethodOfTrafficVolumeCounting();
        
        result.attributes.regionname = station.getPrimaryRegionName();
        result.attributes.urbanareaname = station.getCity();
        
        result.attributes.pathid = station.getRoutes().getPrimaryRouteNumber();
        result.attributes.pathname = station.getRoad();
        result.attributes.pathclass = station.getRoadClassAsInt();
        
        result.attributes.description = station.getDescription();
        result.attributes.dsc = dsc.toString();
        result.attributes.speedlimit_kph = station.getDefaultLimit();        
        
        // Each logging position adds its lane span under its direction's code. A position whose
        // direction, code or span cannot be read throws and is skipped, and the remaining
        // positions are still counted.
        for (LoggingPosition lp : station.getLoggingPositions()) {
        	try {
        		result.destinations.inc(lp.getDirection().code(),lp.getLaneSpan());
        	} catch (Exception e) {
        		// pass
        	}
        }

		return result;
	}

}
