<%@ page contentType="text/html; charset=UTF-8"
	import="com.wellalin.htmlutils.HTMLRenderer, com.wellalin.traffic.WimnetKeys,
		com.wellalin.traffic.tagext.laf.SteerWeightScreen" %>
<%--
  The steer axle weight trend (steers123 with the dates, _siteid, _locid, daybinwidth and
  targetvehicle, as QCForPermanentStations links it): the screen's choosers in a form back to this
  screen, and once dates are given, the average steer axle weight of the target vehicle at the
  location per period.
--%>
<% SteerWeightScreen screen = new SteerWeightScreen(request); %>
<form action="<%= WimnetKeys.IP_JSP %>" method="get">
<input type="hidden" name="actionid" value="steers123" />
<table>
<% screen.renderReportDateTagAndClassChooserWidget(out); %>
</table>
<%
	screen.renderLocationSelectWidget(out);
	screen.renderTargetVehicleWidget(out);
	screen.renderTargetValueWidget(out);
	screen.renderDayBinWidthWidget(out);
	screen.renderTimeFilterSelectWidget(out);
%>
<input type="submit" />
</form>
<%
	if (screen.hasRequestedReport)
		HTMLRenderer.render(out, screen.graph.toTable(screen.getTimeSeries()));
%>
