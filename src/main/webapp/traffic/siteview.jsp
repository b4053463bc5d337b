<%@ page contentType="text/html; charset=UTF-8"
	import="com.wellalin.traffic.WimnetWebHelper, com.wellalin.traffic.tagext.laf.CentralScreenController, com.wellalin.traffic.tagext.laf.MessageBox,
		com.wellalin.traffic.tagext.laf.SiteViewHelper" %>
<%--
  A station's view (siteview&siteid=..., with source=siteid, siteownerid, loggersiteid, datasource
  (dsname, file), tmg_3, byversion (vnid) or thelot, as ViewStationHTMLAnchor.viewStation links it):
  SiteViewHelper loads the station; its lanes, the links from it, then its files, AADT, AADTT and
  surveys (links=false leaves the files out). A station that fails to load is the screen's error.
--%>
<%
	CentralScreenController csc = WimnetWebHelper.getScreenController(request);
	SiteViewHelper helper = new SiteViewHelper(WimnetWebHelper.getRequest(request), csc, WimnetWebHelper.getWimnetService());
	if (csc.hasFatalScreenError()) {
		new MessageBox().error(WimnetWebHelper.getExceptionHandler().interpret(csc.getFatalScreenError(), request), out);
	} else if (helper.params.stationIsSet()) {
		helper.getSiteHTMLFocusWidget().printStation(out, helper.params.spnav, null);
		helper.getLinksTo().print(out);
		helper.printTabBar(out);
	}
%>
