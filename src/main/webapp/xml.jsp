<%@ page contentType="text/xml; charset=UTF-8" errorPage="/WEB-INF/error.jsp" import="com.wellalin.traffic.WimnetWebHelper" %><%@
include file="/WEB-INF/notstarted.jspf" %><%--
  The XML connector (WimnetKeys.CONNECTOR_JSP?actionid=...) that the screens' widgets load: the
  XML of actionid, for the signed-in user, else for the user that _username and _password sign in.
--%><% WimnetWebHelper.getWimnetService().getSytaTorForXML().print(request.getParameter("_username"), request.getParameter("_password"), session, out, request); %>