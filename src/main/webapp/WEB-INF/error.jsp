<%@ page isErrorPage="true" contentType="text/html; charset=UTF-8"
	import="com.wellalin.traffic.WimnetWebHelper, com.wellalin.traffic.tagext.laf.MessageBox" %><%--
  The error page of the pages: the service's exception handler tells what went wrong.
--%>
<html>
<body>
<% new MessageBox().error(WimnetWebHelper.getExceptionHandler().interpret(exception, request), out); %>
</body>
</html>
