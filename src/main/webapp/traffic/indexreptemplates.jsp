<%@ page contentType="text/html; charset=UTF-8"
	import="bias.app.contman.WebContentList, com.wellalin.traffic.WimnetWebHelper,
		com.wellalin.traffic.tagext.laf.ReportTemplateResultSummaryDisplay" %>
<%@ taglib uri="/WEB-INF/traffic.tld" prefix="ts" %>
<%--
  The report templates (indexreptemplates): the templates of the query wimnetreporttemplatesquery,
  system ones first, each with its version and a link to its results.
--%>
<ts:contentquery query="wimnetreporttemplatesquery" var="templates" />
<%
	ReportTemplateResultSummaryDisplay display = new ReportTemplateResultSummaryDisplay(WimnetWebHelper.getUser(request));
	display.print((WebContentList) pageContext.getAttribute("templates"), out);
%>
