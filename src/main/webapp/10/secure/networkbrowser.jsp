<%@ page contentType="text/html; charset=UTF-8"
	import="com.ixnovia.io.StringTool, com.wellalin.trafficserver.TrafficServer, com.wellalin.trafficserver.screens.NetworkBrowserWidget" %>
<%@ include file="/WEB-INF/notstarted.jspf" %>
<%--
  The network browser that /10/public/networkbrowser/... forwards to (request attributes gcfuri and
  geotype), or asked for directly (parameters id and geosubtype): the network index it browses.
--%>
<% NetworkBrowserWidget browser = new NetworkBrowserWidget(TrafficServer.instance(), request); %>
<html>
<head><title><%= StringTool.toXML(browser.TITLE) %></title></head>
<body>
<h2><%= StringTool.toXML(browser.TITLE) %></h2>
<a href="<%= StringTool.toXML(browser.jscript) %>"><%= StringTool.toXML(browser.gcfuri) %></a>
</body>
</html>
