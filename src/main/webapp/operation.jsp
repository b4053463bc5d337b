<%@ page contentType="text/html; charset=UTF-8" errorPage="/WEB-INF/error.jsp"
	import="bias.jsp.BIASServletRequestWrapper, com.ixnovia.io.StringTool, com.wellalin.traffic.WimnetKeys,
		com.wellalin.traffic.WimnetWebHelper, com.wellalin.traffic.actions.WIMNetAction, com.wellalin.traffic.tagext.LanguageLabel,
		com.wellalin.traffic.tagext.laf.MessageBox" %>
<%@ include file="/WEB-INF/notstarted.jspf" %>
<%--
  The forms' action (WimnetKeys.OPERATION_JSP): runs the action that actionid names; an error goes
  to the service's exception handler (the error page). Then on to the screen that the action's
  completion names, else to the one that the form names (nexturl), else the action's result is
  shown, with a button back to the form.
--%>
<%
	BIASServletRequestWrapper req = WimnetWebHelper.getRequest(request, response, out);
	WIMNetAction.ActionCompletion done = WimnetWebHelper.getWimnetService().processAction(req);
	String next = done != null && done.nextScreenID != null ? done.nextScreenID : req.getParameter("nexturl");
	if (next != null) {
		response.sendRedirect(WimnetKeys.IP_JSP + "?actionid=" + StringTool.toURL(next));
		return;
	}
	String result = done == null ? null : done.hasResultMessageID() ? LanguageLabel.getMessage(done.getResultMessageID(), req.getUser())
		: StringTool.toXML(done.resultID);
%>
<html>
<body>
<% new MessageBox().alert(req.getUser(), 712, result, null, 285, null, out); %>
</body>
</html>
