/*
 * Gathers everything a segment page shows, all eagerly in the constructor. That covers the
 * stations on the segment, its owning organisation, extra item data, a region name, the segments
 * meeting each end and the routes through the segment. Every query goes through the given
 * TrafficServer and its OpenGeo network ID, and any exception from these lookups propagates out of
 * the constructor. The fields are then read directly, while the two methods run further lookups on
 * demand.
 */
package com.wellalin.trafficserver.screens;

import com.wellalin.traffic.common.LoggingPosition;
import com.wellalin.traffic.common.StationList;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.trafficserver.TrafficServer;

import solvedex.domod.SolveDexOrganization;
import solvedex.traffic.formats.GeoType;
import solvedex.traffic.formats.LatLongCoordinate;
import solvedex.traffic.network.GCNetworkArea;
import solvedex.traffic.network.GCNetworkRoute;
import solvedex.traffic.network.GCNetworkRouteList;
import solvedex.traffic.network.GCNetworkSegment;
import solvedex.traffic.network.GCNetworkSegmentList;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SegmentScreenWidget {
	public final GCNetworkSegment segment;
	public final StationList stations;
	public final SolveDexOrganization owner;
	public final AddtionalItemDataWidget w;
	public final Map<String, Map<String, Object>> itemInfo;
	public GCNetworkArea region;
	/**
	 * Stays null when the segment has no region name attribute and no region is found at its
	 * midpoint.
	 */
	public String regionName = null;
	public final GCNetworkSegmentList p1_inputs;
	public final GCNetworkSegmentList p1_outputs;
	public final GCNetworkSegmentList p2_inputs;
	public final GCNetworkSegmentList p2_outputs;
	public final GCNetworkRouteList routelist;
	public final LatLongCoordinate cent;
	public final GeoType recTypeID = GeoType.segment;
	private final TrafficServer ts;
	
	public SegmentScreenWidget(GCNetworkSegment segment, TrafficServer trafficserver) throws Exception {
		ts = trafficserver;
		this.segment = segment;
		this.stations =  trafficserver.getPsStationSegments().getStationsOnSegment(segment.getAsLong(), true, true);
		this.owner = trafficserver.getPsNetworkOwners().getOwner(segment.getOwner());
		w = new AddtionalItemDataWidget(trafficserver);
		itemInfo = w.getData(recTypeID, segment.getAsLong());
		// The segment's own region name attribute wins. Only without it is a region looked up by
		// midpoint; region is then set, possibly to null, and its source ID becomes the name.
		if (segment.attributes.regionname != null) {
			regionName = segment.attributes.regionname;
		} else {
			region = trafficserver.getPsOpenGeo().getPsRegions().getNetworkArea(trafficserver.getOpenGeoNetworkID(), segment.getMidPoint());
			if (region != null) {
				regionName = region.getSourceID();
			}			
		}
		// p1 is the origin point and p2 the destination. For each, the result for flag 2 is kept
		// in the *_inputs field and the result for flag 1 in the *_outputs field.
		p1_inputs = trafficserver.getPsOpenGeo().getPsSegments().getSegmentsWithEndPoint(trafficserver.getOpenGeoNetworkID(), segment.getOriginPointID(), 2);
		p1_outputs = trafficserver.getPsOpenGeo().getPsSegments().getSegmentsWithEndPoint(trafficserver.getOpenGeoNetworkID(), segment.getOriginPointID(), 1);
		p2_inputs = trafficserver.getPsOpenGeo().getPsSegments().getSegmentsWithEndPoint(trafficserver.getOpenGeoNetworkID(), segment.getDestinationPointID(), 2);
		p2_outputs = trafficserver.getPsOpenGeo().getPsSegments().getSegmentsWithEndPoint(trafficserver.getOpenGeoNetworkID(), segment.getDestinationPointID(), 1);
		routelist = trafficserver.getPsOpenGeo().getPsRoutes().getRoutesFromSegment(trafficserver.getOpenGeoNetworkID(), segment.getAsLong(), true);
		cent = segment.getCoordinate();
	}
	/**
	 * Keeps only logging positions whose LRS client segment ID string equals this segment's ID
	 * string. Positions without such an ID are skipped, and the list is empty if none match.
	 */
	public List<LoggingPosition> getLocationsOnSegment(TrafficMonitoringStation station) {
		List<LoggingPosition> result = new ArrayList<LoggingPosition>();
		for (LoggingPosition lp: station.getLoggingPositions()) {
			if (lp.hasLRS_ClientSegmentID()) {
				if ((lp.getLRS_ClientSegmentID().equals(segment.getIDAsString()))) {
					result.add(lp);
				}
			}
		}
		return result;
	}
	/**
	 * Queries the route groups for the route on the same network on every call, with no caching.
	 */
	public List<GCNetworkRouteList> getNetwork(GCNetworkRoute route) throws Exception {
		return ts.getPsOpenGeo().getPsRouteGroups().getRouteGroupsForRoute(ts.getOpenGeoNetworkID(), route.getAsLong(), false);
	}
}
