package com.wellalin.traffic.actions;

import bias.app.Application;
import bias.jsp.BIASServletRequestWrapper;
import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.NameDescriptionInterface;
import com.wellalin.traffic.common.SiteGroup;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.ps.PsSiteGroup;
import com.wellalin.traffic.ps.PsSiteSearchKey;

import java.util.ArrayList;
import java.util.List;

/**
 * Rolls out surveys for the entire year.
 * @jsp-param datatype mandatory type of survey
 * @jsp-param projectid mandatory a station group
 * @jsp-param duration mandatory duration in days
 * @jsp-param onlyaddstationsinregion optional
 * @jsp-order-by
 * @jsp-filter-where
 */
public class _SurveyAnnualRollout extends WIMNetAction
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
        // The parameter read here is "onlyaddstationswithcycle". When it is absent, the default id
        // "false" selects onlyconsiderstationswithoutcycle. An unrecognised value makes fromId
        // return null, and that null is passed on.
        TreatmentOfSurveyCycles treatmentOfCycles = TreatmentOfSurveyCycles
                                                  .fromId(request.getParameter("onlyaddstationswithcycle", TreatmentOfSurveyCycles.onlyconsiderstationswithoutcycle.id));
        // The response body is the number of surveys rolled out, as decimal text.
        int result = doRollout(request.getUser(), // user
                               request.assertString("datatype"), // dataType
                               request.assertString("projectid"), // projectId
                               treatmentOfCycles, // treatmentOfCycles
                               request.getParameter("onlyaddstationsinregion"), // onlyaddstationsinregion
                               request.assertDouble("duration"), // durationdays
                               request.getParameter("fieldtech"), // fieldtech
                               meter);
        return Integer.toString(result);
    }

    private int doRollout(User user, String dataType, String projectId, TreatmentOfSurveyCycles treatmentOfCycles, String onlyaddstationsinregion, double surveyDurationDays, String fieldTech, WimnetProgressMeter meter)
            throws Exception
    {
        SiteGroup project = getWimnetService().getPs().getPsSitegroup().getSiteGroup(projectId);
        // With current year Y, a station group for Y-2 is accepted and one for Y-3 is rejected.
        // The year, archive and active checks run before anything is read or written.
        if (project.getYear() < TimeUtils.currentYear() - 2)
        {
            throwException("Station group year is not valid", project.getYear());
        }
        if (project.isArchived())
        {
            throwException("Project is archived", project.getDescription());
        }
        if (!project.getSurveyIsActive())
        {
            throwException("Project is inactive", project.getDescription());
        }

        ArrayList<Integer> stationIdsAllowed = new ArrayList<Integer>();
        // stationIdsAllowed is left empty only when no region is given. A region that resolves to
        // no stations is reported as an error.
        if (onlyaddstationsinregion != null)
        {
            List<PsSiteGroup.StationStationGroup> ssgList = getWimnetService().getPs().getPsSitegroup().getStationStationGroups(onlyaddstationsinregion, true);
            for (PsSiteGroup.StationStationGroup ssg : ssgList)
            {
                stationIdsAllowed.add(ssg.getSiteId());
            }
            if (stationIdsAllowed.size() == 0)
                throwException("There are no stations in the selected region", null);
        }

        _CheckAndAddStationToSurvey action = new _CheckAndAddStationToSurvey(project, dataType, treatmentOfCycles, stationIdsAllowed, surveyDurationDays, fieldTech, getWimnetService().getPs().getPsSurveySchedule(), user, meter);
        // Every station in the project's group is streamed, from cache and with no limit (-1),
        // into the adder. The adder counts what it rolls out.
        getWimnetService().getPs().getPsSite().getStations(PsSiteSearchKey.BY_STATIONGROUP, // searchKey
                                                           project.getName(),              // matchKey
                                                           true,                      // usingCache
                                                           false,                     // removeWorkbenchStations
                                                           -1,                        // numberMax
                                                           action);                   // action
        // The log entry is written only after every station has been offered to the adder.
        super.log(user, "surveyrollout", project.getYear() + ":" + dataType);
        return action.getTotalRolledOut();
    }


    /**
     * Enycapulates the different options available for how to treat survey cycles when selecting stations
     */
    public static enum TreatmentOfSurveyCycles implements NameDescriptionInterface
    {
        /**
         * Use only survey cycles to schedule
         */
        onlyconsiderstationswithcycle("true","Use only survey cycles to schedule"),

        /**
         * Use only stations that dont have a survey cycle
         */
        onlyconsiderstationswithoutcycle("false","Use only stations that dont have a survey cycle"),

        /**
         * Use a survey cycle if its available
         */
        usecycleifavailable("useifavail","Use a survey cycle if its available");



        /**
         * id is the value sent in the request, and fromId matches it exactly, case included.
         */
        private final String id;
        private String desc;

        private TreatmentOfSurveyCycles(String _id, String _desc)
        {
            this.id = _id;
            this.desc = _desc;
        }

        /** {@inheritDoc} */
        @Override
        public String getId()
        {
            return id;
        }

        /** {@inheritDoc} */
        @Override
        public String getDescription()
        {
            return desc;
        }

        /**
         * fromId.
         *
         * @param id a {@link java.lang.String} object.
         * @return a {@link com.wellalin.traffic.actions._SurveyAnnualRollout.TreatmentOfSurveyCycles} object.
         */
        public static TreatmentOfSurveyCycles fromId(String id)
        {
            // Linear, exact match on id. A null or unknown id returns null instead of throwing.
            for (TreatmentOfSurveyCycles tss : values())
            {
                if (tss.id.equals(id))
                    return tss;
            }
            return null;
        }
    }





}
