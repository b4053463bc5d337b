<%@ page contentType="text/html; charset=UTF-8"
	import="com.wellalin.traffic.WimnetWebHelper, com.wellalin.traffic.tagext.laf.DatasourceViewScreenTabs" %>
<%--
  A data source's view (datasource&datasource_name=..., as ViewStationHTMLAnchor.viewDatasource
  links it): the tabs of the data source's view screen (DatasourceViewScreenTabs), its properties
  first, then its files, content, stations and metadata. Without datasource_name (a new data
  source) there is no data source to show.
--%>
<%
	String dsName = request.getParameter("datasource_name");
	if (dsName != null) {
		new DatasourceViewScreenTabs(out, WimnetWebHelper.getUser(request)).print(WimnetWebHelper.getWimnetService().getDataloader().getDataSource(dsName));
	}
%>
