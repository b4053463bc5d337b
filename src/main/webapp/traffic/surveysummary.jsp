<%@ page contentType="text/html; charset=UTF-8"
	import="bias.security.User, com.wellalin.htmlutils.HTMLRenderer, com.wellalin.traffic.WimnetWebHelper, com.wellalin.traffic.common.TimeUtils,
		com.wellalin.traffic.tagext.laf.NetworkCountScheduleDisplay, java.util.Calendar" %>
<%--
  The network survey summary (surveysummary), included by ip.jsp: for the year _yearfrom (this year
  without one) the surveys by type, status and month, the survey projects, and the surveys by
  primary region for the survey type datatype, as ViewStationHTMLAnchor.viewSurveySummaryByRegion
  links them (NetworkCountScheduleDisplay).
--%>
<%
	User user = WimnetWebHelper.getUser(request);
	String yearfrom = request.getParameter("_yearfrom");
	int year = yearfrom != null ? Integer.parseInt(yearfrom) : TimeUtils.newCalendar().get(Calendar.YEAR);
	NetworkCountScheduleDisplay summary = new NetworkCountScheduleDisplay(user);
	HTMLRenderer.render(out, summary.toSurveyTypeTable(year));
	HTMLRenderer.render(out, summary.toJobTable(year));
	HTMLRenderer.render(out, summary.toRegionTable(year, request.getParameter("datatype")));
%>
