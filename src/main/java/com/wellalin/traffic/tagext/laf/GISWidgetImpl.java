/*
 * Writes the HTML and JavaScript that link the application's station pages to an external map
 * page, either as an iframe, as a button that opens a popup window, or as a form that posts a list
 * of stations. Each create, show or select hook first writes a script defining a callback with a
 * fixed name, and that callback forwards to the caller's return function. It then prints a button
 * whose popup URL, built by getGoogleUrl, carries that callback's name as the return parameter.
 * The map endpoint and company id are read from the service configuration in the constructor and
 * again in doInit, and a failed read keeps the previous values. Station sets are sent through
 * doShowPopupGoogle as hidden form fields and textareas of joined latitudes, longitudes and texts.
 */
package com.wellalin.traffic.tagext.laf;

import bias.security.User;

import com.wellalin.traffic.WimnetKeys;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.LoggingPosition;
import com.wellalin.traffic.common.SiteGroup;
import com.wellalin.traffic.common.StationList;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.ps.PsSiteSearchKey;
import com.wellalin.traffic.tagext.LanguageLabel;

import java.io.PrintWriter;
import java.io.Writer;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class GISWidgetImpl extends GISWidget
{
  // ***********************************************************************
  // Configuration
  // ***********************************************************************

  public static String JS_SELECT_STATIONS = "fromGoogleSelectStations";
  public static String JS_SELECT_STATION = "fromGoogleSelectStation";
  public static String JS_SELECT_POINT    = "fromGoogleSelectPoint";
  public static String JS_SELECT_POINTS = "fromGoogleSelectPoints";

  public static String OP_CREATE_STATION = "createstation";
  public static String OP_SELECT_STATION = "selectstation";
  public static String OP_SHOW_STATION = "showstation";

  public static String OP_CREATE_STATIONS = "createstations";
  public static String OP_SELECT_STATIONS = "selectstations";
  public static String OP_SHOW_STATIONS      = "showstations";

  public static String OP_SHOW_GEOXMLLINK = "showgeoxmllink";

  public static String GOOGLE_FORM = "fmmapsites";

  /**
   * The popup page already carries a query string, so getGoogleUrl appends its parameters with '&'
   * rather than '?'.
   */
  private String POPUP_JSP = WimnetKeys.IPX_JSP + "?screen=mappopup";
 
  private String APP_FOLDER;
  /**
   * Built from APP_FOLDER, which is read only in the constructor, so doInit does not refresh it.
   */
  public String POPUP_RETURN_JSP() {
    return "/" + APP_FOLDER + "/" + WimnetKeys.MAPPOPUPRETURN_JSP;
  }
  
  /**
   * The popup map size is sent as width and height, and printGoogleButton opens a window 60 px
   * larger in each direction, so 500 becomes 560.
   */
  private int POPUP_WIDTH = 500;
  private int POPUP_HEIGHT = 500;
  private int POPUP_ZOOM = 11;

  /**
   * Stays null until the configuration read succeeds, and is used both as the form action and as
   * the iframe base URL.
   */
  public String GOOGLE_MAP_ENDPOINT = null;

  public String defaultFrame = "_blank";

  private String COMPANY_ID = "";

  /**
   * The constructor sets these flags to advertise which operations this widget supports, and the
   * subclass turns showGroup on after calling super().
   */
  protected GISWidgetCapabilities capabilities = new GISWidgetCapabilities();

  // ***********************************************************************
  // Constructors
  // ***********************************************************************

  public GISWidgetImpl()
  {
    capabilities.createSite = true;
    capabilities.showSite   = true;
    capabilities.selectSite = true;

    capabilities.showLocation = false;

    capabilities.createSites = false;
    capabilities.showSites = true;
    capabilities.selectSites = false;

    capabilities.showGroup = false;
    
    capabilities.showAnnualStats = false;
    capabilities.selectPolygon = false;
    
    capabilities.embedable = true;
    capabilities.hasLayerControl = false;

    // If getGoogleMap throws, the company id is not read either and stays "". The separate block
    // below still reads APP_FOLDER, and all exceptions are dropped silently.
    try {
      GOOGLE_MAP_ENDPOINT = WimnetWebHelper.getWimnetService().getConfiguration().getGoogleMap();
      COMPANY_ID = WimnetWebHelper.getWimnetService().getLicense().getCompanyId();
    } catch (Exception ex) {
    }

    try {
      APP_FOLDER = WimnetWebHelper.getWimnetService().getConfiguration().getGCServiceID();
    } catch (Exception ex) {
    }

  }

  /**
   * Repeats the endpoint and company lookup so later changes to the configuration are picked up.
   * APP_FOLDER is not re-read here.
   */
  public void doInit() throws Exception
  {
    try {
      GOOGLE_MAP_ENDPOINT = WimnetWebHelper.getWimnetService().getConfiguration().getGoogleMap();
      COMPANY_ID = WimnetWebHelper.getWimnetService().getLicense().getCompanyId();
    } catch (Exception ex) {
    }
  }

  public GISWidgetCapabilities capabilities()
  {
    return this.capabilities;
  }

  public String getName() {
    return "Google Maps";
  }

  protected void doShowEmbedded(TrafficMonitoringStation site, JavascriptAppInterface jscript, Writer writer) throws Exception
  {
    // An embedded single site always uses zoom 12 and the size carried by the script interface.
    doShowEmbeddedGoogle(site, jscript.sizeX, jscript.sizeY, 12, jscript.user, writer);
  }

  protected void doShowEmbedded(LoggingPosition location, JavascriptAppInterface scriptApp, Writer writer) throws Exception
  {
    // no op
  }

  protected void doShowEmbedded(SiteGroup stationGroup, JavascriptAppInterface scriptApp, Writer out) throws Exception
  {
    // not implemented here
  }

  /**
   * The generated fromGoogleSelectPoint(lat, lng) stays an empty function when returnFunction is
   * null, so the popup can still call it safely. startText is passed as both marker text and
   * title, with zoom 9.
   */
  protected void doCreateSite(double startLatitude, double startLongitude, String startFunction, String startText, String detailText, String returnFunction, User user, Writer writer) throws Exception
  {
    PrintWriter out = openPW(writer);

    out.println("<script type=\"text/javascript\">");
    out.println("  // Created by GISWidgetImpl");
    out.println("  function " + JS_SELECT_POINT + "(lat, lng) {");
    if (returnFunction !=  null) {
      out.println("    " + returnFunction + "(lat, lng);");
    }
    out.println("  }");
    out.println("</script>");

    printGoogleButton(OP_CREATE_STATION, startLatitude, startLongitude, startText, detailText, startText, null, 9, JS_SELECT_POINT, user, out);
  }

  protected void doShowSite(double startLatitude, double startLongitude, String startText, String detailText, User user, Writer out) throws Exception
  {
    // No callback is defined or passed, so the popup only shows the point at zoom 11.
    printGoogleButton(OP_SHOW_STATION, startLatitude, startLongitude, startText, detailText, startText, null, 11, null, user, out);
  }

	/**
	 * The popup calls fromGoogleSelectStation with the chosen site id, and that is forwarded as
	 * (id, '') to the caller's function. siteGroup goes out as the sitegroup URL parameter, with
	 * zoom 7.
	 */
	protected void doSelectSite(double startLatitude, double startLongitude, String startText, String detailText, String siteGroup, String returnFunction, User user, Writer writer) throws Exception
	{
	  PrintWriter out = openPW(writer);

	  out.println("<script type=\"text/javascript\">");
	  out.println("  // Created by GISWidgetImpl");
	  out.println("  function " + JS_SELECT_STATION + "(newsiteid) {");
    if (returnFunction !=  null) {
      out.println("    " + returnFunction + "(newsiteid, '');");
    }
    out.println("  }");
    out.println("</script>");
	  printGoogleButton(OP_SELECT_STATION, startLatitude, startLongitude, startText, detailText, startText, siteGroup , 7, JS_SELECT_STATION, user, out);
	}

	protected void doShowSites(StationList stations, JavascriptAppInterface jscript, Writer writer ) throws Exception
	{
	  // Labels come from the caller's script interface here, unlike doSelectSites, which builds
	  // its own DefaultLabeling(false).
	  StationInfoArrays stationArrays = new StationInfoArrays(stations, jscript.labels);

    PrintWriter out = openPW(writer);

    // The view point 0,0 and a null return function give a show-only form posted into
    // defaultFrame.
    doShowPopupGoogle(OP_SHOW_STATIONS, 0, 0, stationArrays, jscript.title, null, true, defaultFrame, jscript.user, out);
	}

  protected void doCreateSites(double startLatitude, double startLongitude, String startText, String detailText, String returnFunction, User user, Writer writer) throws Exception
  {
    PrintWriter out = openPW(writer);

    out.println("<script type=\"text/javascript\">");
    out.println("  // Created by GISWidgetImpl");
    out.println("  function " + JS_SELECT_POINTS + "(lat, lng) {");
    if (returnFunction !=  null) {
      out.println("    " + returnFunction + "(lat, lng);");
    }
    out.println("  }");
    out.println("</script>");

    printGoogleButton(OP_CREATE_STATIONS, startLatitude, startLongitude, startText, detailText, startText, null, 7, JS_SELECT_POINTS, user, out);
  }

  /**
   * The popup returns an array of site ids through fromGoogleSelectStations, and the stations are
   * posted into a new window.
   */
  protected void doSelectSites(StationList stations, String title, String returnUserFunction, User user, Writer writer) throws Exception
  {
    PrintWriter out = openPW(writer);

    out.println("<script type=\"text/javascript\">");
    out.println("  // Created by GISWidgetImpl");
    out.println("  function " + JS_SELECT_STATIONS + "(siteidarray) {");
    if (returnUserFunction !=  null) {
      out.println("    " + returnUserFunction + "(siteidarray);");
    }

    out.println("  }");
    out.println("</script>");

    Labeling labels = new DefaultLabeling(false);
    StationInfoArrays stationArrays = new StationInfoArrays(stations, labels);

    doShowPopupGoogle(OP_SELECT_STATIONS, 0, 0, stationArrays, title, JS_SELECT_STATIONS, true, "_blank", user, out);
  }

  /**
   * Loads the stations of the named group through the site search, passes them through
   * getWithValidLatLng into littleList, and renders only littleList.
   */
  public void doShowPopupGoogle(String operation, double latv, double lngv , String siteGroup, String title, String returnGoogleFunction, boolean showButton, String targetFrame, User user, PrintWriter out) throws Exception
  {

    StationList siteList = new StationList();
    WimnetWebHelper.getWimnetService().getPs().getPsSite().getStations(PsSiteSearchKey.BY_STATIONGROUP, siteGroup, false, false, -1, siteList);

    StationList littleList = new StationList();
    getWithValidLatLng(siteList, littleList);

    Labeling labels = new DefaultLabeling(false);
    StationInfoArrays stationArrays = new StationInfoArrays(littleList, labels);

    doShowPopupGoogle(operation, latv, lngv, stationArrays, title, returnGoogleFunction, showButton, targetFrame, user, out);

  }

    /**
     * Fixed fields come first: point count, popup size, zoom, operation, title, view point, user,
     * company and an optional return callback. Four hidden textareas follow, holding the arrays
     * joined by toString with "0" standing for missing coordinates and "-" for missing texts.
     */
    public void doShowPopupGoogle(String operation, double latv, double lngv , StationInfoArrays stationArrays, String title, String returnGoogleFunction, boolean showButton, String targetFrame, User user, PrintWriter out) throws Exception
  {

    out.print("<form name=\"" + GOOGLE_FORM + "\" method=\"post\"");
    if (targetFrame != null) {
      out.print(" target=\"" + targetFrame + "\"");
    }
    out.println(" action=\"" + GOOGLE_MAP_ENDPOINT + "\">");

    if (showButton) {
      // The button submits the form by its name, GOOGLE_FORM; with showButton false the form is
      // only written and something else must submit it.
      out.println("<input type=\"button\" style=\"width:100\" value=\"" + LanguageLabel.getMessage(227, user) + "\" onclick=\"javascript:document." + GOOGLE_FORM + ".submit();\" />");
    }

    out.println(createHTMLField("points", Integer.toString(stationArrays.length())));
    out.println(createHTMLField("height", Integer.toString(POPUP_HEIGHT)));
    out.println(createHTMLField("width", Integer.toString(POPUP_WIDTH)));
    out.println(createHTMLField("zoom", Integer.toString(POPUP_ZOOM)));
    out.println(createHTMLField("op", operation));
    out.println(createHTMLField("title", title));

    out.println(createHTMLField("latv", Double.toString(latv)));
    out.println(createHTMLField("lngv", Double.toString(lngv)));

    // Requires a non-null user, unlike getGoogleUrl, which skips the user parameter when user is
    // null.
    out.println(createHTMLField("user", user.getName()));
    out.println(createHTMLField("company", COMPANY_ID));

    if (returnGoogleFunction != null) {
      out.println(createHTMLField("return", returnGoogleFunction));
    }

    out.flush();

    out.print("<textarea name=\"lat\" style=\"visibility:hidden\" rows=\"1\" cols=\"1\">");
    out.print(toString(stationArrays.latitudes, "0"));
    out.println("</textarea>");
    out.flush();

    out.print("<textarea name=\"lng\" style=\"visibility:hidden\" rows=\"1\" cols=\"1\">");
    out.print(toString(stationArrays.longitudes, "0"));
    out.println("</textarea>");
    out.flush();

    out.print("<textarea name=\"text\" style=\"visibility:hidden\" rows=\"1\" cols=\"1\">");
    // Text and detail are escaped so a '<' inside station labels cannot close the textarea early.
    out.print(escapeHtml(toString(stationArrays.startText, "-")));
    out.println("</textarea>");
    out.flush();

    out.print("<textarea name=\"detail\" style=\"visibility:hidden\" rows=\"1\" cols=\"1\">");
    out.print(escapeHtml(toString(stationArrays.detailText, "-")));
    out.println("</textarea>");
    out.flush();

    out.println("</form>");
    out.flush();

  }

  protected void doSelectPolygon(
      double startLatitude, 
      double startLongitude,
      String startText, 
      String detailText, 
      String returnFunction, 
      User user, 
      Writer out) throws Exception
  {
    // TODO: implement
  }
  
  // ***********************************************************************
  // Helper methods
  // ***********************************************************************

  private void doShowEmbeddedGoogle(TrafficMonitoringStation site, int sizeX, int sizeY, int zoom, User user, Writer writer) throws Exception
  {
    // Any failure, such as assertLatLong rejecting the site's coordinates, prints message 984 with
    // the exception text in place of the iframe.
    try {
      double[] latlong = assertLatLong(site);
      String label = DefaultLabeling.getSimpleSiteText(site);

      String url = getGoogleUrl(GOOGLE_MAP_ENDPOINT, OP_SHOW_STATION,
        latlong[0], latlong[1], label, null, label, null, sizeX, sizeY, zoom, false, null, user);
      // The frame is 10 px larger than the map, so sizeX 400 gives a width of 410.
      writer.write("<iframe border=\"1\" vspace=\"0\" hspace=\"0\" src=\"" + url + "\" width=\"" + (sizeX + 10) + "\" height=\"" + (sizeY + 10) + "\"></iframe>");
    } catch (Exception ex) {
      printError(user, 984, ex, writer);
    }
  }

    @Override
  protected void doShowStationGroup( SiteGroup stationGroup, JavascriptAppInterface scriptApp, Writer pw) throws Exception
  {
      // not implemented here
  }
  @Override
    protected void doShowLayer(String id, String url, int layer, JavascriptAppInterface jscript, boolean setExtent, Writer out)  throws Exception
  {
  }

  public String getGoogleUrl(String mapService, String operation, double startLatitude, double startLongitude, 
      String startText, String details,  String title,  String siteGroup,  
      int width, int height, int zoom, boolean showBanner,  String returnFunction, User user) throws Exception
  {
    // Locale.ROOT keeps '.' as the decimal separator on every server locale, and the pattern pads
    // to ten digits, so 47.5 becomes "47.5000000000".
    DecimalFormat df = new DecimalFormat("0.0000000000", DecimalFormatSymbols.getInstance(Locale.ROOT));

    StringBuffer url = new StringBuffer();
    url.append(mapService);
    // A base without '?' gets '?', and a base such as POPUP_JSP that already has one gets '&'.
    if (mapService.indexOf('?') < 0) {
      url.append('?');
    } else {
      url.append('&');
    }
    url.append("op=");
    url.append(urlParam(operation));

    // auslösender punkt
    url.append("&lat=");
    url.append(df.format(startLatitude));
    url.append("&lng=");
    url.append(df.format(startLongitude));

    // view punkt
    url.append("&latv=");
    // The view point is always the same as the trigger point in URLs built here.
    url.append(df.format(startLatitude));
    url.append("&lngv=");
    url.append(df.format(startLongitude));

    url.append("&height=");
    url.append(height);
    url.append("&width=");
    url.append(width);
    url.append("&zoom=");
    url.append(zoom);
    url.append("&showbanner=");
    // A boolean is appended as the text "true" or "false".
    url.append(showBanner);
    url.append("&title=");
    url.append(urlParam(title));
    if (siteGroup != null) {
      url.append("&sitegroup=");
      url.append(urlParam(siteGroup));
    }
    if (user != null) {
      url.append("&user=");
      url.append(urlParam(user.getName()));
    }
    // The company is always sent, even when it is still the "" it starts as.
    url.append("&company=");
    url.append(urlParam(COMPANY_ID));
    if (startText != null) {
      url.append("&text=");
      url.append(urlParam(startText));
    }
    if (details != null) {
      url.append("&detail=");
      url.append(urlParam(details));
    }
    if (returnFunction != null) {
      url.append("&return=");
      url.append(urlParam(returnFunction));
    }
    return url.toString();
  }

  private static String urlParam(String value) throws Exception
  {
    // String.valueOf turns null into the text "null", so a null title is sent as title=null.
    // Spaces become '+', so "A B" is sent as "A+B".
    return URLEncoder.encode(String.valueOf(value), "UTF-8");
  }

  private static String escapeHtml(String value)
  {
    if (value == null) {
      return null;
    }
    // '&' is replaced first so the entities added for '<' and '>' are not escaped a second time,
    // so "a<b" becomes "a&lt;b".
    return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
  }

  private void printGoogleButton(String operation,
      double startLatitude, double startLongitude, String startText, String detailText, String title, String siteGroup,
      int zoom, String returnGoogleFunction, User user, Writer out) throws Exception
  {
    double[] latlng = new double[2];
    // Coordinates rejected by assertLatLong are replaced by the configured default position rather
    // than failing the page.
    try {
        latlng = assertLatLong(new double[]{startLatitude, startLongitude});
    } catch (Exception ex) {
        latlng = WimnetWebHelper.getWimnetService().getConfiguration().getDefaultLatLong();
    }
    String url = getGoogleUrl(POPUP_JSP, operation, latlng[0], latlng[1], startText, detailText, title, siteGroup, POPUP_WIDTH, POPUP_HEIGHT, zoom, true, returnGoogleFunction, user);

    String windowOptions = "top=0,left=0,width=" + (POPUP_WIDTH + 60) + ",height=" + (POPUP_HEIGHT + 60) + ",resizable=yes,status=no,menubar=no,hotkeys=0";
    // The fixed window name makes repeated clicks reuse one popup window instead of opening new
    // ones.
    out.write("<input type=\"button\" value=\"" + LanguageLabel.getMessage(227, user) + "\" onclick=\"javascript:window.open('" + url.toString() + "', 'transmetricgooglemap', '" + windowOptions +"');\" />");
  }

  // ***********************************************************************
  // Support
  // ***********************************************************************

  private void printError(User user, int msgid, Exception ex, Writer writer)
  {
    // Writes the localized message and the exception text in an error div, and swallows any error
    // raised while writing so it never reaches the caller.
    PrintWriter out = openPW(writer);

    try{
      out.print("<div class=\"rederror\">");
      out.print(LanguageLabel.getMessage(msgid, user));
      out.println("<br />");
      out.print(ex.getMessage());
      out.println("</div>");
    } catch (Exception e) {}
  }
}
