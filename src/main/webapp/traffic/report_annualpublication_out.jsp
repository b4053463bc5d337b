<%@ page import="bias.jsp.BIASServletRequestWrapper, com.wellalin.htmlutils.HTMLRenderer, com.wellalin.traffic.TrafficServerSecuredResource,
	com.wellalin.traffic.WimnetServiceImpl, com.wellalin.traffic.WimnetWebHelper, com.wellalin.traffic.common.TrafficMonitoringStation,
	com.wellalin.traffic.report.ReportRequest, com.wellalin.traffic.report.cache.ReportCacheItem,
	com.wellalin.traffic.tagext.laf.AnnualPublicationStatisticEditor" %>
<%--
  The output screen of a station's annual publication (ip.jsp?actionid=report_annualpublication_out).
  With edit=true, as the editor's rows link it (ViewStationHTMLAnchor.viewAnnualPublicationForStationEditStat):
  AnnualPublicationStatisticEditor on the stored publication of the station and year that ip.jsp ran
  the report for (the station in the context), read from the store (the report's cached result
  reads a missing month back as 0): the form of the statistic key_property, which posts
  update_published_statistics, without one the table of its statistics; editable where the user may
  write the annual statistics. Otherwise the report output page.
--%>
<%
	BIASServletRequestWrapper req = WimnetWebHelper.getRequest(request);
	if (req.getParameter("edit", false)) {
		WimnetServiceImpl service = WimnetWebHelper.getWimnetService();
		ReportRequest report = ((ReportCacheItem) request.getAttribute("reportcache")).getRequest();
		TrafficMonitoringStation station = report.getSite();
		String statistic = req.getParameter("key_property", "");
		boolean allowedToEdit = service.getSecurityBroker().hasWriteAccess(req.getUser(), TrafficServerSecuredResource.STATISTICS);
		AnnualPublicationStatisticEditor editor = new AnnualPublicationStatisticEditor(
				service.getPs().getPsPublications().getRecord(station.getClientID(), report.getYear()), req.getUser());
		HTMLRenderer.render(out, editor.toTable(station, statistic.length() > 0 ? statistic : null, allowedToEdit));
	} else {
%>
<jsp:include page="/traffic/report/output.jsp" />
<%
	}
%>
