<%@ page contentType="text/html; charset=UTF-8"
	import="bias.jsp.BIASServletRequestWrapper, com.wellalin.traffic.WimnetWebHelper, com.wellalin.traffic.common.LocationContext,
		com.wellalin.traffic.tagext.laf.UserActivityLogTable, java.util.Map" %>
<%--
  The activity log (report_annotations_out?_username=...&_key=...&details=..., as the counts of
  UserActivityLogTable's summary and ViewStationHTMLAnchor.viewLog link it, between the dates of
  the context): the user log of the user _username (of every user without one), of the category
  _key (of all without one), of the events whose details hold the text details, then their counts
  by category, each linking to its events. The annotations report that ip.jsp ran gives an empty
  result, which the report output page does not show, so that page is not included.
--%>
<%
	BIASServletRequestWrapper req = WimnetWebHelper.getRequest(request);
	LocationContext lc = req.getLocationContext();
	String userName = req.getParameter("_username");
	String category = req.getParameter("_key");
	UserActivityLogTable log = new UserActivityLogTable(req.getUser());
	log.options.findInDetails = req.getParameter("details");
	Map<String, int[]> counts = userName != null
		? log.printActivityTableOneUser(out, userName, category, null, lc.getFromTime(), lc.getToTime())
		: log.printActivityTableAllUsers(out, category, null, lc.getFromTime(), lc.getToTime());
	log.printSummaryTable(out, userName, counts);
%>
