<%@ page contentType="text/html; charset=UTF-8" errorPage="/WEB-INF/error.jsp"
	import="bias.security.User, com.ixnovia.io.StringTool, com.wellalin.traffic.WimnetKeys, com.wellalin.traffic.WimnetProgressMeter,
		com.wellalin.traffic.WimnetServiceImpl, com.wellalin.traffic.WimnetWebHelper, com.wellalin.traffic.tagext.LookAndFeelTag,
		com.wellalin.traffic.tagext.laf.PageDescriptor" %>
<%@ taglib uri="/WEB-INF/traffic.tld" prefix="ts" %>
<%@ include file="/WEB-INF/notstarted.jspf" %>
<%--
  A screen (WimnetKeys.IP_JSP?actionid=SCREEN, the user's home screen without one): its menus and
  header, for a report's output screen the report, run (source=new), from a template or from
  the cache, and the block of its inputs, then the screen's own page, /traffic/SCREEN.jsp; a
  report screen without one gets the report input or output page of /traffic/report/. Without a
  signed-in user the sign-in comes first.
--%>
<%
	User user = WimnetWebHelper.getUser(request);
	String actionid = request.getParameter("actionid");
	if (user == null) {
		response.sendRedirect(WimnetKeys.INDEX_JSP + (actionid != null ? "?_nexturl=" + StringTool.toURL(actionid) : ""));
		return;
	}
%>
<html>
<body>
<ts:lookandfeel displaytype="navigation" />
<%
	WimnetServiceImpl service = WimnetWebHelper.getWimnetService();
	String key = actionid != null ? actionid : LookAndFeelTag.DEFAULT_HOMEPAGE;
	PageDescriptor screen = service.getScreens().getDescriptor(key);
	if (screen != null && screen.isReportOutPage()) {
		WimnetProgressMeter meter = service.newProgressMeter(screen, user);
		try {
			service.getReporter().reportFromJSP(request, WimnetWebHelper.getRequest(request), meter);
		} finally {
			meter.completed();
		}
%>
<ts:lookandfeel displaytype="reportresultblock" param='<%= request.getAttribute("reportresult") %>' />
<%
	}
	if (screen != null) {
		String screenPage = "/traffic/" + key + ".jsp";
		if (application.getResource(screenPage) == null && screen.isReportPage())
			screenPage = screen.isReportOutPage() ? "/traffic/report/output.jsp" : "/traffic/report/input.jsp";
		if (application.getResource(screenPage) != null) {
%>
<jsp:include page="<%= screenPage %>" />
<%
		}
	}
%>
</body>
</html>
