<%@ page contentType="text/html; charset=UTF-8"
	import="bias.jsp.BIASServletRequestWrapper, com.wellalin.traffic.WimnetWebHelper, com.wellalin.traffic.tagext.laf.BusinessProcessViewer" %>
<%--
  A business process (bpview&_key=...&i=..., the process definition and the instance as the
  bpaexec action names them): each task of the process, with its owner, status and date.
--%>
<%
	BIASServletRequestWrapper req = WimnetWebHelper.getRequest(request);
	new BusinessProcessViewer().print(req.getUser(), WimnetWebHelper.getWimnetService().getBPM().getProcess(req.assertString("_key"), req.assertString("i")), out);
%>
