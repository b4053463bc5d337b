<%@ page contentType="text/html; charset=UTF-8"
	import="com.wellalin.htmlutils.HTMLRenderer, com.wellalin.traffic.WimnetWebHelper, com.wellalin.traffic.filters.VehicleClassifier,
		com.wellalin.traffic.tagext.laf.VehicleClassifierTableDisplay" %>
<%--
  The screen that ViewStationHTMLAnchor.viewUDVCScheme links (udvcinspect&udvcname=...): the vehicle
  classifier that udvcname names (UDVCQuery.getClassifier), its summary and its class rules.
--%>
<%
	VehicleClassifier classifier = WimnetWebHelper.getWimnetService().getUDVCQuery().getClassifier(WimnetWebHelper.getRequest(request).assertString("udvcname"));
	VehicleClassifierTableDisplay display = new VehicleClassifierTableDisplay(classifier, WimnetWebHelper.getUser(request));
	HTMLRenderer.render(out, display.toInfoTable());
	HTMLRenderer.render(out, display.toRulesTable());
%>
