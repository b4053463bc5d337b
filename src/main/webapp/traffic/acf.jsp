<%@ page contentType="text/html; charset=UTF-8"
	import="bias.jsp.BIASServletRequestWrapper, com.wellalin.traffic.WimnetWebHelper, com.wellalin.traffic.tagext.laf.ACFAndTruckFactorTableDisplay" %>
<%--
  The factors by road functional class of a station group's annual publications from _yearfrom to
  _yearto (_sitegroup): volumes and truck fractions, with the axle correction factors. Without
  _sitegroup there is no group to show.
--%>
<%
	BIASServletRequestWrapper req = WimnetWebHelper.getRequest(request);
	if (req.getParameter("_sitegroup") != null) {
		new ACFAndTruckFactorTableDisplay(req.getUser()).print(out, true, req.assertString("_sitegroup"), req.assertInt("_yearfrom"), req.assertInt("_yearto"));
	}
%>
