<%@ page contentType="text/html; charset=UTF-8"
	import="com.ixnovia.io.StringTool, com.wellalin.traffic.WimnetKeys, com.wellalin.traffic.WimnetWebHelper,
		com.wellalin.traffic.tagext.laf.ProcFilesAnalBean" %>
<%--
  The analysis of a data source's files (procfilesanal?datasource_name=... with the dates, as
  ViewStationHTMLAnchor.viewDSAnalysis links it): the data source's tabs, its dates in a form back
  to this screen, and the surveys that its loaded files make, a row per station.
--%>
<% ProcFilesAnalBean bean = new ProcFilesAnalBean(request, WimnetWebHelper.getWimnetService()); %>
<% bean.printDatasourceTabs(out); %>
<form action="<%= WimnetKeys.IP_JSP %>" method="get">
<input type="hidden" name="actionid" value="procfilesanal" />
<input type="hidden" name="datasource_name" value="<%= StringTool.toXML(bean.dsname) %>" />
<table>
<% bean.printDateChooser(out); %>
</table>
<input type="submit" />
</form>
<% bean.printShortTermSurveyAnalysisTable(out, null, null); %>
