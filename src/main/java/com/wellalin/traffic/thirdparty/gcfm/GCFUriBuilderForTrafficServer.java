package com.wellalin.traffic.thirdparty.gcfm;

import solvedex.gcfuri.protocol.GCFCountsSelectedPeriodUri;
import solvedex.gcfuri.protocol.GCFCountsSurveyUri;
import solvedex.gcfuri.protocol.GCFUri;
import solvedex.traffic.formats.GeoType;
import solvedex.traffic.formats.TallyDurationEnum;

/**
 * Generate a GCF URI for the GCF Supplier
 * */
public class GCFUriBuilderForTrafficServer {
	
	/** output time span = day, [day] */
	public static String toStationDailyURI( String serviceID, String stationID, int year, int monthJanEq1, int day, int numberOfDays ) {
		// Every builder targets a station, by its id.
		GCFCountsSelectedPeriodUri u = new GCFCountsSelectedPeriodUri(GeoType.station, stationID);
		u.setDay(year, monthJanEq1, day);
		// Without a duration the span is one day, so 0 or 1 give the same URI.
		if( numberOfDays > 1 )
			u.setDuration(numberOfDays);

		return toString(serviceID, u);
	}

	/** output time span = month, [day] */
	public static String toStationMonthlyURI( String serviceID, String stationID, int year, int monthJanEq1 ) {
		final GCFCountsSelectedPeriodUri u = new GCFCountsSelectedPeriodUri(GeoType.station, stationID);
		u.setMonth(year, monthJanEq1);
		return toString(serviceID, u);
	}

	/** 
	 * output time span = year, [day]
	 * request hourly counts for the year
	 * */
	public static String toStationYearlyCountsURI( String serviceID, String stationID, int year ) {
		GCFCountsSelectedPeriodUri u = new GCFCountsSelectedPeriodUri(GeoType.station, stationID);
		u.setYear(year);
		// Yearly requests ask for hourly tallies; the other builders leave the response duration
		// unset.
		u.responseTD = TallyDurationEnum.hr;
		return toString(serviceID, u);
	}

	/** 
	 * output time span = all, [interval]
	 * request all data recorded for the station
	 * */
	public static String toStationAnnualStatsURI( String serviceID, String stationID ) {
		// No period is set, so the request covers all recorded data.
		final GCFCountsSelectedPeriodUri u = new GCFCountsSelectedPeriodUri(GeoType.station, stationID);		
		return toString(serviceID, u );
	}

	/** 
	 * output time span = year, [interval]
	 * request data seen at the station in a year
	 * */
	public static String toStationAnnualStatsURI( String serviceID, String stationID, int year ) {
		final GCFCountsSelectedPeriodUri u = new GCFCountsSelectedPeriodUri(GeoType.station, stationID);
		
		u.setYear(year);

		return toString(serviceID, u);
	}

	public static String toSurveyURI( String serviceID, long surveyID, boolean addObservations ) {
		// The survey id goes in where the other builders put a station id.
		GCFCountsSurveyUri u = new GCFCountsSurveyUri(GeoType.station, Long.toString(surveyID));
		if( addObservations )
			u.addObservations(true);

		return toString(serviceID, u);
	}
	
	private static String toString( String serviceID, GCFUri u ) {
		final String params = u.getParams();
		return "gcf://" + serviceID + ".supplier/" + u.toURIPathString() + (params != null ? "?" + params : "");
	}
}
