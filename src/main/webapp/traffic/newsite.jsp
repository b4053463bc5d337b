<%@ page contentType="text/html; charset=UTF-8"
	import="bias.security.User, com.wellalin.htmlutils.HTMLRenderer, com.wellalin.traffic.WimnetWebHelper,
		com.wellalin.traffic.tagext.laf.SiteSetupWidget" %>
<%--
  The new station screen (newsite), included by ip.jsp: the station fields of the customization
  factory's SiteSetupWidget (printNew), with no station yet.
--%>
<%
	User user = WimnetWebHelper.getUser(request);
	SiteSetupWidget setup = WimnetWebHelper.getWimnetService().getApplicationCustomizationFactory().getSiteSetupWidget();
%>
<table class="tablelist stationinfotable">
<% HTMLRenderer.renderTableRows(out, setup.printNew(setup.createOptions(null, user))); %>
</table>
