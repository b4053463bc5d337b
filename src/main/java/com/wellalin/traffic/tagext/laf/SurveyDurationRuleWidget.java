/*
 * Builds the HTML select for a survey duration. It holds an optional empty entry, a group of day
 * rules taken from TrafficSurveyFieldRetrieveTimeComputer, and fixed groups of hour and day
 * durations whose values are in hours. The field name and the empty entry come from the options
 * object. The selected value comes from a FieldDurationInfo, either built from a site group or
 * passed in directly.
 */
package com.wellalin.traffic.tagext.laf;

import bias.security.User;

import com.wellalin.htmlutils.HTMLSelect;
import com.wellalin.traffic.actions._SurveyNewProject;
import com.wellalin.traffic.common.SiteGroup;
import com.wellalin.traffic.common.TrafficSurveyFieldRetrieveTimeComputer;

public class SurveyDurationRuleWidget
{
    public final SurveyDurationRuleWidgetOptions options;

    public SurveyDurationRuleWidget(User u)
    {
        options = new SurveyDurationRuleWidgetOptions(u);
    }

    public HTMLSelect toSelect(SiteGroup selectedValue)
    {
        return toSelect(new _SurveyNewProject.FieldDurationInfo(selectedValue));
    }

    public HTMLSelect toSelect(_SurveyNewProject.FieldDurationInfo selectedValue)
    {
        HTMLSelect result = new HTMLSelect(options.fieldName);

        if (options.addNoOption)
        {
            result.addNullItem(false);
        }

        // Only computers with a positive hours value are offered, each listed by its id and
        // description.
        HTMLSelect.HTMLOptGroup surveyDurationRl = result.addOptGroup("Day Rules");

        for (TrafficSurveyFieldRetrieveTimeComputer c : TrafficSurveyFieldRetrieveTimeComputer.values())
        {
            if (c.hours > 0)
            {
                surveyDurationRl.addItem(c.getId(), c.getDescription(), false);
            }
        }

        HTMLSelect.HTMLOptGroup surveyDurationHr = result.addOptGroup("Hours");
        surveyDurationHr.addItem(1, "1 Hour", false);
        surveyDurationHr.addItem(2, "2 Hours", false);
        surveyDurationHr.addItem(4, "4 Hours", false);
        surveyDurationHr.addItem(6, "6 Hours", false);
        surveyDurationHr.addItem(8, "8 Hours", false);
        surveyDurationHr.addItem(10, "10 Hours", false);
        surveyDurationHr.addItem(12, "12 Hours", false);

        // Day options use hour values, so 7 Days is 168; 2 Days is marked selected by default.
        HTMLSelect.HTMLOptGroup surveyDurationDy = result.addOptGroup("Days");
        surveyDurationDy.addItem(24, "1 Day", false);
        surveyDurationDy.addItem(48, "2 Days", true);
        surveyDurationDy.addItem(72, "3 Days", false);
        surveyDurationDy.addItem(96, "4 Days", false);
        surveyDurationDy.addItem(120, "5 Days", false);
        surveyDurationDy.addItem(168, "7 Days", false);
        surveyDurationDy.addItem(240, "10 Days", false);
        surveyDurationDy.addItem(336, "14 Days", false);

        // A given selection is applied through selectValue after the default has been marked.
        if (selectedValue != null)
        {
            result.selectValue(selectedValue.getSelectedValue());
        }
        return result;
    }

    /**
     * Set fieldName and addNoOption before calling toSelect. The constructor is private, so each
     * widget owns its single instance.
     */
    public class SurveyDurationRuleWidgetOptions extends WidgetOptions
    {
        private SurveyDurationRuleWidgetOptions(User u)
        {
            super(u);
        }

        public String fieldName = "duration";
        public boolean addNoOption = false;
    }
}
