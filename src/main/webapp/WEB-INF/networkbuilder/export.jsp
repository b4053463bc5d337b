<%@ page contentType="text/html; charset=UTF-8" import="com.ixnovia.io.StringTool, solvedex.traffic.formats.RawFmtUtils" %>
<%@ include file="/WEB-INF/notstarted.jspf" %>
<%--
  The exports of a network builder object, /10/secure/export/{geotype}.jsp (web.xml maps every
  name to this page), that /10/screenflow/export/{geotype}/{id} includes: for a route its sequence
  of segments (routesequence), for the network its NLTN ESA table (nltnesa), downloaded through
  /10/screenflow/download/{export}/{id}.
--%>
<%
	String[] items = RawFmtUtils.split(request.getPathInfo().substring(1), '/');
	String download = request.getContextPath() + "/10/screenflow/download/";
	String id = items.length > 2 ? StringTool.toURL(items[2]) : "";
	if (items[1].equals("route")) {
%>
<form action="<%= download %>routesequence/<%= id %>">
  Year <input type="text" name="year" />
  <select name="f"><option>txt</option><option>kml</option></select>
  <input type="submit" value="Route sequence" />
</form>
<% } else if (items[1].equals("network")) { %>
<form action="<%= download %>nltnesa/<%= id %>">
  Year <input type="text" name="year" />
  <input type="submit" value="NLTN ESA" />
</form>
<% } %>
