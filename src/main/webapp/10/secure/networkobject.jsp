<%@ page contentType="text/html; charset=UTF-8"
	import="com.ixnovia.io.StringTool, com.wellalin.trafficserver.NetworkObjectStats, com.wellalin.trafficserver.RoadNetworkServlet,
		com.wellalin.trafficserver.TrafficServer" %>
<%@ include file="/WEB-INF/notstarted.jspf" %>
<%--
  A network object that /10/public/networkobject/{geotype}/{id} forwards to (request attribute
  gcfuri): the object, the years it has statistics for and those of the latest year.
--%>
<% NetworkObjectStats object = RoadNetworkServlet.parse(TrafficServer.instance(), (String) request.getAttribute("gcfuri")); %>
<html>
<body>
<h2><%= StringTool.toXML(object.geotype) %> <%= object.record != null ? StringTool.toXML(object.record.getSourceID()) : object.refID %></h2>
<% if (object.record != null) { %>Length: <%= object.record.lengthM() %> m<br /><% } %>
<% if (object.years != null) { %>Years: <%= object.years %><br /><% } %>
<% if (object.year != null) { %>Statistics <%= object.year %>: <%= StringTool.toXML(object.statIDs().toString()) %><% } %>
</body>
</html>
