<%@ page contentType="text/html; charset=UTF-8"
	import="bias.jsp.BIASServletRequestWrapper, com.wellalin.htmlutils.HTMLRenderer, com.wellalin.traffic.WimnetWebHelper,
		com.wellalin.traffic.common.EstimationProfile, com.wellalin.traffic.tagext.laf.TrafficFactorDisplay" %>
<%--
  A factor table (edittrafficfactors?_heading=NAME, as TrafficFactorDisplay links a table's name):
  the values of the table.
--%>
<%
	BIASServletRequestWrapper req = WimnetWebHelper.getRequest(request);
	EstimationProfile profile = WimnetWebHelper.getWimnetService().getPs().getPsTrafficFactors().get(req.assertString("_heading"));
	HTMLRenderer.render(out, new TrafficFactorDisplay(req.getUser()).toRowOfValuesOnly(profile, false));
%>
