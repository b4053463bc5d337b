/*
 * Collects, in the constructor, what a station page displays: coordinates, station groups visible
 * to the user, surveys, the posted route, counting method, region, urban area and published annual
 * records. The lookups for coordinates, station groups, surveys, route and publications propagate
 * their exceptions. The counting-method, region and urban-area lookups swallow theirs and keep
 * their defaults.
 */
package com.wellalin.trafficserver.screens;

import com.wellalin.traffic.actions.download.json.ViewStationJSON;
import com.wellalin.traffic.common.LoggingPosition;
import com.wellalin.traffic.common.PublishedTrafficStatistic;
import com.wellalin.traffic.common.RegionalHierarchy;
import com.wellalin.traffic.common.SiteGroupList;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.TrafficSurveyList;
import com.wellalin.traffic.ps.PsSurveySearchKey;
import com.wellalin.traffic.publish.PublishedAnnualRecord;
import com.wellalin.trafficserver.PsStationSegments;
import com.wellalin.trafficserver.TrafficServer;
import com.wellalin.trafficserver.TrafficServerUser;

import solvedex.traffic.formats.LatLongCoordinate;
import solvedex.traffic.formats.operators.GeoObjectNarrative;
import solvedex.traffic.network.GCNetworkArea;
import solvedex.traffic.network.GCNetworkRoutePair;
import solvedex.traffic.network.GCNetworkSegment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class StationScreenWidget {
	public final TrafficMonitoringStation station;
	public final TrafficSurveyList surveys;	
	public final LatLongCoordinate latlng;
	public final SiteGroupList stationgroups;
	public RegionalHierarchy.RegionDefinition regionDef = null;
	public final GCNetworkRoutePair route;
	public GCNetworkArea urbanArea = null;
	public GeoObjectNarrative.DevType devtype;	
	private final PsStationSegments psSeg;
	
	public final List<PublishedAnnualRecord> pubs = new ArrayList<PublishedAnnualRecord>();
	/**
	 * Passed as the limit argument when fetching publications.
	 */
	public final int STATS_MAX_YEARS = 10;
	/**
	 * Names the statistics requested when fetching publications; pubIdReport is a separate,
	 * publicly exposed set.
	 */
	private final String[] pubIdData;
	public final PublishedTrafficStatistic[] pubIdReport;
		
	
	public StationScreenWidget(TrafficServer trafficserver, TrafficServerUser user, TrafficMonitoringStation stn) throws Exception {
		psSeg = trafficserver.getPsStationSegments();
		station = stn;
		pubIdData = new String[]{"aadt", "aadtt", "wgtesal", "wgtfrt", "actualhours"};
		pubIdReport = new PublishedTrafficStatistic[]{PublishedTrafficStatistic.aadt, PublishedTrafficStatistic.pctcv, PublishedTrafficStatistic.wgtfrt};
		latlng = new LatLongCoordinate(station.getLatLng());
		stationgroups = trafficserver.getService().getPs().getPsSitegroup().getStationGroups(station.getId(),true,user.getBiasUser());
		// This default is kept when the counting-method code falls outside values(), whether
		// negative or too large.
		devtype = GeoObjectNarrative.DevType.undefined;
		try {
			devtype = GeoObjectNarrative.DevType.values()[station.getMethodOfTrafficVolumeCounting()];
		} catch (Exception ignored) {}
		surveys = new TrafficSurveyList();
		// Fills surveys in place, keyed by the station's client ID.
		trafficserver.getService().getPs().getPsSurveySchedule().getSurveys(PsSurveySearchKey.BY_STATIONID, station.getClientID(), surveys);
		route = trafficserver.getPsOpenGeo().getPsRoutes().getRouteFromName(trafficserver.getOpenGeoNetworkID(), station.getPostedRouteNumber(), false);
		final List<PublishedAnnualRecord> _pubs = ViewStationJSON.getPublications(station.getClientID(), pubIdData, STATS_MAX_YEARS, trafficserver.getService().getPs().getPsPublications());
		// Sorting by the records' natural order happens before filtering, so pubs keeps that order
		// and holds only records with at least one station statistic.
		Collections.sort(_pubs);
		for (PublishedAnnualRecord par: _pubs) {
			if (par.numberOfStationStatistics() > 0) {
				pubs.add(par);
			}
		}
		try {
			// regionDef stays null if the hierarchy lookup throws.
			regionDef = trafficserver.getService().getApplicationCustomizationFactory().getRegionalHierarchy().getPrimaryRegion(station.getPrimaryRegionName());
		} catch (Exception ignored) {}
		try {
			urbanArea = trafficserver.getPsOpenGeo().getPsUrbanAreas().getNetworkArea(trafficserver.getOpenGeoNetworkID(), station.getCoordinate());
		} catch (Exception ignored) {}
	}
	
	public List<PublishedAnnualRecord> getPublications() {
		return pubs;
	}
	
	/**
	 * Delegates to the station-segments service captured at construction.
	 */
	public GCNetworkSegment getGCNetworkSegment(LoggingPosition lp) {
		return psSeg.getGCNetworkSegment(lp);
	}
	
}
