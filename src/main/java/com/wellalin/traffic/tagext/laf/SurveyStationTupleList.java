/*
 * Groups traffic surveys by station id, with one StationSurveyMatch per station, and counts
 * surveys per office status. Matches are kept in insertion order in data and in a map for lookup.
 * As a VehicleFilter it is then fed stations, attaches each one to its match, ticks a progress
 * counter and returns false for every object, so surveys must be added before the stations are
 * filtered. Results are read back as station id arrays, a station list or a merged, sorted survey
 * list.
 */
package com.wellalin.traffic.tagext.laf;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.StationList;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.TrafficSurvey;
import com.wellalin.traffic.common.TrafficSurveyFieldEnum;
import com.wellalin.traffic.common.TrafficSurveyList;
import com.wellalin.traffic.common.TrafficSurveyStatus;
import com.wellalin.traffic.filters.VehicleFilter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

class SurveyStationTupleList extends VehicleFilter implements Iterable<StationSurveyMatch> {
	public HashMap<String,String> groups = new HashMap<String,String>();
	public ArrayList<StationSurveyMatch> data = new ArrayList<StationSurveyMatch>();
	private HashMap<String,StationSurveyMatch> surveysByStationId = new HashMap<String,StationSurveyMatch>();
	public final WimnetProgressMeter.MeterCounter counter;
	/** The number of added surveys with each office status */
	public final int[] countSurveysWithStatus = new int[TrafficSurveyStatus.values().length];

	public SurveyStationTupleList(WimnetProgressMeter meter) {
		counter = meter.createCounter(500);
	}

	public void addAll(TrafficSurveyList trafficSurveys) {
		for (TrafficSurvey survey : trafficSurveys) {
			add(survey, "");
		}
	}


	public void add(TrafficSurvey trafficSurvey, String groupDesc) {

		// The first survey for a station creates its match and appends it to data; later surveys
		// for that station join the existing match, so data holds one entry per station.
		StationSurveyMatch existingMatch = surveysByStationId.get(trafficSurvey.getStationId());

		if (existingMatch == null) {
			existingMatch = new StationSurveyMatch(trafficSurvey, groupDesc);
			surveysByStationId.put(trafficSurvey.getStationId(), existingMatch);
			data.add(existingMatch);
		} else {
			existingMatch.add(trafficSurvey, groupDesc);
		}

		// Counts by the status enum's ordinal; for example, three surveys with the same status
		// raise that slot to 3.
		++countSurveysWithStatus[trafficSurvey.getOfficeStatus().ordinal()];
	}

	public StationSurveyMatch get(int index) {
		return data.get(index);
	}
	public int size() {
		return data.size();
	}

	@Override
	public boolean doFilterOther(Object obj) throws Exception {
		TrafficMonitoringStation station = (TrafficMonitoringStation)obj;

		// The map is keyed by the surveys' station ids, so a station is attached only when its
		// client id equals one of them; a later station with the same id replaces the earlier one.
		StationSurveyMatch tuple = surveysByStationId.get(station.getClientID());
		if (tuple != null)
			tuple.station = station;
		// The counter ticks for every station, matched or not.
		counter.add();
		return false;
	}

	public String[] toStationIdArray() {
		String[] result = new String[data.size()];
		for (int i=0; i<data.size(); ++i)
			result[i] = data.get(i).getStationId();
		return result;
	}

	@Override
	public Iterator<StationSurveyMatch> iterator() {
		// Iterates in HashMap order, not the order in which surveys were added; data and
		// toStationIdArray keep insertion order.
		return surveysByStationId.values().iterator();
	}

	/** Fetches all the stations corresponding to this list */
	public StationList getStations() {
		StationList result = new StationList();

		// Matches whose station was never supplied through the filter are left out.
		for (StationSurveyMatch tuple : this) {
			if (tuple.station != null)
				result.add(tuple.station);
		}
		return result;
	}

  public String[] getSortedStationIDs() {
  	String[] stationIDs = toStationIdArray();
  	Arrays.sort(stationIDs);
  	return stationIDs;
  }

  /**
   * Converts this object to a sorted list of TrafficSurveys
   * <p>Note that surveys from multiple stations are merged into the same list.
   */
  public List<TrafficSurvey> getSortedSurveys(TrafficSurveyFieldEnum sortByKey) {
  	// Surveys of all stations are collected in data order and then sorted by the key's sort
  	// method.
  	ArrayList<TrafficSurvey> result = new ArrayList<TrafficSurvey>();
  	for (StationSurveyMatch sm : data) {
  		for (TrafficSurvey srv : sm.surveys) {
  			result.add(srv);
  		}
  	}
    sortByKey.sort(result);
    return result;
	}

  public StationSurveyMatch getTuple(String stationID) {
  	return surveysByStationId.get(stationID);
  }
}
