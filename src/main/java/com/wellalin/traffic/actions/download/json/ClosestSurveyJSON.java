/*
 * Finds stations near a latitude and longitude whose recent surveys are scheduled within a number
 * of days of now, and returns them in trafficserver or geojson form. writeJSON clamps the radius
 * and day range, searches stations by centroid and loads their recent surveys. reduce then filters
 * the surveys by time and narrows the matched stations with getNearestTo.
 */
package com.wellalin.traffic.actions.download.json;

import bias.jsp.BIASServletRequestWrapper;

import com.wellalin.traffic.common.StationList;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.TrafficSurvey;
import com.wellalin.traffic.common.TrafficSurveyList;
import com.wellalin.traffic.ps.PsSiteSearchKey;
import com.wellalin.traffic.ps.PsSurveySearchKey;
import com.ixnovia.io.json.SimpleJSONWriter;

public class ClosestSurveyJSON  extends TrafficServerJSONHandler {

	private double default_radiuskm = 0.1;
	private double default_days = 10;
	@Override
	protected void describe(JSONInputParamDescription result) {
		result.setInfo("Search for a survey closest to a coordinate", JSONInputParamDescription.InputQueryType.surveys, false, true, "station");
		result.addInputParam("lat", "Latitude" , null);
		result.addInputParam("lng", "Longitude" , null);
		result.addInputParam("rkm", "Radius in km - Maximum 1" , default_radiuskm);
		result.addInputParam("days", "Max days difference - Maximum 200" , default_days);
	}
	
	@Override
	public void writeJSON(BIASServletRequestWrapper request,
			JSONOutputFormat outputFormat, SimpleJSONWriter json)
			throws Exception {
		int maxNumber = 1000;
		// The radius is made positive and then capped at 1 km; days is only capped at 200.
		double rkm =  Math.abs( request.getParameter("rkm", default_radiuskm) );
		if (rkm > 1.0) rkm = 1.0; //Maximum radius
		double days =  request.getParameter("days", default_days);
		if (days > 200) days = 200.0; //Maximum date range
		
		boolean addAADT = false;
		boolean addSurvey = true;
		boolean attachLocations = true;
		// The third element carries the radius, so the same array drives both the centroid search
		// and getNearestTo.
		double[] centroid = {request.assertDouble("lat"), request.assertDouble("lng"), rkm};
		
		StationList sts = new StationList();
		service.getPs().getPsSite().getStations(PsSiteSearchKey.BY_CENTROID, centroid,
				false, attachLocations, maxNumber, sts);
		//Required to use surveys with station searches.
		TrafficSurveyList surveys = new TrafficSurveyList();
		service.getPs().getPsSurveySchedule().getSurveys(
				PsSurveySearchKey.BY_STATIONIDS_RECENT, sts.getClientIds(), surveys);
		
		//In memory reduction
		StationList nearby = reduce(sts, surveys, days, centroid);
		Object result = null;
		// A format other than these two leaves result null, and null is what gets written.
		switch(outputFormat) {
			case trafficserver: result = StationFinderJSON.formatTrafficServer(nearby, addAADT, addSurvey, false, attachLocations); break;
			case geojson: result = StationFinderJSON.formatGeoJSON(nearby, addAADT, addSurvey, false, attachLocations); break;	
		}
	
		json.writeObject(result);
	}
	
	StationList reduce(StationList sts, TrafficSurveyList surveys, double days, double[] centroid) {
		// The window is centred on now: with days = 10 it runs from 10 days before to 10 days
		// after, start inclusive and end exclusive.
		long minTime = (long)(System.currentTimeMillis() - TimeUtils.MSEC_IN_DAY * days);
		long maxTime = (long) (System.currentTimeMillis() + TimeUtils.MSEC_IN_DAY * days);
		
		StationList result = new StationList();
		for(TrafficSurvey s: surveys) {
			boolean isWithinTime = s.getScheduledStartTime() >= minTime &&
				s.getScheduledStartTime() < maxTime;
			if (isWithinTime) {
				//The survey is within the date range
				// and within the distance from the point
				TrafficMonitoringStation station = sts.getSiteFromClientId(s.getStationId());
				// Each matched station gets a new list holding only this survey. A station with
				// several matching surveys is added once per survey and keeps the last one set.
				TrafficSurveyList surveyList = new TrafficSurveyList();
				surveyList.add(s);
				station.setSurveys(surveyList);
				result.add(station);
			}
		}
		
		// An empty result is returned as is, without calling getNearestTo.
		if (result.size() < 1) return result;
		return new StationList(
					result.getNearestTo(centroid));
	}

}
