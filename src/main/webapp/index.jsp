<%@ page contentType="text/html; charset=UTF-8" errorPage="/WEB-INF/error.jsp"
	import="com.ixnovia.io.StringTool, com.wellalin.traffic.WimnetKeys, com.wellalin.traffic.WimnetWebHelper,
		com.wellalin.traffic.tagext.LookAndFeelTag, com.wellalin.traffic.tagext.laf.LoginActionLogic" %>
<%@ taglib uri="/WEB-INF/traffic.tld" prefix="ts" %>
<%@ include file="/WEB-INF/notstarted.jspf" %>
<%--
  The sign-in (WimnetKeys.INDEX_JSP): the user name and password posted sign the session in, and
  the user goes on to the landing screen, else to the screen that _nexturl names.
--%>
<%
	if (request.getParameter("_username") != null) {
		String next = new LoginActionLogic(WimnetWebHelper.getWimnetService(), request).execLogin();
		// a landing screen gives ip.jsp?actionid=..., the screen asked for only ?actionid=...
		response.sendRedirect(next.startsWith("?") ? WimnetKeys.IP_JSP + next : next);
		return;
	}
	String nexturl = request.getParameter("_nexturl");
%>
<html>
<head><title><ts:label labelid="12" /></title></head>
<body>
<h3><ts:label labelid="5" /></h3>
<form action="<%= WimnetKeys.INDEX_JSP %>" method="post">
  <ts:label labelid="1" /> <input type="text" name="_username" /><br />
  <ts:label labelid="2" /> <input type="password" name="_password" /><br />
  <input type="hidden" name="_nexturl" value="<%= StringTool.toXML(nexturl != null ? nexturl : LookAndFeelTag.DEFAULT_HOMEPAGE) %>" />
  <input type="submit" value="<ts:label labelid="12" />" />
</form>
</body>
</html>
