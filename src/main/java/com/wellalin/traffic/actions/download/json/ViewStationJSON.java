/*
 * Loads one station by its station ID or, when that is absent, by its numeric site ID. It can
 * attach published annual "aadt" values and recent surveys to the station, then writes it through
 * StationFinderJSON.toJSON. Request parameters control each addition: pubs picks the publication
 * mode, pubcount the number of years, surveyyears the survey look-back, and addlayout and
 * addlocations the extra output. The static addPubs and getPublications take PsPublications as an
 * argument and use no handler state.
 */
package com.wellalin.traffic.actions.download.json;

import bias.jsp.BIASServletRequestWrapper;

import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.TrafficSurveyList;
import com.wellalin.traffic.ps.PsPublications;
import com.wellalin.traffic.ps.PsSiteSingleStationSearchKey;
import com.wellalin.traffic.ps.PsSurveySearchKey;
import com.wellalin.traffic.publish.PublishedAnnualRecord;
import com.wellalin.traffic.publish.ResultNotPublishedException;
import com.ixnovia.io.json.SimpleJSONWriter;

import java.util.ArrayList;
import java.util.List;

public class ViewStationJSON extends TrafficServerJSONHandler {

    @Override
    protected void describe(JSONInputParamDescription result) {
        result.setInfo("Details about a single station record", JSONInputParamDescription.InputQueryType.stations, false, false, "station");

        result.addInputParam("surveyyears",
                "Number of years in the past to look for surveys", 0);

        result.addInputParam("pubs", null,
                StationFinderJSON.AddPubBehavior.none.name());
        
        result.addInputParam("pubcount", "Number of publications", 1);
        
        result.addInputParam("addlayout", "Add the station's layout", false);
        
        result.addInputParam("stationid", "Station ID", null);
        // transmetricid is read only when stationid is absent.
        result.addInputParam("transmetricid", "Wellalin ID", -1);
    }

    @Override
    public void writeJSON(BIASServletRequestWrapper request,
            JSONOutputFormat outputFormat, SimpleJSONWriter json)
            throws Exception {

        // A value of 0 or less adds no surveys, and toJSON is then told that surveys are not
        // included.
        int survey_years = request.getParameter("surveyyears", 0);
        // Any pubs value that is not an AddPubBehavior name makes valueOf throw, which fails the
        // whole request through toJSON's error handling.
        StationFinderJSON.AddPubBehavior addAADT = StationFinderJSON.AddPubBehavior.valueOf(request.getParameter(
                "pubs", StationFinderJSON.AddPubBehavior.none.name()));
        int pub_year_length = request.getParameter("pubcount", 1);
        boolean addLayout = request.getParameter("addlayout", false);
        boolean addLocations = request.getParameter("addlocations", false);

        
        TrafficMonitoringStation station = null;
        String stationID = request.getParameter("stationid");
        // The stationid parameter takes precedence; otherwise assertInt reads transmetricid as the
        // site ID.
        if (stationID != null) {
            station = service.getPs().getPsSite()
                    .getStation(PsSiteSingleStationSearchKey.BY_STATIONID, stationID, true);
        } else {
            int siteID = request.assertInt("transmetricid");
            station = service.getPs()
                    .getPsSite()
                    .getStation(PsSiteSingleStationSearchKey.BY_SITEID,
                            siteID, true);
        }

        if (addAADT != StationFinderJSON.AddPubBehavior.none) {
            addPubs(station, addAADT, pub_year_length);
        }

        if (survey_years > 0) {
            // With the current year Y and surveyyears 3, surveys scheduled since Y-3 are kept.
            int fromYear = TimeUtils.currentYear() - survey_years;
            addSurveys(station, fromYear);
        }

        // The publication and survey flags passed here repeat the conditions above, so toJSON is
        // told about each addition only when it was requested.
        json.writeObject(StationFinderJSON.toJSON(station,
                addAADT != StationFinderJSON.AddPubBehavior.none, survey_years > 0, addLayout, addLocations, outputFormat));

    }

    
    private void addPubs(TrafficMonitoringStation station,
            StationFinderJSON.AddPubBehavior addAADT, int year_length) throws Exception {
        
        addPubs(station, addAADT, year_length, service.getPs().getPsPublications());
        
    }
    
