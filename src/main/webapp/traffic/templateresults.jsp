<%@ page contentType="text/html; charset=UTF-8"
	import="bias.jsp.BIASServletRequestWrapper, com.wellalin.traffic.WimnetWebHelper,
		com.wellalin.traffic.tagext.laf.ReportTemplateResultDisplay, com.wellalin.traffic.templates.Template" %>
<%--
  The results of a report template (templateresults?_id=KEY, as ReportTemplateResultSummaryDisplay
  links it): each result of the template, completed or pending.
--%>
<%
	BIASServletRequestWrapper req = WimnetWebHelper.getRequest(request);
	Template def = WimnetWebHelper.getWimnetService().getTemplateManager().get(req.assertString("_id"));
	new ReportTemplateResultDisplay(req.getUser(), def).print(out);
%>
