<%@ page contentType="text/html; charset=UTF-8"
	import="com.ixnovia.apputils.Nullifier, com.ixnovia.io.StringTool, com.wellalin.trafficserver.screens.ScreenBeanInfo,
		solvedex.traffic.network.GCNetworkPoint, solvedex.traffic.network.GCNetworkSegment" %>
<%@ include file="/WEB-INF/notstarted.jspf" %>
<%--
  The editor of a network builder screen, /10/secure/editors/{pageID}.jsp?id=...&name=... (web.xml
  maps every name to this page), that /10/screenflow/editor/{geotype}/{id} includes with the
  request attribute screenbean: a segment's details and a point's position, posted to the
  network builder's edits (/10/screenflow/{edit}/{id}).
--%>
<%
	ScreenBeanInfo screen = (ScreenBeanInfo) request.getAttribute("screenbean");
	String flow = request.getContextPath() + "/10/screenflow/";
%>
<h2><%= StringTool.toXML(Nullifier.notNull(screen._screenTitle)) %> <%= StringTool.toXML(Nullifier.notNull(screen._screenSubtitle)) %></h2>
<% if (screen.networkObject instanceof GCNetworkSegment) {
	GCNetworkSegment segment = (GCNetworkSegment) screen.networkObject; %>
<form action="<%= flow %>updatesegmentinfo/<%= segment.getAsLong() %>" method="post">
  Name <input type="text" name="name" value="<%= StringTool.toXML(Nullifier.notNull(segment.sourceID)) %>" /><br />
  Length (m) <input type="text" name="length" value="<%= segment.lengthM() %>" /><br />
  Description <input type="text" name="description" value="<%= StringTool.toXML(Nullifier.notNull(segment.attributes.description)) %>" /><br />
  Region <input type="text" name="regionname" value="<%= StringTool.toXML(Nullifier.notNull(segment.attributes.regionname)) %>" /><br />
  Path <input type="text" name="pathname" value="<%= StringTool.toXML(Nullifier.notNull(segment.attributes.pathname)) %>" /><br />
  Origin leg <input type="text" name="origindir" value="<%= segment.getOriginLeg() %>" /><br />
  Destination leg <input type="text" name="destinationdir" value="<%= segment.getDestinationLeg() %>" /><br />
  <input type="submit" value="<%= StringTool.toXML(screen.editor.buttonLabel) %>" />
</form>
<% } else if (screen.networkObject instanceof GCNetworkPoint) {
	GCNetworkPoint point = (GCNetworkPoint) screen.networkObject; %>
<form action="<%= flow %>updatepointcoordinate/<%= point.getAsLong() %>" method="post">
  Latitude <input type="text" name="lat" value="<%= point.getCoordinate().getLatitude() %>" /><br />
  Longitude <input type="text" name="lng" value="<%= point.getCoordinate().getLongitude() %>" /><br />
  <input type="submit" value="<%= StringTool.toXML(screen.editor.buttonLabel) %>" />
</form>
<% } %>
