<%@ page isErrorPage="true" contentType="text/html; charset=UTF-8"
	import="com.wellalin.traffic.WimnetWebHelper, com.wellalin.traffic.tagext.laf.MessageBox" %><%--
  The error page of the pages: the service's exception handler tells what went wrong.
--%>
<html>
<body>
<%
	// a screen's own page fails inside ip.jsp's include: the container wraps what it threw
	Throwable cause = exception;
	while (cause instanceof ServletException && cause.getCause() != null)
		cause = cause.getCause();
	new MessageBox().error(WimnetWebHelper.getExceptionHandler().interpret(cause, request), out);
%>
</body>
</html>
