/*
 * Wraps one route pair for a screen. On construction it resolves the route's owning organization
 * and, for each direction the pair actually has, the route groups that direction belongs to. It
 * also hands out a function that maps a network segment to the client ID of the monitoring station
 * logging on that segment. That function is backed by a station list loaded once when the function
 * is created.
 */
package com.wellalin.trafficserver.screens;

import com.wellalin.traffic.common.LoggingPosition;
import com.wellalin.traffic.common.StationList;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.trafficserver.TrafficServer;

import solvedex.domod.SolveDexOrganization;
import solvedex.traffic.network.GCNetworkRouteList;
import solvedex.traffic.network.GCNetworkRoutePair;
import solvedex.traffic.network.GCNetworkSegment;

import java.util.List;
import java.util.function.Function;

public class RouteScreenWidget {

	private TrafficServer trafficserver;
	public final GCNetworkRoutePair route;
	public final SolveDexOrganization owner;
	public List<GCNetworkRouteList> 
			groups_positive = null, groups_negative = null;
	
	public RouteScreenWidget(GCNetworkRoutePair route, TrafficServer ts) throws Exception
	{		
		trafficserver = ts;
		this.route = route;
		this.owner = trafficserver.getPsNetworkOwners().getOwner(route.getOwner());
		// Each group list stays null when its direction is absent, so callers must null-check
		// groups_positive and groups_negative before iterating.
		if (route.positive != null)
			groups_positive = trafficserver.getPsOpenGeo().getPsRouteGroups().getRouteGroupsForRoute(
					trafficserver.getOpenGeoNetworkID(),
					route.positive.getAsLong(), false);
		if (route.negative != null)
			groups_negative = trafficserver.getPsOpenGeo().getPsRouteGroups().getRouteGroupsForRoute(
					trafficserver.getOpenGeoNetworkID(),
					route.negative.getAsLong(), false);
	}
	
	public Function<GCNetworkSegment, String> newStationIDFromSegment() throws Exception
	{
		// Every call builds a new instance and reloads the station list, so one returned function
		// should be reused across all segments of a table.
		return new GetStationIDFromSegment(this);
	}
	
	public static class GetStationIDFromSegment implements Function<GCNetworkSegment, String>
	{
		StationList stations;
		
		GetStationIDFromSegment(RouteScreenWidget owner) throws Exception
		{
			// Loaded once here, so station changes made after construction are not seen by this
			// instance.
			stations = owner.trafficserver.getPsStationSegments().getStationsOnRoute(owner.route, true, true);			
		}
		
		/**
		 * Scans every station and each of its logging positions, returning the first station whose
		 * client segment ID equals the segment's ID string, or null if none matches; cost is
		 * stations times positions per call.
		 */
		TrafficMonitoringStation getStation(GCNetworkSegment t)
		{
			String ID = t.getIDAsString();
			for (TrafficMonitoringStation station : stations)
			{
				for (LoggingPosition lp : station.getLoggingPositions())
				{
					if (ID.equals(lp.getLRS_ClientSegmentID()))
						return station;
				}
			}
			return null;
		}
		
		@Override
		public String apply(GCNetworkSegment t) {
			TrafficMonitoringStation stn = getStation(t);
			// Returning null here is what lets RouteSegmentsTableWidget leave a source cell
			// unmarked.
			return stn != null ? stn.getClientID() : null;
		}		
	}
}
