package com.wellalin.traffic.actions;

import bias.app.Application;
import bias.jsp.BIASServletRequestWrapper;
import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;

/**
 * Rolls back/undoes the launches for the given year/month/type of surveys.
 * @jsp-param _yearfrom mandatory survey schedule year
 * @jsp-param _monthfrom mandatory survey schedule month
 * @jsp-param datatype mandatory type of survey
 * @jsp-order-by
 * @jsp-filter-where
 */
public class _SurveyAnnualRollback extends WIMNetAction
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
        // All three parameters are asserted before the rollback starts, so a missing one leaves
        // the schedule untouched.
        doRollback(request.getUser(), request.assertInt("_yearfrom"), request.assertInt("_monthfrom"), request.assertString("datatype"), meter);
        return "ok";
    }

    /**
     * doRollback.
     *
     * @param user a {@link bias.security.User} object.
     * @param year a int.
     * @param month a int.
     * @param surveyType a {@link java.lang.String} object.
     * @param meter a {@link com.wellalin.traffic.WimnetProgressMeter} object.
     * @throws java.lang.Exception if any.
     */
    public void doRollback(User user, int year, int month, String surveyType, com.wellalin.traffic.WimnetProgressMeter meter) throws Exception
    {
        // The log entry is written before the delete and records only year and type, not month. It
        // therefore stays even if the delete then fails.
        super.log(user, "surveyrollback", year +":"+ surveyType);
        // Removes the surveys of this type scheduled for the given year and month.
        super.getWimnetService().getPs().getPsSurveySchedule().deleteSurveyType(user, year, month, surveyType);
    }

}
