<%@ page contentType="text/html; charset=UTF-8"
	import="bias.jsp.BIASServletRequestWrapper, com.wellalin.traffic.WimnetProgressMeter, com.wellalin.traffic.WimnetServiceImpl,
		com.wellalin.traffic.WimnetWebHelper, com.wellalin.traffic.tagext.laf.PreviewAnnualPubDetailsSimpleRec" %>
<%--
  The preview of an annual statistics job (previewannualpubdetailssimple?refresh=...&_key=JOB, as
  AnnualStatsCompletedJobsTableWidget links it): the statistics published by the job, a row per
  station.
--%>
<%
	BIASServletRequestWrapper req = WimnetWebHelper.getRequest(request);
	WimnetServiceImpl service = WimnetWebHelper.getWimnetService();
	WimnetProgressMeter meter = service.newProgressMeter("previewannualpubdetailssimple", req.getUser());
	try {
		PreviewAnnualPubDetailsSimpleRec preview = new PreviewAnnualPubDetailsSimpleRec(req.getUser());
		preview.print(req.assertString("_key"), req.getParameter("refresh", false), out, meter);
	} finally {
		meter.completed();
	}
%>
