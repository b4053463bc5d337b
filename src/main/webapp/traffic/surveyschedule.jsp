<%@ page contentType="text/html; charset=UTF-8"
	import="bias.security.User, com.wellalin.traffic.WimnetWebHelper, com.wellalin.traffic.common.TimeUtils,
		com.wellalin.traffic.common.TrafficSurveyFieldRetrieveTimeComputer, com.wellalin.traffic.common.TrafficSurveyList,
		com.wellalin.traffic.ps.PsSurveySchedule, com.wellalin.traffic.ps.PsSurveySearchKey, com.wellalin.traffic.tagext.laf.SurveyScheduleDisplay,
		java.util.Calendar" %>
<%--
  The survey schedule (surveyschedule), included by ip.jsp: the surveys that the links of
  ViewStationHTMLAnchor (viewSurveysForProject, viewSurveysByMonth, viewSurveysByRegion) select,
  by year _yearfrom, month _monthfrom (-1 for the whole year), survey type datatype, station group
  _sitegroup and project projectid, each left open when not given; without a year or a project, the
  surveys of this year (SurveyScheduleDisplay).
--%>
<%
	User user = WimnetWebHelper.getUser(request);
	PsSurveySchedule schedule = WimnetWebHelper.getWimnetService().getPs().getPsSurveySchedule();
	String yearfrom = request.getParameter("_yearfrom");
	String monthfrom = request.getParameter("_monthfrom");
	String projectid = request.getParameter("projectid");
	TrafficSurveyList surveys = new TrafficSurveyList();
	schedule.getSurveys(PsSurveySearchKey.BY_YEARMONTH_ETC, new Object[] {yearfrom != null ? Integer.parseInt(yearfrom)
		: projectid != null ? 0 : TimeUtils.newCalendar().get(Calendar.YEAR),
		monthfrom != null ? Integer.parseInt(monthfrom) : -1, request.getParameter("datatype"), request.getParameter("_sitegroup"), null, projectid},
		surveys);
	new SurveyScheduleDisplay(user).displayResults(surveys,
		TrafficSurveyFieldRetrieveTimeComputer.getDefault(projectid != null ? schedule.getProject(projectid) : null), out);
%>
