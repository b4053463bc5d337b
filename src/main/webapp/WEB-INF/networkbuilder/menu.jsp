<%@ page contentType="text/html; charset=UTF-8"
	import="com.ixnovia.apputils.Nullifier, com.ixnovia.io.StringTool, com.wellalin.trafficserver.screens.ScreenBeanInfo" %>
<%@ include file="/WEB-INF/notstarted.jspf" %>
<%--
  The menu of a network builder screen, /10/secure/menus/{pageID}.jsp (web.xml maps every name to
  this page), that /10/screenflow/map/{geotype}/{id} includes with the request attribute
  screenbean: the screen's titles, its links to the levels above and below, to its screen in the
  station screens (ip.jsp), to its editor and to its exports.
--%>
<%
	ScreenBeanInfo screen = (ScreenBeanInfo) request.getAttribute("screenbean");
	String geo = screen.getGeoTypeStr() + "/" + StringTool.toURL(Nullifier.notNull(screen.editor.params.getGeoObjectID()));
	String name = screen.editor.params.getGeoObjectName() != null ? "?name=" + StringTool.toURL(screen.editor.params.getGeoObjectName()) : "";
	String flow = request.getContextPath() + "/10/screenflow/";
%>
<h2><%= StringTool.toXML(Nullifier.notNull(screen._screenTitle)) %> <%= StringTool.toXML(Nullifier.notNull(screen._screenSubtitle)) %></h2>
<% if (screen.breadCrumbs.hasInfo()) screen.breadCrumbs.write(out); %>
<% if (screen.trafficServer8Screen != null) { %><a href="<%= request.getContextPath() %>/<%= StringTool.toXML(screen.trafficServer8Screen) %>">Station screen</a><% } %>
<% if (screen.editor.isSet()) { %><a href="<%= flow %>editor/<%= geo + name %>"><%= StringTool.toXML(screen.editor.buttonLabel) %></a><% } %>
<a href="<%= flow %>export/<%= geo %>">Export</a>
