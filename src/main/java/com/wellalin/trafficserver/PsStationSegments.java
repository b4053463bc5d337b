/*
 * Finds monitoring stations by the road network segments they lie on, sending each lookup to the
 * site store with the located-by-segment search key. A route pair expands into its two directional
 * routes, a route into its segments, and each segment into one site query, with the results
 * collected into a StationList. It also reads a station's published aadt and aadtt for a year and
 * keys them by each logging position's segment. GetStationFromSegment combines the two steps so
 * that a segment ID yields the stats of the first station on it. Lookup failures are caught and
 * returned as null.
 */
package com.wellalin.trafficserver;

import com.wellalin.traffic.common.LoggingPosition;
import com.wellalin.traffic.common.StationList;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.ps.PsSiteSearchKey;
import com.wellalin.traffic.publish.PublishedAnnualRecord;
import com.ixnovia.apputils.Nullifier;

import solvedex.opengeodb.io.GCNetworkSegmentStationAnnualStats;
import solvedex.traffic.network.GCNetworkRoute;
import solvedex.traffic.network.GCNetworkRoutePair;
import solvedex.traffic.network.GCNetworkSegment;

import java.util.function.LongFunction;

/** Looks up stations by the road network segments they are located on */
public class PsStationSegments {
	private final TrafficServer trafficServer;

	PsStationSegments(TrafficServer ts) {
		trafficServer=ts;
	}
	
	/** collects the stations on both directions of a route pair, without duplicates
	 * @param route
	 * @return
	 * @throws Exception
	 */
	public StationList getStationsOnRoute(GCNetworkRoutePair route, boolean extendedProperties, boolean attachLocations) throws Exception {
		StationList result=new StationList();
		// Positive direction first, then negative; a station found in both keeps only its first
		// occurrence, matched by id.
		if (route.positive!=null) {
			StationList _list=getStationsOnRoute(route.positive,extendedProperties,attachLocations);
			for (TrafficMonitoringStation stn : _list) {
				if (!result.hasSiteFromId(stn.getId())) result.add(stn);
			}
		}
		if (route.negative!=null) {
			StationList _list=getStationsOnRoute(route.negative,extendedProperties,attachLocations);
			for (TrafficMonitoringStation stn : _list) {
				if (!result.hasSiteFromId(stn.getId())) result.add(stn);
			}			
		}
		return result;
	}
	
	/** collects the stations on every segment of the route
	 * @param route
	 * @return
	 * @throws Exception
	 */
	public StationList getStationsOnRoute(GCNetworkRoute route, boolean extendedProperties, boolean attachLocations) throws Exception {
		StationList result=new StationList();
		// Every segment's stations are appended to the same list, with no id check, unlike the
		// route-pair overload.
		for (GCNetworkSegment s : route.segments()) {
			getStationsOnSegment(s.getAsLong(),extendedProperties,attachLocations, result);
		}
		return result;
	}
	
	public StationList getStationsOnSegment(long segmentID, boolean extendedProperties, boolean attachLocations) throws Exception {
		StationList result=new StationList();
		getStationsOnSegment(segmentID, extendedProperties, attachLocations, result);
		return result;
	}
	public void getStationsOnSegment(long segmentID, boolean extendedProperties, boolean attachLocations, StationList result) throws Exception {
		trafficServer.getService().getPs().getPsSite().getStations(
				PsSiteSearchKey.BY_HASLOC_SEGMENTID, segmentID, extendedProperties, attachLocations, 10, result);

	}
	
	public void getStationsWithSegment(StationList result) throws Exception {
		// Unlike the single-segment lookup, this passes a null segment ID and -1 where that lookup
		// passes 10.
		trafficServer.getService().getPs().getPsSite().getStations(
				PsSiteSearchKey.BY_HASLOC_SEGMENTID, null, true, true, -1, result);
	}
	
	
	/**
	 * takes the client segment ID and looks up the GCNetworkSegment
	 * @param location the logging position
	 * @return the GCNetworkSegment or null
	 *  */
	public GCNetworkSegment getGCNetworkSegment(LoggingPosition location) {
		String segID=Nullifier.nullify(location.getLRS_ClientSegmentID());
		// A null from nullify means the position has no usable segment ID, so no lookup is made.
		if (segID==null) return null;
		try {
			// A non-numeric segment ID throws NumberFormatException, which is caught below and
			// returns null just as a failed lookup does.
			GCNetworkSegment result = trafficServer.getPsOpenGeo().getPsSegments().getItem(trafficServer.getOpenGeoNetworkID(),Long.parseLong(segID));
			return result;
		} catch (Exception e) {
			return null;
		}
	}

	/** get all annual stats for this year */
	public GCNetworkSegmentStationAnnualStats getAnnualStats(int year, TrafficMonitoringStation station) {
		String stationID=station.getClientID();
		try {
			// Only these two properties are requested from the publication.
			String[] properties=new String[]{ "aadt", "aadtt" };
			PublishedAnnualRecord par=trafficServer.getService().getPs().getPsPublications().getPublication(stationID, year, properties, false);
			if (par==null) return null;
			// The stats carry the year reported by the publication.
			GCNetworkSegmentStationAnnualStats result=new GCNetworkSegmentStationAnnualStats(stationID, par.getYear());
			for (LoggingPosition lp : station.getLoggingPositions()) {
				try {
					// A position whose segment ID won't parse, or that has no aadt value, is
					// skipped. A missing aadtt falls back to 0. For example, positions with
					// segment 12 and aadt 900, no aadtt, and with a blank segment add only (12,
					// 900, 0).
					long segmentID=Long.parseLong(lp.getLRS_ClientSegmentID());
					double aadt=par.getAnnualValue(lp.getId(), "aadt");
					double aadtt=0;
					try { aadtt=par.getAnnualValue(lp.getId(), "aadtt"); } catch (Exception e) {}
					result.add(segmentID, aadt, aadtt);
				} catch (Exception e) {
					// ignore this record
				}
			}
			return result;
		} catch (Exception e) {
			// Any failure in the publication lookup gives null, just as a missing publication
			// does.
			return null;
		}
	}

	
	/**
	 * a function mapping a segment ID to the annual stats of the first station on it
	 * @param year
	 * @return
	 */
	public LongFunction<GCNetworkSegmentStationAnnualStats> newStationFromSegment(int year) {
		// The year is fixed when the function is created and is used for every segment it is
		// applied to.
		return new PsStationSegments.GetStationFromSegment(year,this);
	}
	public static class GetStationFromSegment implements LongFunction<GCNetworkSegmentStationAnnualStats> {
		private final PsStationSegments parent;
		public final int year;
		private GetStationFromSegment(int year, PsStationSegments p) {
			this.year=year;
			parent=p;
		}
		@Override
		public GCNetworkSegmentStationAnnualStats apply(long segmentID) {
			try {
				// Only the first station returned is used; an empty list or any exception gives
				// null.
				StationList stations=parent.getStationsOnSegment(segmentID,true,true);
				if (stations.size()<=0) return null;
				else return parent.getAnnualStats(year,stations.get(0));
			} catch (Exception e) {
				return null;
			}
		}
	}

	
}
