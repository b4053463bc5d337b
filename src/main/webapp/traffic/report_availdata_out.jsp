<%@ page contentType="text/html; charset=UTF-8"
	import="com.wellalin.traffic.WimnetWebHelper, com.wellalin.traffic.tagext.laf.DataDrillWidget" %>
<%--
  The data available at a station (report_availdata_out?key_datatype=LEVEL&key_year=...&key_month=...&key_day=...,
  as ViewStationHTMLAnchor.availableData, the QC table and the table of the counts link it): what the
  report output page shows (the counts of the periods of the level, each leading to the next level),
  then the drill table of the levels down to this one, each leading back to this screen.
--%>
<jsp:include page="/traffic/report/output.jsp" />
<%
	DataDrillWidget drill = new DataDrillWidget(WimnetWebHelper.getRequest(request));
	drill.options.setPeriod(request.getParameter("key_datatype"));
	drill.print(out);
%>
