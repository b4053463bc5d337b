<%@ page contentType="text/html; charset=UTF-8"
	import="bias.jsp.BIASServletRequestWrapper, com.wellalin.traffic.WimnetWebHelper, com.wellalin.traffic.common.LocationContext,
		com.wellalin.traffic.qa.QaVehClassTimeSeries, com.wellalin.traffic.tagext.laf.TwoClassComparisonTableDisplay" %>
<%--
  Two vehicle classes compared (twoclasscomparison with the dates, _siteid, _locid, daybinwidth,
  class1 and class2, as QCForPermanentStations links it): their counts at the location per period
  and the ratio of the first to the second.
--%>
<%
	BIASServletRequestWrapper req = WimnetWebHelper.getRequest(request);
	LocationContext lc = WimnetWebHelper.updateTimePlace(request);
	QaVehClassTimeSeries series = WimnetWebHelper.getWimnetService().getPs().getPsQuality().getTwoClassComparison(lc.getLocId(true),
			lc.getFromTime(), lc.getToTime(), req.getParameter("daybinwidth", 1), req.assertInt("class1"), req.assertInt("class2"));
	new TwoClassComparisonTableDisplay().printTable(out, series, req.getUser());
%>
