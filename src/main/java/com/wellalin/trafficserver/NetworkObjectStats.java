package com.wellalin.trafficserver;

import solvedex.opengeodb.statistics.OpenGeoDBStatisticList;
import solvedex.traffic.formats.IdDesc;
import solvedex.traffic.network.GCNetworkArea;
import solvedex.traffic.network.GCNetworkObject;
import solvedex.traffic.network.GCNetworkPoint;
import solvedex.traffic.network.GCNetworkRoute;
import solvedex.traffic.network.GCNetworkRouteList;
import solvedex.traffic.network.GCNetworkRoutePair;
import solvedex.traffic.network.GCNetworkSegment;
import solvedex.traffic.network.GCNetworkStation;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class NetworkObjectStats {
	public long refID;
	public Integer year=null;
	public List<Integer> years;
	public String geotype;
	public OpenGeoDBStatisticList stats;

	// could be any of the below.
	public GCNetworkObject record;
	
	public GCNetworkRouteList segmentRoutes; // only on type=Segment
	public List<GCNetworkSegment> pointSegments;

	/** null if no years exist, otherwise the latest year */
	public Integer getMaxYear() {
		// Assumes years is sorted ascending and never null; the last entry is taken as the latest.
		if (years.size()==0) return null; // no year info at all
		else if (years.size()==1) return years.get(0);
		else return years.get(years.size()-1);
	}
	/**
	 * @return true if the geotype is the parameter object
	 */
	public boolean isGeoType(IdDesc compare) { return isGeoType(compare.getId()); }
	/**
	 * @return true if the geotype is the parameter string
	 */
	public boolean isGeoType(String name) {
		// Throws if geotype is null.
		return geotype.equals(name);
	}
	public Set<String> statIDs() {
		// A fresh empty set when no stats are attached, so callers can iterate without a null
		// check.
		if (stats==null) return new HashSet<String>();
		return stats.getStatIDs();
	}
	/**
	 * @return null or else the record as a segment
	 */
	public GCNetworkSegment segment() {
		// Each accessor below is a checked cast; exactly one returns non-null for a given record
		// type, all null when record is null.
		if (record instanceof GCNetworkSegment) return (GCNetworkSegment)record;
		else return null;
	}

	/**
	 * @return null or else the record as a point
	 */
	public GCNetworkPoint point() {
		if (record instanceof GCNetworkPoint) return (GCNetworkPoint)record;
		else return null;
	}
	/**
	 * @return null or else the record as a route
	 */
	public GCNetworkRoute route() {
		if (record instanceof GCNetworkRoute) return (GCNetworkRoute)record;
		else return null;
	}
	/**
	 * @return null or else the record as a route pair
	 */
	public GCNetworkRoutePair routepair() {
		if (record instanceof GCNetworkRoutePair) return (GCNetworkRoutePair)record;
		else return null;
	}

	/**
	 * @return null or else the record as an area
	 */
	public GCNetworkArea region() {
		if (record instanceof GCNetworkArea) return (GCNetworkArea)record;
		else return null;
	}
	/**
	 * @return null or else the record as a route list
	 */
	public GCNetworkRouteList network() {
		if (record instanceof GCNetworkRouteList) return (GCNetworkRouteList)record;
		else return null;
	}
	/**
	 * @return null or else the record as a station
	 */
	public GCNetworkStation station() {
		if (record instanceof GCNetworkStation) return (GCNetworkStation)record;
		else return null;
	}

	
}
