package com.wellalin.traffic.actions;

import bias.app.Application;
import bias.jsp.BIASServletRequestWrapper;
import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.TrafficSurvey;
import com.wellalin.traffic.ps.PsSiteGroup;
import com.wellalin.traffic.ps.PsSiteSingleStationSearchKey;
import com.wellalin.traffic.ps.PsSurveySchedule;

import java.util.Iterator;

/**
 * Assigns surveys based on checkboxes to survey project
 * @jsp-param cb_* mandatory
 * @jsp-param projectid mandatory
 * @jsp-order-by
 * @jsp-filter-where
 */
public class _SurveyAssignProjectToGroup extends WIMNetAction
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
        String projectId = request.assertString("projectid").trim();
        PsSurveySchedule ps = super.getWimnetService().getPs().getPsSurveySchedule();
        User user = request.getUser();
        Iterator<String> props = request.getParameterNames();

        // One bulk assigner serves every selected survey and is closed in finally even when the
        // loop throws.
        PsSiteGroup.StationStationGroupAssignment psAddRemove =
            super.getWimnetService().getPs().getPsSitegroup()
            .newBulkAssignment(user,
                               true,  // allowadd
                               true); // allowremove
        try
        {
            while (props.hasNext())
            {
                String name = props.next();
                String value = request.getParameter(name);
                if (name.startsWith("cb_") && checkBoxValue(value))
                {
                    // A non-numeric suffix after "cb_" throws here, outside the inner try, and so
                    // ends the whole request.
                    int surveyId = Integer.parseInt(name.substring(3));
                        try
                        {
                            // A survey that can't be read or updated is skipped silently, and the
                            // next checkbox is processed.
                            TrafficSurvey survey = ps.getSurvey(surveyId);
                            // move from current project (should be same as group) to new project
                            try
                            {
                                // A failed group move is ignored, and the survey still receives
                                // the new project id.
                                moveJobGroup(user, survey.getStationId(), survey.getProjectId(), projectId, psAddRemove);
                            }catch(Exception e)
                            {
                                // not existing
                            }
                            survey.setProjectId(projectId);
                            ps.updateSurvey(user, survey);
                        }catch(Exception e)
                        {
                            // nonexisting
                        }
                }
            }
        }finally
        {
            psAddRemove.close();
        }
        return "ok";
    }

    /**
     * Moves a station from one group (Survey JOB) to another
     *
     * @param user a {@link bias.security.User} object.
     * @param stationId a {@link java.lang.String} object.
     * @param fromGroup a {@link java.lang.String} object.
     * @param toGroup a {@link java.lang.String} object.
     * @throws java.lang.Exception if any.
     * @return a boolean.
     */
    public boolean moveJobGroup(User user, String stationId, String fromGroup, String toGroup) throws Exception
    {
        // Opens a dedicated assigner for this single move and closes it afterwards, whatever the
        // outcome.
        PsSiteGroup.StationStationGroupAssignment psAddRemove = super.getWimnetService().getPs().getPsSitegroup()
        .newBulkAssignment(user,
                           true,  // allowadd
                           true); // allowremove
        try
        {
            return this.moveJobGroup(user, stationId, fromGroup, toGroup, psAddRemove);
        }
        finally
        {
            psAddRemove.close();
        }
    }

    /**
     * A null monitoringPlanId skips the removal, and a failed removal is ignored. The method
     * returns true only when adding to surveyProjectId succeeded, so a null target or a failed add
     * returns false.
     */
    private boolean moveJobGroup(User user, String stationId, String monitoringPlanId, String surveyProjectId, PsSiteGroup.StationStationGroupAssignment psAddRemove) throws Exception
    {
        // The station is looked up by id without cache, because removal and addition use its
        // internal id.
        TrafficMonitoringStation station = super.getWimnetService().getPs().getPsSite()
        .getStation(PsSiteSingleStationSearchKey.BY_STATIONID, stationId, false);

        if (monitoringPlanId != null)
            try
            {
                // get rid of current group membership
                psAddRemove.removeStationFromGroup(station.getId(), monitoringPlanId);
            }catch(Exception e)
            {
                // not existing, fail silently
            }
        if (surveyProjectId != null)
            try
            {
                // assign to new job group
                psAddRemove.addStationToGroup(station.getId(), surveyProjectId, "Survey Job");
                return true;
            }catch(Exception e)
            {
                // already added
            }
        return false;
    }


}