    /**
     * The years count back from the year before the current one, and the count is capped at 50.
     * With the current year Y and year_length 3 they are Y-1, Y-2, Y-3. A year_length of 0 makes
     * years[0] throw ArrayIndexOutOfBoundsException, and a negative one makes the array allocation
     * throw NegativeArraySizeException.
     */
    public static List<PublishedAnnualRecord> getPublications(String stationID, String[] properties, int year_length, PsPublications psPubs)
    		throws Exception {
        if (year_length > 50) {
            year_length = 50;
        }
        int[] years = new int[year_length];
        years[0] = TimeUtils.currentYear() - 1;
        for (int i = 1; i < years.length; i++) {
            years[i] = years[i - 1] - 1;
        }

        ArrayList<PublishedAnnualRecord> result = new ArrayList<PublishedAnnualRecord>();
    	for(int year : years) {
    		// There is one lookup per year, so the records come back in descending year order.
    		PublishedAnnualRecord par = psPubs.getPublication(stationID, year, properties, false);
    		result.add(par);
    	}
    	return result;
        
    }
    
    public static void addPubs(TrafficMonitoringStation station,
            StationFinderJSON.AddPubBehavior addAADT, int year_length, PsPublications psPubs) throws Exception {
 
        // A null mode is treated as aadt_p. The private overload calls this only for modes other
        // than none.
        if( addAADT == null ) {
            addAADT = StationFinderJSON.AddPubBehavior.aadt_p;
        }
        
        // Only "aadt" is requested, so each loop over properties handles a single statistic.
        String[] properties = new String[] { "aadt" };

        // The none mode matches no case, so nothing is added to the station.
        switch (addAADT) {
        case aadt_p:

            List<PublishedAnnualRecord> pubs = getPublications(station.getClientID(), properties, year_length, psPubs);

            for (PublishedAnnualRecord par : pubs) {

                for (String statistic : properties) {
                    // A statistic that was not published for a year is skipped, and the other
                    // years are still added.
                    try {
                        station.addPublication(par.getYear(), statistic,
                                par.getOverallValue(statistic));
                    } catch (ResultNotPublishedException e) {
                        // Skip
                    }
                }
            }

            break;

        case aadt_l:

            // aadt_l ignores year_length and attaches only the most recent publication of the
            // first property.
            PublishedAnnualRecord par = psPubs
                    .getMostRecentPublication(
                            station.getClientID(),
                            properties[0]);
            for (String statistic : properties) {
                try {
                    station.addPublication(par.getYear(), statistic,
                            par.getOverallValue(statistic));
                } catch (ResultNotPublishedException e) {
                    // Skip
                }
            }

            break;

        }
    }

    /**
     * Fetches all surveys for the station's client ID, then keeps those scheduled since fromYear.
     * The station's surveys are set only when that filtered list is non-empty.
     */
    private void addSurveys(TrafficMonitoringStation station, int fromYear)
            throws Exception {

        // Optionally add survey details for this station
        TrafficSurveyList all_surveys = new TrafficSurveyList();
        service.getPs().getPsSurveySchedule()
                .getSurveys(PsSurveySearchKey.BY_STATIONID, station.getClientID(), all_surveys);
        // When the station has no surveys at all, the method returns before filtering and the
        // station is left as it was.
        if (all_surveys.size() == 0) {
            return;
        }

        TrafficSurveyList surveys = all_surveys.getScheduledSinceYear(fromYear);
        if (surveys.size() > 0) {
            station.setSurveys(surveys);
        }
    }

}
