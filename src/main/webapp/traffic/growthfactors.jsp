<%@ page contentType="text/html; charset=UTF-8"
	import="com.wellalin.htmlutils.HTMLRenderer, com.wellalin.traffic.WimnetWebHelper, com.wellalin.traffic.adt.AnnualStationStatisticsComputer,
		com.wellalin.traffic.report.cache.ReportCacheItem, com.wellalin.traffic.report.util.BlanketCountReportResult,
		com.wellalin.traffic.tagext.laf.GrowthFactorTableDisplay" %>
<%--
  Growth factors that the calculategrowthfactors action computed (growthfactors&_key=rep_..._0, the
  result that the stationgrowthfactors log names by _key): the growth factors per group and road
  class, and the frequency of growth by road class. Without _key there is no result to show.
--%>
<%
	String key = request.getParameter("_key");
	if (key != null) {
		AnnualStationStatisticsComputer.GFOutputFiles files = new AnnualStationStatisticsComputer.GFOutputFiles(WimnetWebHelper.getWimnetService(), key);
		BlanketCountReportResult result = (BlanketCountReportResult) new ReportCacheItem(files.getReportDir()).getFirstResultData();
		GrowthFactorTableDisplay display = new GrowthFactorTableDisplay(WimnetWebHelper.getUser(request));
		HTMLRenderer.render(out, display.toTable(result));
		HTMLRenderer.render(out, display.toGrowthFrequency(result));
	}
%>
