<%@ page contentType="text/html; charset=UTF-8"
	import="com.wellalin.htmlutils.HTMLRenderer, com.wellalin.htmlutils.HTMLTable, com.wellalin.traffic.WimnetWebHelper,
		com.wellalin.traffic.tagext.laf.TimeFilterInspectHelper, com.wellalin.traffic.tagext.laf.TimeFilterTable" %>
<%--
  A time filter (timefilter_inspect?tfname=...&objectid=...&_yearfrom=..., as
  ViewStationHTMLAnchor.inspectTimeFilterCalendar links it): the filter's form, the months of the
  year that have rules, and its rules in that year.
--%>
<%
	TimeFilterInspectHelper helper = new TimeFilterInspectHelper(WimnetWebHelper.getWimnetService(),
			WimnetWebHelper.getRequest(request, response, out));
	helper.printFilterContext();
	TimeFilterTable table = new TimeFilterTable(helper.user);
	table.options.canEdit = helper.canEdit;
	int[] months = new int[12];
	HTMLTable rules = table.print(helper.timefilter, helper.tfp, helper.selectedYear, months);
	HTMLRenderer.render(out, helper.convertToMonthlySelector(months));
	HTMLRenderer.render(out, rules);
%>
