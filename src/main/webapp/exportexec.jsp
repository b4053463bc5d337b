<%@ page errorPage="/WEB-INF/error.jsp" import="com.wellalin.traffic.actions.download.DownloadManager" %><%@
include file="/WEB-INF/notstarted.jspf" %><%--
  A download (WimnetKeys.EXPORT_JSP?source=...): the file that source names, or the message of why
  there is none. Nothing else is written, so that binary files go out as they are.
--%><% DownloadManager.download(request, response, out); %>