/*
 * Adds every station of a named station group to a survey project and creates one waiting survey
 * for each station that was attached. Stations are loaded by group name into a StationList and
 * attached to the project id in a single call that records per-station failures in a map. Surveys
 * are then built from the project's settings and passed to
 * _SurveyAssignStationsToProject.assignSurveys. The result is a count returned as a string, and an
 * empty group returns "0" before anything is written.
 */
package com.wellalin.traffic.actions;

import bias.app.Application;
import bias.jsp.BIASServletRequestWrapper;
import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.StationList;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.TrafficSurvey;
import com.wellalin.traffic.common.TrafficSurveyProject;
import com.wellalin.traffic.common.TrafficSurveyStatus;
import com.wellalin.traffic.ps.PsSiteSearchKey;
import com.wellalin.traffic.ps.PsSurveySchedule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Assigns all stations in a site group to a survey project ready for deployment and planning
 * @jsp-param _sitegroup mandatory
 * @jsp-param projectid mandatory
 * @jsp-order-by
 * @jsp-filter-where
 */
public class _SurveyAssignGroupToProject extends WIMNetAction
{
    /**
     * doProcess.
     *
     * @param application a {@link bias.app.Application} object.
     * @param request a {@link bias.jsp.BIASServletRequestWrapper} object.
     * @param meter a {@link com.wellalin.traffic.WimnetProgressMeter} object.
     * @return a {@link java.lang.String} object.
     * @throws java.lang.Exception if any.
     */
    @Override
    public String doProcess(Application application, BIASServletRequestWrapper request, WimnetProgressMeter meter) throws Exception
    {
        PsSurveySchedule ps = super.getWimnetService().getPs().getPsSurveySchedule();
        User user = request.getUser();
        Map<String,Exception> errs = new HashMap<String,Exception>();
        String stationGroupName = request.assertString("_sitegroup").trim();
        String projectId = request.assertString("projectid").trim();
        TrafficSurveyProject project = ps.getProject(projectId);

        // select stations
        StationList stations = new StationList();
        // Reads the group without the cache so the list matches current membership, and the
        // StationList acts as the listener that collects each station found.
        super.getWimnetService().getPs().getPsSite().getStations(PsSiteSearchKey.BY_STATIONGROUP, // PsSiteSearchKey searchKey
                                                               stationGroupName,        // String matchKey
                                                               false,                   // boolean usingCache
                                                               false,                   // boolean removeWorkbenchStations
                                                               -1,                      // int numberMax
                                                               stations);               // StationListener<TrafficMonitoringStation> listener

        if (stations.size() == 0)
        {
            return Integer.toString(0);
        }

        // addStationsToGroup fills this map with the stations it could not attach, and the loop
        // below checks station ids against it.
        Map<Integer,Exception> errors = new HashMap<Integer, Exception>();

        // attach stations
        super.getWimnetService().getPs().getPsSitegroup()
                .addStationsToGroup(user, stations.getIdsAsArray(), projectId, "Added from group " + stationGroupName, errors);

        // create surveys
        ArrayList<TrafficSurvey> surveys = new ArrayList<TrafficSurvey>();
        for (TrafficMonitoringStation _station : stations)
        {
            // Stations whose attach failed get no survey, so surveys are only created for stations
            // now in the project.
            if (!errors.containsKey(_station.getId()))
            {
                TrafficSurvey survey = new TrafficSurvey();
                // The survey names the station by its client id, while the error map is checked
                // with getId.
                survey.setStationId(_station.getClientID());
                // The project id, start time, duration and survey type all come from the project
                // record and its station group, not from the request.
                survey.setProjectId(project.getSurveyProjectId());
                survey.setOfficeStatus(TrafficSurveyStatus.STATUS_WAITING);
                survey.setScheduledStartTime(project.getStationGroup().getSurveyStartAfter());
                survey.setDurationHours(project.getStationGroup().getSurveyDurationHrs());
                survey.setTypeOfSurvey(project.getDataType());
                surveys.add(survey);
            }
        }

        // Failures from saving the surveys go into errs, a separate map from the attach errors.
        _SurveyAssignStationsToProject.assignSurveys(surveys, user, ps, errs, meter);

        String msg = Integer.toString(surveys.size()) + " with " + errors.size() + " errors";

        return Integer.toString(surveys.size() - errors.size());


    }


}
