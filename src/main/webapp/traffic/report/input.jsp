<%@ page import="bias.jsp.BIASServletRequestWrapper, bias.security.User, com.wellalin.htmlutils.HTMLInput, com.wellalin.htmlutils.HTMLRenderer,
	com.wellalin.htmlutils.HTMLTableRow, com.wellalin.traffic.WimnetKeys, com.wellalin.traffic.WimnetWebHelper,
	com.wellalin.traffic.report.ReportInfo, com.wellalin.traffic.tagext.LanguageLabel, com.wellalin.traffic.tagext.laf.PageDescriptor,
	com.wellalin.traffic.tagext.laf.PublicationsFormat, com.wellalin.traffic.tagext.laf.ReportDateTagAndClassChooser,
	com.wellalin.traffic.tagext.laf.ReportInputParams, com.wellalin.traffic.tagext.laf.StationGroupSelect, java.util.List" %>
<%--
  The input screen of a report without a page of its own (ip.jsp?actionid=report_PAGE): a form that
  posts to ip.jsp for its output screen (report_PAGE_out), with the standard rows of the screen's
  report (dates, time filter, classes, tags; for publications the year, days, status, statistic and
  bands), the rows a screen's own page that includes this one gives (request attribute
  reportinputrows), then the rows and hidden inputs of the screen controller's report inputs: the
  request type the report operates on (its station context, else the station group chosen here, else
  no station).
--%>
<%
	User user = WimnetWebHelper.getUser(request);
	BIASServletRequestWrapper req = WimnetWebHelper.getRequest(request);
	PageDescriptor screen = WimnetWebHelper.getWimnetService().getScreens().getDescriptor(request.getParameter("actionid"));
	ReportInfo info = WimnetWebHelper.getWimnetService().getReporter().getReportInfo(screen.getReportname());
	ReportDateTagAndClassChooser chooser = new ReportDateTagAndClassChooser(req);
	List<HTMLTableRow> rows = chooser.printStandardParams(info);
	List<HTMLTableRow> pubRows = PublicationsFormat.standardInputParams(request);
	List<HTMLTableRow> screenRows = (List<HTMLTableRow>) request.getAttribute("reportinputrows");
	ReportInputParams params = WimnetWebHelper.getScreenController(request).getReportInputParams();
	int requestType = info.canReportSite() ? 0 : info.canReportSiteGroup() ? 1 : 2;
	params.addHidden("_requesttype", requestType);
	if (requestType == 1)
		params.addVisibleSelect(224, StationGroupSelect.createAsWimnetSelectSiteGroup(user, "_sitegroup",
				req.getLocationContext().getSiteGroupName()).print());
%>
<form method="post" action="<%= WimnetKeys.IP_JSP %>">
<input type="hidden" name="actionid" value="<%= screen.getActionID() %>_out" />
<table>
<%
	if (rows != null)
		HTMLRenderer.renderTableRows(out, rows);
	HTMLRenderer.renderTableRows(out, pubRows);
	if (screenRows != null)
		HTMLRenderer.renderTableRows(out, screenRows);
	HTMLRenderer.renderTableRows(out, params.toVisibleRows());
%>
</table>
<%
	for (HTMLInput hidden : params.toHiddenInputs())
		HTMLRenderer.render(out, hidden);
	HTMLRenderer.render(out, HTMLInput.newSubmitButton(LanguageLabel.getMessage(286, user), null));
%>
</form>
