<%@ page contentType="text/html; charset=UTF-8"
	import="bias.security.User, com.wellalin.htmlutils.HTMLRenderer, com.wellalin.htmlutils.HTMLTableRow, com.wellalin.traffic.WimnetWebHelper,
		com.wellalin.traffic.common.TrafficMonitoringStation, com.wellalin.traffic.ps.PsSiteSingleStationSearchKey,
		com.wellalin.traffic.tagext.laf.SiteSetupWidget, java.util.ArrayList" %>
<%--
  The station edit screen (site), included by ip.jsp, as ViewStationHTMLAnchor.editStation and the
  edit button of SiteSetupWidget.toTopHalfRows link it: the station of the key siteid, its top half
  (toTopHalfRows) and its fields to edit (printEdit), from the customization factory's SiteSetupWidget.
--%>
<%
	User user = WimnetWebHelper.getUser(request);
	TrafficMonitoringStation station = WimnetWebHelper.getWimnetService().getPs().getPsSite().getStation(PsSiteSingleStationSearchKey.BY_SITEID,
		Integer.parseInt(request.getParameter("siteid")), true);
	SiteSetupWidget setup = WimnetWebHelper.getWimnetService().getApplicationCustomizationFactory().getSiteSetupWidget();
	SiteSetupWidget.SiteSetupWidgetOptions options = setup.createOptions(station, user);
	ArrayList<HTMLTableRow> rows = new ArrayList<HTMLTableRow>(setup.toTopHalfRows(options));
	setup.printEdit(options, rows);
%>
<table class="tablelist stationinfotable">
<% HTMLRenderer.renderTableRows(out, rows); %>
</table>
