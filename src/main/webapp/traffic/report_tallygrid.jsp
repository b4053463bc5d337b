<%@ page contentType="text/html; charset=UTF-8"
	import="bias.jsp.BIASServletRequestWrapper, com.wellalin.traffic.WimnetWebHelper, com.wellalin.traffic.common.LocationContext,
		com.wellalin.traffic.tagext.laf.TallyGridInput" %>
<%--
  The input screen of the tally grid (report_tallygrid): the report input page, whose rows the tally
  grid's own join (time filter, days shown, location, tally property, contrast and the rest of
  TallyGridInput's report rows), read from the request as ViewStationHTMLAnchor.tallyGrid links
  report_tallygrid_out. Like the class chooser, they need the station of the context: without one
  the page shows the generic rows only.
--%>
<%
	BIASServletRequestWrapper req = WimnetWebHelper.getRequest(request);
	LocationContext context = req.getLocationContext();
	if (context.selected()) {
		TallyGridInput input = new TallyGridInput(req.getUser());
		input.options.setupForReport(true);
		input.setInputs(req, context);
		request.setAttribute("reportinputrows", input.getRows());
	}
%>
<jsp:include page="/traffic/report/input.jsp" />
