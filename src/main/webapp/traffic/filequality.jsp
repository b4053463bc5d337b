<%@ page contentType="text/html; charset=UTF-8"
	import="bias.jsp.BIASServletRequestWrapper, com.wellalin.htmlutils.HTMLRenderer, com.wellalin.traffic.WimnetWebHelper,
		com.wellalin.traffic.common.TrafficDataFile, com.wellalin.traffic.common.TrafficMonitoringStation, com.wellalin.traffic.ps.PsFactory,
		com.wellalin.traffic.ps.PsSiteSingleStationSearchKey, com.wellalin.traffic.tagext.laf.DatasourceFileQuality" %>
<%--
  A data file's quality, as ViewStationHTMLAnchor.viewFileDetails (searchby=fileid, _siteid, fileid)
  and viewFileDetailsByVehicle (searchby=vehid, _locid, vehid) link it: the imported file and its
  station, the file's summary and its per lane import details and quality checks.
--%>
<%
	BIASServletRequestWrapper req = WimnetWebHelper.getRequest(request);
	PsFactory ps = WimnetWebHelper.getWimnetService().getPs();
	TrafficDataFile tFile;
	TrafficMonitoringStation spn;
	if ("vehid".equals(req.getParameter("searchby"))) {
		int locid = req.assertInt("_locid");
		tFile = ps.getPsFileControl().getImportFileFromVehicle(locid, req.assertLong("vehid"));
		spn = ps.getPsSite().getStation(PsSiteSingleStationSearchKey.BY_LOCID, locid, true);
	} else {
		tFile = ps.getPsFileControl().getImportFile(req.assertLong("fileid"));
		spn = ps.getPsSite().getStation(PsSiteSingleStationSearchKey.BY_SITEID, req.assertInt("_siteid"), true);
	}
	DatasourceFileQuality dfq = new DatasourceFileQuality(req.getUser());
	HTMLRenderer.render(out, dfq.printSummaryTable(tFile, spn));
	HTMLRenderer.render(out, dfq.printDetailsTable(tFile, spn));
%>
