<%@ page contentType="text/html; charset=UTF-8"
	import="com.wellalin.htmlutils.HTMLRenderer, com.wellalin.traffic.WimnetWebHelper, com.wellalin.traffic.common.LoggingPosition" %>
<%--
  A location (loggingposition&_locid=..., as ViewStationHTMLAnchor.viewLocation links it): the
  logging position's settings, as the customization factory's LocationSetupWidget renders them, one
  title and value per row, under the field names that the updatelocation action reads.
--%>
<%
	LoggingPosition lp = WimnetWebHelper.getWimnetService().getPs().getPsSite().getLoggingPosition(WimnetWebHelper.getRequest(request).assertInt("_locid"));
	out.write("<table class=\"tablelist\">");
	HTMLRenderer.renderTableRows(out, WimnetWebHelper.getWimnetService().getApplicationCustomizationFactory().getLocationSetupWidget().toRows(lp, WimnetWebHelper.getUser(request)));
	out.write("</table>");
%>
