<%@ page contentType="text/html; charset=UTF-8"
	import="bias.jsp.BIASServletRequestWrapper, com.wellalin.htmlutils.HTMLRenderer, com.wellalin.traffic.WimnetWebHelper,
		com.wellalin.traffic.processor.DataSource, com.wellalin.traffic.tagext.laf.ProcFileErrorTable" %>
<%--
  A file that failed to load (procerrors?datasource_name=...&_filename=..., as
  ViewStationHTMLAnchor.viewDSProcError links it): the error, the station and the first lines of
  the raw file.
--%>
<%
	BIASServletRequestWrapper req = WimnetWebHelper.getRequest(request);
	DataSource datasource = WimnetWebHelper.getWimnetService().getDataloader().getDataSource(req.assertString("datasource_name"));
	ProcFileErrorTable table = new ProcFileErrorTable(req.getUser());
	HTMLRenderer.render(out, table.toTable(datasource, datasource.getFileInfo(req.assertString("_filename"))));
%>
