<%@ page contentType="text/html; charset=UTF-8"
	import="com.ixnovia.io.StringTool, com.wellalin.traffic.WimnetWebHelper, com.wellalin.traffic.tagext.laf.CentralScreenController,
		com.wellalin.traffic.tagext.laf.MapStationSymbol, com.wellalin.traffic.tagext.laf.TCDBMapHelper, java.util.ArrayList, java.util.List" %>
<%--
  The traffic map (tcdbmap), included by ip.jsp, as ViewStationHTMLAnchor.viewTrafficMap links it:
  the symbols of the map type maptype for the key _key (the feature pack's map takes fp and param0
  too), each with its label and coordinate, under the map's subtitle (TCDBMapHelper.MapType).
--%>
<%
	CentralScreenController csc = WimnetWebHelper.getScreenController(request);
	List<MapStationSymbol> symbols = new ArrayList<MapStationSymbol>();
	TCDBMapHelper.MapType.valueOf(request.getParameter("maptype")).addSymbols(csc.getUser(), request.getParameter("_key"), csc, request, symbols);
%>
<%= csc.getScreenSubtitle() != null ? StringTool.toXML(csc.getScreenSubtitle()) : "" %>
<% for (MapStationSymbol symbol : symbols) { %>
<br /><%= symbol.getLabel() %> <%= symbol.coordinate %>
<% } %>
