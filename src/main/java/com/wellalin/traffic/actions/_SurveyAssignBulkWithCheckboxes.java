package com.wellalin.traffic.actions;

import bias.jsp.BIASServletRequestWrapper;
import bias.security.User;

import com.wellalin.traffic.common.TrafficSurveyFieldEnum;
import com.wellalin.traffic.ps.PsSurveySchedule;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Assigns surveys based on checkboxes to perform this change
 * @jsp-param cb_* mandatory
 * @jsp-param *'_assignedto' optional
 * @jsp-param *'_rejectcomment' optional
 * @jsp-order-by
 * @jsp-filter-where
 */
public abstract class _SurveyAssignBulkWithCheckboxes extends WIMNetAction
{
    /**
     * <p>assign.</p>
     *
     * @param ps a {@link com.wellalin.traffic.ps.PsSurveySchedule} object.
     * @param request a {@link bias.jsp.BIASServletRequestWrapper} object.
     * @param field a {@link com.wellalin.traffic.common.TrafficSurveyFieldEnum} object.
     * @param newValueFieldName a {@link java.lang.String} object.
     * @return the number of selected surveys.
     * @throws java.lang.Exception if any.
     */
    protected final int assign(PsSurveySchedule ps, BIASServletRequestWrapper request, TrafficSurveyFieldEnum field, String newValueFieldName) throws Exception
    {
        User user = request.getUser();
        // The new value is mandatory and trimmed. A missing value throws before any survey id is
        // collected.
        String newValue = request.assertString(newValueFieldName).trim();
        ArrayList<Integer> surveyIds = new ArrayList<Integer>();
        Iterator<String> props = request.getParameterNames();
        while (props.hasNext())
        {
            String name = props.next();
            String value = request.getParameter(name);
            // Only parameters named "cb_<surveyId>" whose value checkBoxValue accepts are counted.
            // A non-numeric suffix makes parseInt throw.
            if (name.startsWith("cb_") && checkBoxValue(value))
            {
                int surveyId = Integer.parseInt(name.substring(3));
                surveyIds.add(surveyId);
            }
        }
        List<Exception> errors = ps.updateSurveys(user, surveyIds, field, newValue);
        // Partial failure is tolerated. The request fails, with the first error, only when every
        // selected survey failed. An empty selection returns 0.
        if (errors.size() > 0 && errors.size() == surveyIds.size())
        {
            throw errors.get(0);
        }
        // The count includes surveys whose update failed.
        return surveyIds.size();
    }

}
