<%@ page contentType="text/html; charset=UTF-8"
	import="com.wellalin.traffic.WimnetWebHelper, com.wellalin.traffic.tagext.laf.SiteFinderHelper,
		com.wellalin.traffic.tagext.laf.StationFinderSelectionForm" %>
<%--
  The station finder (sitefinder), included by ip.jsp: its selection form, filled from the query
  that the request carries (_querytype, _propertymatches and value, _sitegroup, _sitegroup2 ...),
  as StationFinderSelectionForm's links build it.
--%>
<%
	SiteFinderHelper.UIFormParameters params = new SiteFinderHelper.UIFormParameters(WimnetWebHelper.getRequest(request),
		WimnetWebHelper.getUser(request));
	new StationFinderSelectionForm().printTable(out, WimnetWebHelper.getUser(request), params);
%>
