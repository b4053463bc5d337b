<%@ page contentType="text/html; charset=UTF-8"
	import="bias.jsp.BIASServletRequestWrapper, com.wellalin.htmlutils.HTMLRenderer, com.wellalin.traffic.WimnetProgressMeter,
		com.wellalin.traffic.WimnetServiceImpl, com.wellalin.traffic.WimnetWebHelper, com.wellalin.traffic.common.LocationContext,
		com.wellalin.traffic.report.cache.ReportCacheItem, com.wellalin.traffic.report.util.HistogramListReportResult,
		com.wellalin.traffic.tagext.laf.TandemAxleSpacingTrendGraph" %>
<%--
  The tandem axle spacing trend (tandemdriveaxle with the dates, _siteid, _locid and daybinwidth, as
  QCForPermanentStations links it): the report of the same id at the location, with the request's
  parameters (daybinwidth, numaxles, numgroups, vehclass), as the trend graph of its periods.
--%>
<%
	BIASServletRequestWrapper req = WimnetWebHelper.getRequest(request);
	LocationContext lc = WimnetWebHelper.updateTimePlace(request);
	WimnetServiceImpl service = WimnetWebHelper.getWimnetService();
	WimnetProgressMeter meter = service.newProgressMeter("tandemdriveaxle", req.getUser());
	try {
		ReportCacheItem item = service.getReporter().reportFromLocation(req.getUser(), "tandemdriveaxle", lc.getLocId(true),
				lc.getFromTime(), lc.getToTime(), req.paramsToProps(), null, true, meter);
		TandemAxleSpacingTrendGraph graph = new TandemAxleSpacingTrendGraph(req.getUser());
		HTMLRenderer.render(out, graph.toTable((HistogramListReportResult) item.getFirstResultData()));
	} finally {
		meter.completed();
	}
%>
