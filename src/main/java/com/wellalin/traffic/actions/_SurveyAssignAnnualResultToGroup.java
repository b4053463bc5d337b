package com.wellalin.traffic.actions;

import bias.app.Application;
import bias.jsp.BIASServletRequestWrapper;
import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.ps.PsSiteGroup;
import com.wellalin.traffic.ps.PsSiteSearchKey;
import com.wellalin.traffic.ps.PsSurveySchedule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

/**
 * Assignes survey legs between selected year and project status selected to a newly created station group. Deletes any
 * existing stations in this group.
 * @jsp-param _yearfrom mandatory
 * @jsp-param _sitegroup mandatory
 * @jsp-param cb_**gorupname**_** mandatory survey and survey status group filter
 * @jsp-order-by
 * @jsp-filter-where
 */
public class _SurveyAssignAnnualResultToGroup extends WIMNetAction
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
        int year = request.assertInt("_yearfrom");
        String groupName = request.assertString("_sitegroup");
        // This is always true, so the target group is always emptied before stations are assigned.
        boolean shouldRemovePrevious = true;
        // The keys are parsed as type_status and split at the first '_'. For example, "A_3" gives
        // type "A" and status 3. A type must not contain '_'. A key with no '_' or with a
        // non-numeric status throws before the group is touched.
        Map<String,String> props = request.getParameterMap("cb_",true);
        User user = request.getUser();

        HashMap<String,ArrayList<Integer>> surveyTypeStatusSelection = new HashMap<String, ArrayList<Integer>>();

        Iterator<Map.Entry<String, String>> params = props.entrySet().iterator();
        while (params.hasNext())
        {
            Map.Entry<String, String> e = params.next();
            int splitPoint = e.getKey().indexOf('_');
            String surveyType = e.getKey().substring(0,splitPoint);
            int surveyStatus = Integer.parseInt(e.getKey().substring(splitPoint + 1));
            // Statuses are grouped per survey type. Repeated statuses are kept.
            ArrayList<Integer> status = surveyTypeStatusSelection.get(surveyType);
            if (status == null)
            {
                status = new ArrayList<Integer>();
                surveyTypeStatusSelection.put(surveyType, status);
            }
            status.add(surveyStatus);
        }


        // ** Collect all station ids
        HashSet<String> stationIds = new HashSet<String>();

        // ** Iterate all selected surveys and collect station ids

        PsSurveySchedule psSched = super.getWimnetService().getPs().getPsSurveySchedule();
        Iterator<Map.Entry<String,ArrayList<Integer>>> it = surveyTypeStatusSelection.entrySet().iterator();
        while (it.hasNext())
        {
            Map.Entry<String,ArrayList<Integer>> e = it.next();
            String surveyType = e.getKey();
            meter.action("Select surveys", surveyType);
            ArrayList<Integer> ids = e.getValue();
            int[] validStatus = new int[ids.size()];
            for (int i=0;i<ids.size();i++)
            {
                validStatus[i] = ids.get(i);
            }

            // ** iterate survey with this survey/status combination
            SurveyAssignAnnualResultToGroupAdapter1 adapter1 = new SurveyAssignAnnualResultToGroupAdapter1(stationIds,validStatus);
            // stationIds is one HashSet shared by all types, so a station matched by several types
            // or statuses is assigned only once.
            psSched.getSurveys(year, surveyType, adapter1);
        }

        // ** put in collection of site ids

        String[] ids = new String[stationIds.size()];
        // HashSet order is unspecified, so ids is in no particular order.
        Iterator<String> sidit = stationIds.iterator();
        int i = 0;
        while (sidit.hasNext())
        {
            ids[i] = sidit.next();
            i++;
        }


        // With no checkbox selected, stationIds is empty, and the group is still emptied with
        // nothing added.
        if (shouldRemovePrevious)
        {
            meter.action("Removing previous assignments",stationIds.size());
            // Empty group before adding
            super.getWimnetService().getPs().getPsSitegroup().removeAllStationsFromGroup(user, groupName);
        }

        meter.setProgressTarget(stationIds.size());
        meter.setAddProgressUpdatesToHistory(false);

        meter.action("Assign stations", stationIds.size());

        // The assigner is opened only after the group is emptied. If assignment fails, the group
        // stays empty.
        PsSiteGroup.StationStationGroupAssignment assigner =
                    super.getWimnetService().getPs().getPsSitegroup()
                        .newBulkAssignment(user,
                                           true,  // allowadd
                                           true); // allowremove

        try  //assigner
        {
            SurveyAssignAnnualResultToGroupAdapter2 adapter2 = new SurveyAssignAnnualResultToGroupAdapter2(groupName, assigner, meter);
            // Stations are fetched by id list without cache and with no limit. adapter2 adds each
            // one to groupName through the shared assigner, which is closed in finally even on
            // failure.
            super.getWimnetService().getPs().getPsSite()
                .getStations(PsSiteSearchKey.BY_STATIONIDLIST, // PsSiteSearchKey searchKey
                             ids,                              // matchKey
                             false,                            // boolean usingCache
                             false,                             // boolean removeWorkbenchStations
                             -1,                           // int numberMax
                             adapter2);                        // StationListener<TrafficMonitoringStation> listener


        }finally
        {
            assigner.close();;
        }


        return "ok";
    }

}
