/*
 * Supplies a GIS widget that embeds a web map page in an iframe; most create, select and show
 * hooks have empty bodies. Its capabilities advertise only showing a site, showing annual stats
 * and embedding. The working doShowEmbedded variants and the annual stats link all call getArcUrl.
 * That method builds a query on the IPX_JSP "esrimap" screen from an operation name,
 * fixed-precision coordinates, map size, zoom and optional URL-encoded values.
 */
package com.wellalin.traffic.tagext.laf;

import bias.security.User;

import com.wellalin.traffic.WimnetKeys;
import com.wellalin.traffic.common.LoggingPosition;
import com.wellalin.traffic.common.SiteGroup;
import com.wellalin.traffic.common.StationList;
import com.wellalin.traffic.common.TrafficMonitoringStation;

import java.io.PrintWriter;
import java.io.Writer;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class GISArcMapWidgetImpl extends GISWidget {

	@Override
	protected void doCreateSite(double startLatitude, double startLongitude,String startFunction,String startText,
			String detailText,String returnFunction,  User user, Writer out) throws Exception {

	}

	@Override
	protected void doCreateSites(double startLatitude, double startLongitude,
			String startText, String detailText, String returnFunction, User user, Writer out) throws Exception {

	}

	@Override
	protected void doSelectPolygon(double startLatitude, double startLongitude,String startText, String detailText,
			String returnFunction, User user, Writer out) throws Exception {

	}

	
	@Override
	protected void doSelectSite(double startLatitude, double startLongitude,String startText, String detailText,
			String siteGroup, String returnFunction,  User user, Writer out) throws Exception {
	}

	@Override
	protected void doShowEmbedded(TrafficMonitoringStation site, JavascriptAppInterface app, Writer out) throws Exception {
		try {
			// Any failure here, including from assertLatLong, is swallowed, so the page renders
			// without the map instead of failing.
			double[] latlong = assertLatLong(site);
			String label = GISWidget.DefaultLabeling.getSimpleSiteText(site) ;
			String url = getArcUrl(WimnetKeys.IPX_JSP + "?screen=esrimap", "showstation", latlong[0], latlong[1], label, null, label, null, null, null, null, app.sizeX, app.sizeY, 7, false,null, app.user);
			// The iframe is 10 pixels larger in each direction than the map size passed to the map
			// page.
			out.write("<iframe border=\"1\" vspace=\"0\" hspace=\"0\" src=\""+url+"\" width=\""+(app.sizeX+10)+"\" height=\""+(app.sizeY+10)+"\"></iframe>");
		}
		catch(Exception ex) {
		}
	}

	@Override
	protected void doShowEmbedded(LoggingPosition location,	JavascriptAppInterface app, Writer out) throws Exception {
	}
	
	@Override
	protected void doShowEmbedded(SiteGroup stationGroup, JavascriptAppInterface app, Writer out) throws Exception {
		double[] centroid = super.getCentroid(stationGroup.getName(), 0);
		// A zero latitude is taken to mean the group has no centroid, and nothing is written.
		if (centroid[0] == 0)
			return ;
		String url = getArcUrl(WimnetKeys.IPX_JSP + "?screen=esrimap", "showgroup", centroid[0], centroid[1], null, null, stationGroup.getDescription(), stationGroup.getName(), null, null, null, app.sizeX, app.sizeY, 7, false,null, app.user);
		PrintWriter pw = openPW(out) ;
		pw.println("<script type=\"text/javascript\">");
		// When the app names a highlight callback, an empty function of that name is emitted, so
		// calls to it resolve but do nothing.
		if (app.doHighlightStation != null) {
			pw.println("function "+app.doHighlightStation+"(siteId, onOff) {");
			pw.println("}");
		}
		pw.println("</script>");
		pw.print("<iframe border=\"1\" vspace=\"0\" hspace=\"0\" src=\"" + url+ "\" width=\"" + (app.sizeX+10) + "\" height=\"" + (app.sizeY+10) + "\"></iframe>");
	}
	
	protected String doGetAnnualStatsReportCacheLink(String reportCacheKey,String annualRecordSetCSV,
			SiteGroup stationGroup, String bandGroup, int sizeX, int sizeY, User user) throws Exception {
		// With no group, the centroid stays at 0,0, title and site group are null, and the title
		// is sent as the text "null".
		double[] centroid = new double[2] ;
		if (stationGroup != null) {
			centroid = super.getCentroid(stationGroup.getName(), 0);
		}
		String url = getArcUrl(WimnetKeys.IPX_JSP + "?screen=esrimap", "showannualstats", centroid[0], centroid[1], null, null,
				stationGroup != null ? stationGroup.getDescription() : null,
				stationGroup != null ? stationGroup.getName() : null,
				bandGroup,reportCacheKey,annualRecordSetCSV,sizeX, sizeY,7, false, null, user);
		return url;
	}

	
	
	@Override
	protected void doShowSite(double startLatitude, double startLongitude,String startText, String detailText, User user, Writer out) throws Exception {
	}

	@Override
	protected void doShowSites(StationList stations, JavascriptAppInterface app,Writer out) throws Exception {
	
	}

	@Override
	protected void doShowStationGroup(SiteGroup group,JavascriptAppInterface app, Writer out) throws Exception {

	}

	@Override
	protected void doShowLayer(String id,String url,int layer, JavascriptAppInterface app, boolean setExtent, Writer out) {
	}

	@Override
	public GISWidgetCapabilities capabilities() {
		return capabilities ;
	}

	/**
	 * The field is declared before the initializer block, so it is already assigned when the block
	 * sets the flags.
	 */
	private GISWidgetCapabilities capabilities = new GISWidgetCapabilities() ;
	{
		capabilities.createSite = false ;
		capabilities.showSite = true ;
		capabilities.selectSite = false ;
		capabilities.showLocation= false ;
		capabilities.createSites = false ;
		capabilities.showSites = false ;
		capabilities.selectSites = false ;
		capabilities.showGroup = false ;
		capabilities.showAnnualStats =  true;
		capabilities.selectPolygon = false ;
		capabilities.drawPolygon = false ;
		capabilities.embedable = true ;
		capabilities.hasLayerControl = false ;
	}
	
	public GISArcMapWidgetImpl() {}
	
	@Override
	public String getName() {
		return "ArcGIS Web" ; // MSG
	}
	
	// URL-encodes a query value; null is written as "null"
	private static String encode(String value) throws Exception {
		return URLEncoder.encode(String.valueOf(value), "UTF-8") ;
	}
	
	public String getArcUrl(String mapService,String operation, double startLatitude, double startLongitude,String startText,String details,String title,String siteGroup,String bandGroup,String reportKey,String reportFileName,int width,int height,int zoom,boolean showBanner,String returnFunction,User user) throws Exception {
		// Root-locale symbols keep '.' as the decimal separator whatever the default locale is,
		// with ten decimals, e.g. -36.8485 becomes "-36.8485000000".
		DecimalFormat df = new DecimalFormat("0.0000000000", DecimalFormatSymbols.getInstance(Locale.ROOT)) ;
		StringBuffer url = new StringBuffer() ;
		url.append(mapService) ;
		// Picks '?' or '&' depending on whether mapService already has a query. Every caller here
		// passes "?screen=esrimap", so '&' is used.
		if (mapService.indexOf('?') < 0) {
			url.append('?');
		}
		else
			url.append('&');
		url.append("op=");
		url.append(operation);
		url.append("&lat=");
		url.append(df.format(startLatitude)) ;
		url.append("&lng=");
		url.append(df.format(startLongitude)) ;
		// The same coordinates are sent a second time under latv and lngv.
		url.append("&latv=");
		url.append(df.format(startLatitude)) ;
		url.append("&lngv=");
		url.append(df.format(startLongitude)) ;
		url.append("&height=");
		url.append(height) ;
		url.append("&width=");
		url.append(width) ;
		url.append("&zoom=");
		url.append(zoom) ;
		url.append("&showbanner=");
		url.append(showBanner) ;
		url.append("&title=");
		// The title is always appended, even when null.
		url.append(encode(title)) ;
		
		// The optional site group, bands, key and file name parameters are appended only when
		// non-null, each URL-encoded.
		if (siteGroup != null) {
			url.append('&');
			url.append("_sitegroup");
			url.append('=');
			url.append(encode(siteGroup));
		}
		if (bandGroup != null) {
			url.append('&');
			url.append("_bands");
			url.append('=');
			url.append(encode(bandGroup));
		}
		if (reportKey != null) {
			url.append('&');
			url.append("_key");
			url.append('=');
			url.append(encode(reportKey));
		}
		if (reportFileName != null) {
			url.append('&');
			url.append("_filename");
			url.append('=');
			url.append(encode(reportFileName));
		}

		// The user name is sent only when a user is given.
		if (user != null) {
			url.append("&user=") ;
			url.append(encode(user.getName())) ;
		}
		// Text, detail and return function are each appended only when non-null.
		if (startText != null) {
			url.append("&text=") ;
			url.append(encode(startText)) ;
		}
		if (details != null) {
			url.append("&detail=") ;
			url.append(encode(details)) ;
		}
		if (returnFunction != null) {
			url.append("&return=") ;
			url.append(encode(returnFunction)) ;
		}
		return url.toString() ;
		
	}
}
