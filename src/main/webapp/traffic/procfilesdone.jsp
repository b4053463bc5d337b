<%@ page contentType="text/html; charset=UTF-8"
	import="bias.jsp.BIASServletRequestWrapper, com.wellalin.htmlutils.HTMLRenderer, com.wellalin.traffic.WimnetProgressMeter,
		com.wellalin.traffic.WimnetServiceImpl, com.wellalin.traffic.WimnetWebHelper, com.wellalin.traffic.processor.DataSource,
		com.wellalin.traffic.tagext.laf.DatasourceFileInfoLink, com.wellalin.traffic.tagext.laf.DatasourceImagesTableWidget,
		com.wellalin.traffic.tagext.laf.DatasourceStationSummaryTable, com.wellalin.traffic.tagext.laf.DatasourceViewScreenTabs" %>
<%--
  The files of a data source (procfilesdone?datasource_name=...&s=..., as the data source's tabs and
  ViewStationHTMLAnchor.viewDSFiles* link it): the data source's tabs, then for the tab s the
  content (images), the files (loaded, notloaded, unknown, site and the year of the context), with
  the quarantined files where asked, or the file summaries by station of all its files.
--%>
<%
	BIASServletRequestWrapper req = WimnetWebHelper.getRequest(request);
	WimnetServiceImpl service = WimnetWebHelper.getWimnetService();
	DatasourceFileInfoLink.DSFileInfoParams params = new DatasourceFileInfoLink.DSFileInfoParams(req);
	DataSource ds = service.getDataloader().getDataSource(params.dsname);
	new DatasourceViewScreenTabs(out, req.getUser()).print(ds);
	if (params.tab == DatasourceViewScreenTabs.TabToShow.images) {
		HTMLRenderer.render(out, new DatasourceImagesTableWidget(req.getUser()).toImagesTable(ds));
	} else if (params.showIndividualFiles() || params.tab == DatasourceViewScreenTabs.TabToShow.summaries) {
		DatasourceFileInfoLink files = new DatasourceFileInfoLink(req.getUser());
		WimnetProgressMeter meter = service.newProgressMeter(files, req.getUser());
		try {
			DatasourceFileInfoLink.PrintTableResult result = files.printTable(params.showIndividualFiles() ? out : null, request, meter);
			params.isShortTermDatasource = ds.getProps().isSurveyData();
			params.numberOfResults = result.numberOfRows();
			params.numberOfStations = result.numberOfStations();
			if (params.showSummaryTable())
				HTMLRenderer.render(out, new DatasourceStationSummaryTable(req.getUser()).toTable(result));
		} finally {
			meter.completed();
		}
		if (params.includeQuarantine)
			HTMLRenderer.render(out, new DatasourceImagesTableWidget(req.getUser()).toQuarantineTable(ds));
	}
%>
