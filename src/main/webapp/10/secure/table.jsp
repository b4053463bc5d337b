<%@ page contentType="text/html; charset=UTF-8" %>
<%@ include file="/WEB-INF/notstarted.jspf" %>
<%--
  The data table that /10/screenflow/table/... includes: the table that the client fills with the
  features that the request attribute features names.
--%>
<table class="datatable" data-features="<%= request.getAttribute("features") %>"></table>
