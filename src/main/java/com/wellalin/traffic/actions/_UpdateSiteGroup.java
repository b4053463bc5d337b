/*
 * Saves the edit form of a station group. The group is loaded by name, each descriptive and survey
 * field is copied from the request, and the three survey dates are converted to epoch
 * milliseconds. The group is then passed to the security broker, persisted and logged, and the
 * returned text is the name used for the lookup.
 */
package com.wellalin.traffic.actions;

import bias.app.Application;
import bias.jsp.BIASServletRequestWrapper;
import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.SiteGroup;
import com.wellalin.traffic.common.StationGroupFieldEnum;
import com.wellalin.traffic.common.TimeUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;

public class _UpdateSiteGroup extends WIMNetAction
{
	/**
	 * This per-instance formatter is used by setISODate for yyyy-MM-dd dates.
	 */
	private final SimpleDateFormat sdfISO8601 = TimeUtils.simpleDateFormat("yyyy-MM-dd");

	@Override
	public String doProcess(Application application,
				BIASServletRequestWrapper request, WimnetProgressMeter meter)
			throws Exception
	{
		// Spaces become underscores before the lookup, so "North Loop" is looked up and returned
		// as "North_Loop".
		String groupname = request.assertString("groupname").replace(' ','_');
		SiteGroup sg = getWimnetService().getPs().getPsSitegroup().getSiteGroup(groupname);
		// The survey duration hours and the duration rule both come from this single parse of
		// surveyhours.
		_SurveyNewProject.FieldDurationInfo fieldDurationInfo = new _SurveyNewProject.FieldDurationInfo(request.getParameter("surveyhours"), 0);

		StationGroupFieldEnum.description.setValue(sg,      request.assertString("groupdesc"));
		StationGroupFieldEnum.purpose.setValue(sg,          request.getParameter("_purpose"));
		StationGroupFieldEnum.commentdesc.setValue(sg,      request.getParameter("commentdesc"));
		StationGroupFieldEnum.commentcodes.setValue(sg,     request.getParameter("commentcodes"));
		StationGroupFieldEnum.surveyqcdata.setValue(sg,     request.getParameter("surveyqcdata"));
		StationGroupFieldEnum.surveydata.setValue(sg,       request.getParameter("surveydata"));
		sg.setSurveyDurationHrs(fieldDurationInfo.getDurationHours());
		StationGroupFieldEnum.surveyactive.setValue(sg,     request.getParameter("surveyactive"));
		StationGroupFieldEnum.surveyprojid2.setValue(sg,    request.getParameter("surveyprojid2"));
		StationGroupFieldEnum.surveyprojid3.setValue(sg,    request.getParameter("surveyprojid3"));
		StationGroupFieldEnum.surveyprojidgc.setValue(sg,   request.getParameter("surveyprojidgc"));
		setISODate(StationGroupFieldEnum.surveystartafter, request.getParameter("surveystartafter"), sg);
		setISODate(StationGroupFieldEnum.surveyfinishbefore, request.getParameter("surveyfinishbefore"), sg);
		setISODate(StationGroupFieldEnum.surveydueby, request.getParameter("surveydueby"), sg);
		sg.setSurveyDurationRule(fieldDurationInfo.durationRule);
		StationGroupFieldEnum.cobrand.setValue(sg,          request.getParameter("cobrand"));
		StationGroupFieldEnum.gisfield.setValue(sg,         request.getParameter("gisfield"));
		StationGroupFieldEnum.year.setValue(sg,             request.getParameter("_yearfrom"));
		StationGroupFieldEnum.category.setValue(sg,         request.getParameter("groupcat"));
        StationGroupFieldEnum.surveyreviewer.setValue(sg,   request.getParameter("surveyreviewer"));
        StationGroupFieldEnum.rampwf.setValue(sg,           request.getParameter("rampwf"));

		execChange(sg, request.getUser());
	
        return groupname;
	}

	/**
	 * Values longer than two characters are parsed as yyyy-MM-dd and stored as epoch milliseconds
	 * in text, while null or shorter values store "0". A malformed date throws ParseException,
	 * which ends the action before execChange, so nothing is saved.
	 */
	private void setISODate(StationGroupFieldEnum field, String value, SiteGroup sg) throws ParseException
	{
		if ((value != null) && (value.length() > 2)) {
            field.setValue(sg, Long.toString(sdfISO8601.parse(value).getTime()));
        } else {
            field.setValue(sg, Long.toString(0));
        }
	}

	/**
	 * The security broker is called before the group is updated, and the change is logged under
	 * the group name.
	 */
	public void execChange(SiteGroup sg, User user) throws Exception {
		getWimnetService().getSecurityBroker().changeStationGroupDescription(sg, user);
		getWimnetService().getPs().getPsSitegroup().updateSiteGroup(user, sg);

		log(user, "updatesitegroup", sg.getName());
	}


}
