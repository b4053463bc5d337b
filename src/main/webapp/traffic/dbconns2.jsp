<%@ page contentType="text/html; charset=UTF-8"
	import="com.wellalin.htmlutils.HTMLRenderer, com.wellalin.traffic.tagext.laf.DatabaseConnectionTable" %>
<%--
  The database connections screen (dbconns2, where an SQL error sends the user): each connection
  manager of the data sources with its free and used connections.
--%>
<% HTMLRenderer.render(out, new DatabaseConnectionTable().toTable()); %>
