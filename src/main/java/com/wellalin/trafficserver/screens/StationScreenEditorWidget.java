/*
 * Loads the data a station editor screen needs: all regions and urban areas of the OpenGeo
 * network, plus a map from each logging position's ID to its network segment.
 */
package com.wellalin.trafficserver.screens;

import com.wellalin.traffic.common.LoggingPosition;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.trafficserver.TrafficServer;
import com.wellalin.trafficserver.TrafficServerUser;

import solvedex.traffic.network.GCNetworkAreaList;
import solvedex.traffic.network.GCNetworkSegment;

import java.util.HashMap;
import java.util.Map;

public class StationScreenEditorWidget {
	public final GCNetworkAreaList regions;
	public final GCNetworkAreaList cities;
	public Map<Integer, GCNetworkSegment> segmentsForLocations;
	public StationScreenEditorWidget(TrafficServer trafficserver, TrafficServerUser user, TrafficMonitoringStation stn) throws Exception {
		regions = trafficserver.getPsOpenGeo().getPsRegions().getAll(trafficserver.getOpenGeoNetworkID(), false);
		cities = trafficserver.getPsOpenGeo().getPsUrbanAreas().getAll(trafficserver.getOpenGeoNetworkID(), true);
		segmentsForLocations = new HashMap<Integer, GCNetworkSegment>();
		for (LoggingPosition lp: stn.getLoggingPositions()) {
			// A position is skipped when its client segment ID does not parse as a long or its
			// lookup throws, so the map can hold fewer entries than positions. A later position
			// with the same ID replaces the earlier one.
			try {
				GCNetworkSegment segment = trafficserver.getPsOpenGeo().getPsSegments().getItem(trafficserver.getOpenGeoNetworkID(), Long.parseLong(lp.getLRS_ClientSegmentID()));
				segmentsForLocations.put(lp.getId(), segment);
			} catch (Exception ignored) {}
		}
	}
}
