/*
 * Generates the HTML, CSS and JavaScript that put a Flex map on a page, either inside an iframe
 * that loads the map page or inline through swfobject, depending on a compatibility setting read
 * once in the constructor. Each rendering method creates a MapNamingContext so that every
 * JavaScript name it emits carries the same id suffix. Most display methods then follow one order:
 * writeSetupScript opens a script block and defines the init function, the caller adds any extra
 * functions and closes the block, and getFlexIFrame emits the map container. That container passes
 * the init function's name to the map as the "oninit" parameter, and the inline embed also calls
 * that function once loading succeeds. The map then uses that function to register listeners and
 * layers and to prime its data. doCreateSite instead builds a hidden, toggleable map panel whose
 * clicks are passed to a caller-supplied return function.
 */
package com.wellalin.traffic.tagext.laf;

import bias.security.User;

import com.wellalin.traffic.ConfigurationArcGISLayer;
import com.wellalin.traffic.UserPreferences;
import com.wellalin.traffic.WimnetKeys;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.LoggingPosition;
import com.wellalin.traffic.common.SiteGroup;
import com.wellalin.traffic.common.StationList;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.tagext.LanguageLabel;

import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** 
 * GIS widget that renders an ESRI Flex map, either in an iframe or inline via swfobject.
 * The bing map key from the configuration is passed to the map whenever it is set.
 */
public class GISArcMapFlexWidgetImpl extends GISWidget {

    /**
     * Page name appended to the resource directory in the constructor to form the iframe source.
     */
    public static final String FLEXMAP_HTML = "EsriMapFlex.html";
    private GISWidgetCapabilities capabilities;
    private String pathToFlex = null;

    /**
     * Symbol size passed as the size argument of every addStationByCoord call built here.
     */
    private int DEFAULT_SYMBOL_SIZE = 7;
    /**
     * Zoom level requested when centering on a point; toSetZoomLevel lowers it to the configured
     * auto-zoom maximum when that maximum is smaller.
     */
    private int ZOOM_DEFAULT = 10;
    /**
     * Zoom cap used when there is no usable coordinate, so the map shows a wide view instead of
     * zooming in on 0, 0.
     */
    private int ZOOM_NOPOINT = 1;


    /**
     * Delay in milliseconds before the generated script calls resetExtent after all stations have
     * been added.
     */
    private int MAGIC_WAIT_TIME = 1500;
    /**
     * True selects the iframe container and the cross-frame lookup of the map element; false
     * selects the inline swfobject embed and a lookup in the page's own document.
     */
    private boolean useFrameOrInline = true;


    /**
     * Holds the per-render JavaScript and DOM names plus the Bing key, all created together so
     * that the script, the callbacks and the container of one map agree on their names.
     */
    class MapNamingContext {
        public final String bingKey;
        public final long ID = WimnetWebHelper.getWimnetService().uniqueId();
        public final String MAP_IFRAME_ID;
        public final String flexMapRef;
        public final String initializeFlexMap ;
        public final String mapDIV;
        public final String showSelectBox;
        public final String callBackFunction;

        /**
         * Every name is a fixed prefix plus the same ID; with ID 42, for example, the names are
         * flexMap42, flexMapRef42, initializeFlexMap42, frmmapdiv42, showSelectBox42 and
         * doClick42.
         */
        private MapNamingContext() {
            MAP_IFRAME_ID = "flexMap" + ID;
            flexMapRef = "flexMapRef" +ID;
            initializeFlexMap = "initializeFlexMap" + ID;
            mapDIV = "frmmapdiv" + ID;
            showSelectBox = "showSelectBox" + ID;
            callBackFunction = "doClick" + ID;
            bingKey = WimnetWebHelper.getWimnetService().getConfiguration().getBingMapKey();
        }
    }

    /**
     * Sets fixed capability flags, then resolves the map page path and reads the iframe-or-inline
     * choice from the service's compatibility settings.
     */
    public GISArcMapFlexWidgetImpl() {
        capabilities = new GISWidgetCapabilities();
        capabilities.createSite = true;
        capabilities.showSite = true;
        capabilities.selectSite = false;
        capabilities.showLocation = true;
        capabilities.createSites = false;
        capabilities.showSites = true;
        capabilities.selectSites = false;
        capabilities.showGroup = true;
        capabilities.showAnnualStats = true;
        capabilities.selectPolygon = false;
        capabilities.drawPolygon = true;
        capabilities.embedable = true;
        capabilities.showHide = true;
        // hasLayerControl being true is what lets doCreateSite and writeSetupScript emit the
        // addSelectableLayer lines.
        capabilities.canShowLayers = true;
        capabilities.hasLayerControl = true;

        pathToFlex  = WimnetKeys.RES_DIR + FLEXMAP_HTML;
        useFrameOrInline = WimnetWebHelper.getWimnetService().getCompatibility().useIFrameOrInlineFlexMap();
    }

    public String getFlexMapHTML() {
        return pathToFlex;
    }
    
    @Override
    public GISWidgetCapabilities capabilities() {
        return capabilities;
    }

    @Override
    protected void doCreateSite
              (double startLatitude, double startLongitude,
               String startFunction,
               String startText, String detailText,
               String returnFunction, User user, Writer writer)
       throws Exception
    {
        // The script, the hidden panel div and the toggle button all use the names from this one
        // context, so the button's onclick reaches this panel's showSelectBox function.
        MapNamingContext naming = new MapNamingContext();

        // The style block positions the panel absolutely; the hiddenMap and visibleMap classes
        // move it 2000px off screen or to 600px from the left, and visibility is switched along
        // with the class.
        PrintWriter out = openPW(writer);
        out.println("<style type=\"text/css\">");
        out.println("#" + naming.mapDIV + " {");
        out.println("  visibility: hidden;");
        out.println("  position: absolute;");
        out.println("  top: 100px;");
        out.println("  z-index: 10;");
        out.println("}");
        out.println(".visibleMap {");
        out.println("  left: 600px;");
        out.println("}");
        out.println(".hiddenMap {");
        out.println("  left: -2000px;");
        out.println("}");
        out.println(".maptopcell {");
        out.println("  border-width: 0px;");
        out.println("  padding: 0px 0px 0px 5px;");
        out.println("  margin: 0px;");
        out.println("}");
        out.println("</style>");
        out.println("<script type=\"text/javascript\">");
        out.println("  // Created by " + this.getName());
        out.println("  var " + naming.flexMapRef + " = null;");
        out.println("  // This is called by the map after initialization");
        out.println("  function " + naming.initializeFlexMap + "() {");
        // Emits the lines that assign the map reference; in iframe mode they can return from the
        // init function early when the frame or its document is not available.
        printGetIFrameReference(naming, out);

        // If the map object does not yet expose setMapClickListener, the init function returns
        // before registering anything.
        out.println("    if (!" + naming.flexMapRef + ".setMapClickListener) return;");
        out.println("    " + naming.flexMapRef + ".setMapClickListener(\"" + naming.callBackFunction + "\", " + 0 + ");");
        // Layer lines go inside the init function, so they run only after the map has reported it
        // is initialized.
        if (capabilities.hasLayerControl) {
            UserPreferences up = new UserPreferences(user);
            String[] layers = this.addLayersToMap(up, naming.flexMapRef);
            for (String x : layers) {
                out.println("    " + x);
            }
        }
        out.println("  }");
        // The click callback gets four arguments from the map but passes only latitude and
        // longitude on to the caller's returnFunction.
        out.println("  function " + naming.callBackFunction + "(lat, lng, posX, posY) {");
        out.println("   " + returnFunction + "(lat, lng);");
        out.println("  }");
        // Page-level counter that limits adding the edit point to the first call that finds
        // addEditLocationPoint.
        out.println("  var countCallsToAdd = 0;");
        out.println("  function " + naming.showSelectBox + "(caller) {");
        
        // Get the initial starting location for the flex control.
        // NOTE: The doc-creator should NOT provide both a startFunction and non-zero start lat. Long.
        double[] defaultLatLng = WimnetWebHelper.getWimnetService().getConfiguration().getDefaultLatLong();
        // Three candidate positions are emitted; the script picks the first whose latitude is
        // non-zero.
        out.println("    var defaultLL = [" + defaultLatLng[0] + ", " + defaultLatLng[1] + "];");
        out.println("    var startLL = [" + startLatitude + ", " + startLongitude  + "];");
        if (startFunction != null) {
            out.println("    var initLL = " + startFunction + "();");
        } else {
            out.println("    var initLL = [0, 0];");
        }
        // Precedence is startFunction result, then start coordinates, then configured default;
        // with no startFunction and startLatitude 0, initLL and startLL both have latitude 0, so
        // useLL becomes defaultLL.
        out.println("    var useLL = (initLL[0] != 0 ? initLL : (startLL[0] != 0 ? startLL : defaultLL));");

        // if there is no LL provided, default to zooming out!
        int maxZoomLevel = WimnetWebHelper.getWimnetService().getConfiguration().getProgramOptions().getMapMaxAutoZoom();
        // Only when neither the start nor the default latitude is set is the zoom capped at
        // ZOOM_NOPOINT; a startFunction result is not considered here because it is known only in
        // the browser.
        if ((startLatitude == 0.0) && (defaultLatLng[0] == 0.0)) { 
            maxZoomLevel = this.ZOOM_NOPOINT;
        }

        // mark the start position on the map
        out.println("    if (countCallsToAdd == 0) {"); // only add the point first time the user asks
        out.println("      if (" + naming.flexMapRef + ".addEditLocationPoint) {");
        out.println("        " + naming.flexMapRef + ".addEditLocationPoint(useLL[0], useLL[1]);");
        out.println("        countCallsToAdd++;");
        out.println("      }");
        out.println("    }");

        // recenter the map every time they activate it
        out.println("    if (" + naming.flexMapRef + ".centerMapAt) {");
        // The zoom value is fixed at generation time; with a configured maximum of 8, for example,
        // the emitted call is setZoomLevel(8), and with no point at all it is setZoomLevel(1).
        out.println("      " + naming.flexMapRef + ".centerMapAt(useLL[0], useLL[1]);");
        out.println("      " + this.toSetZoomLevel(naming.flexMapRef, this.ZOOM_DEFAULT, maxZoomLevel));
        out.println("    }");

        // toggle the displayed-ness of the GIS control
        out.println("    var currentValue = document.getElementById('" + naming.mapDIV + "').style.visibility == \"visible\";");
        out.println("    document.getElementById('" + naming.mapDIV + "').style.visibility = currentValue ? 'hidden' : 'visible';");
        out.println("    document.getElementById('" + naming.mapDIV + "').className = currentValue ? 'hiddenMap' : 'visibleMap';");
        out.println("  }");

        out.println("</script>");

        int mapWidth = 600;
        out.println("<div class=\"hiddenMap\" id=\"" + naming.mapDIV + "\">");
        out.println("<table style=\"border: 1px solid gray; background-color: silver; border-collapse: collapse; padding: 0px; margin: 0px\">");
        out.println("<tr class=\"tdtitle\" style=\"margin: 0px; padding: 0px; border: 0px;\">");
        out.println("<th style=\"margin: 0px; padding: 0px; border: 0px;\" align=\"right\">");
        out.println("<img src=\"" + WimnetKeys.RES_DIR + "closebox.gif\" onclick=\"javascript:" + naming.showSelectBox + "(this);\" />");
        out.println("</th></tr>");
        out.println("<tr><td colspan=\"2\">");
        // The map container goes inside the panel with a border of 1 and a 600 by 500 map area,
        // which getFlexIFrame enlarges by 10 in each direction.
        this.getFlexIFrame(naming, 1, mapWidth, 500, user, out);
        out.println("</td></tr></table>");
        out.println("</div>");

        // The label comes from language message 227 for the user, and the button calls the same
        // toggle as the close box.
        out.println("<input type=\"button\" style=\"width: 80px\" value=\"" + LanguageLabel.getMessage(227, user) + "\" onclick=\"javascript:" + naming.showSelectBox + "(this);\" />");
    }

    @Override
    protected void doCreateSites(double startLatitude, double startLongitude, String startText, String detailText, String returnFunction, User user, Writer out) throws Exception {

    }

    @Override
    protected void doSelectPolygon(double startLatitude, double startLongitude, String startText,
               String detailText, String returnFunction, User user, Writer out)
    throws Exception {

    }

    @Override
    protected void doSelectSite(double startLatitude, double startLongitude, String startText, String detailText, String siteGroup, String returnFunction, User user, Writer out) throws Exception {

    }

    /** 
     * @return An array of Javascript lines 
     */
    private String[] addLayersToMap(UserPreferences up, String flexMapRef) {
        // Builds one addSelectableLayer call per configured layer, in list order; an empty list
        // gives an empty array and no lines.
        List<ConfigurationArcGISLayer> layers = WimnetWebHelper.getWimnetService().getConfiguration().getProgramOptions().getESRILayers(false);
        String[] result = new String[layers.size()];
        int i = 0;
        for (ConfigurationArcGISLayer x : layers) {
            StringBuilder line = new StringBuilder(flexMapRef + ".addSelectableLayer('");
            line.append(jsString(x.url.getServer()));
            line.append("', '");
            line.append(jsString(x.url.getLayerID()));
            line.append("', '");
            line.append(jsString(x.getFeatureName()));
            line.append("', ");

            // if the user has stored preferences for this layer, look at them
            boolean show = up.getGISLayer(x.getFeatureName());

            // The last argument is the user's saved visibility for that feature name; a line looks
            // like ref.addSelectableLayer('server', 'layerId', 'feature', true);
            line.append(show);
            line.append(");");
            result[i++] = line.toString();
        }
        return result;
    }

    /**
     * Opens a script block and defines the map's init function but does not close the block; each
     * caller must print "</script>" after adding any functions of its own, and must then emit the
     * container.
     */
    private void writeSetupScript(MapNamingContext naming, String[] primeDataFunction, 
            JavascriptAppInterface jscript, PrintWriter out) throws Exception
    {
        out.println("<script type=\"text/javascript\">");
        out.println("  // CODE GENERATED BY " + this.getName());
        out.println("  var " + naming.flexMapRef + " = null;");
        out.println("  // This is called by the map after initialization");
        out.println("  function " + naming.initializeFlexMap + "() {");
        // The reference lookup must come before the setErrorHandler check, since that check reads
        // the reference it assigns.
        printGetIFrameReference(naming, out);
        out.println("    if (!" + naming.flexMapRef + ".setErrorHandler)");
        out.println("      return;  // ensure the object exists");

        // Listener names are passed to the map as strings, so each must name a global JavaScript
        // function.
        if (jscript.onClickStation != null) {
            out.println("    " + naming.flexMapRef + ".setStationClickListener(\"" + jscript.onClickStation + "\");");
        }
        if (jscript.onMapError != null) {
            out.println("    " + naming.flexMapRef + ".setErrorHandler(\"" + jscript.onMapError + "\");");
        }

        if (jscript.showLayerControls && capabilities.hasLayerControl) {
            UserPreferences up = new UserPreferences(jscript.user);
            String[] layers = this.addLayersToMap(up, naming.flexMapRef);
            for (String x : layers) {
                out.println("    " + x);
            }
        }
        // The caller's initialize hook runs after listeners and layers are set but before the
        // prime data lines, so it sees a configured but still empty map.
        if (jscript.onMapInitialize != null) {
            out.println("    " + jscript.onMapInitialize + "(" + naming.flexMapRef + ");  // map has finished initializing");
        }
        // Prime data lines run last inside the init function; null adds nothing.
        if (primeDataFunction != null) {
            for (String x : primeDataFunction) {
                out.println("    " + x); 
            }
        }

        // The comment printed after the closing brace names the init function in the generated
        // source.
        out.println("  } // " + naming.initializeFlexMap);

        // The show/hide and polygon functions test the map reference for null because they can be
        // called before initialization has assigned it.
        if (jscript.doSetVisible != null) {
            out.println("  function " + jscript.doSetVisible + "(showHide) {");
            out.println("    if (" + naming.flexMapRef + " != null)");
            out.println("      " + naming.flexMapRef + ".style.visibility = showHide ? 'visible' : 'hidden';");
            out.println("  }");
        }
        if (jscript.startDrawPoly != null) {
            out.println("  function " + jscript.startDrawPoly + "(caller) {");
            out.println("    if (" + naming.flexMapRef + " != null)");
            out.println("      " + naming.flexMapRef + ".startSelectComplexPolygon();");
            out.println("  }");
        }
        // Flushing here pushes the script out ahead of anything the caller writes next.
        out.flush(); // send the script to the client as soon as possible
    }

    /**
     * In iframe mode the element is looked up inside the frame found by MAP_IFRAME_ID; in inline
     * mode it is looked up in the page itself; both use the element id ESRI_MAP_FLEX.
     */
    private void printGetIFrameReference(MapNamingContext naming, PrintWriter out) {
        if (this.useFrameOrInline) {
            out.println("    var _fm = window.frames['" + naming.MAP_IFRAME_ID + "'];");
            out.println("    if ((_fm == null) || (_fm.document == null)) {");
            // The emitted return leaves the enclosing generated init function, so nothing after
            // the lookup runs when the frame is missing.
            out.println("      printInstantFeedbackMessage(2, \"Map frame unavailable!\");");
            out.println("      return;");
            out.println("    }");
            out.println("    " + naming.flexMapRef + " = _fm.document.getElementById('" + WimnetKeys.ESRI_MAP_FLEX + "');");
        } else {
            out.println("    " + naming.flexMapRef + " = document.getElementById('" + WimnetKeys.ESRI_MAP_FLEX + "');");        
        }
    }

    /**
     * @return The value written as the content of a quoted Javascript string literal
     */
    private static String jsString(Object value) {
        // String.valueOf turns a null into "null", so a null value becomes that text in the
        // output.
        String s = String.valueOf(value);
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (int k = 0; k < s.length(); k++) {
            char c = s.charAt(k);
            // Backslash and quotes are escaped so the value cannot end a single- or double-quoted
            // literal; for example a'b becomes a\'b.
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '\'': sb.append("\\'"); break;
                case '"': sb.append("\\\""); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '<': case '>': case '&': case '\u2028': case '\u2029':
                    sb.append(String.format("\\u%04x", (int) c));
                    break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Applies URL form encoding so that values can be put into the query string; a space, for
     * example, becomes '+'.
     */
    private static String urlParam(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so the checked exception is
            // wrapped in an unchecked one.
            throw new IllegalStateException(e);
        }
    }

    /** 
     * @return A single Javascript call to make to change the zoom level
     */
    private String toSetZoomLevel(String flexMapRef,int zoomValue, int maxZoomLevel) {
        // Returns the smaller of the two; with zoomValue 10 and a maximum of 15 it emits
        // setZoomLevel(10), and with a maximum of 1 it emits setZoomLevel(1).
        return flexMapRef + ".setZoomLevel(" + (zoomValue >= maxZoomLevel ? maxZoomLevel : zoomValue) + ");";
    }

    /**
     * Shows one station; the prime data adds its marker, coloured by the counting method, and then
     * zooms and centers on its coordinates.
     */
    @Override
    protected void doShowEmbedded(TrafficMonitoringStation site, JavascriptAppInterface jscript, Writer writer) throws Exception {
        MapNamingContext naming = new MapNamingContext();
        PrintWriter out = openPW(writer);

        String[] initData = null;

        int maxZoomLevel = WimnetWebHelper.getWimnetService().getConfiguration().getProgramOptions().getMapMaxAutoZoom();
        double[] ll = site.getLatLng();

        // A latitude of 0 is treated as no position, so the cap drops to ZOOM_NOPOINT (1); that is
        // still above 0, so the first branch is taken.
        if (ll[0] == 0.0) { 
            maxZoomLevel = this.ZOOM_NOPOINT;
        }
        // A configured maximum of 0 or less skips the explicit zoom and center calls and asks
        // addStationByCoord to center the map instead.
        if (maxZoomLevel > 0) { 
            String zoomToPoint = this.toSetZoomLevel(naming.flexMapRef, this.ZOOM_DEFAULT, maxZoomLevel);
            String centerMap = naming.flexMapRef + ".centerMapAt(" + ll[0] + ", " + ll[1] + ");";

            // The client ID is passed both as station id and as label.
            String primeDataFunction = this.toAddStation(naming.flexMapRef, site.getId(), site.getClientID(),
                site.getClientID(),
                site.getLatLng(), this.getColor(site.getMethodOfTrafficVolumeCounting()), this.DEFAULT_SYMBOL_SIZE, false);
            // Order matters: the station is added first, then the zoom is set, then the map is
            // centered.
            initData = new String[] { primeDataFunction, zoomToPoint, centerMap };
        } else {
            // no auto zoom, let the map center on the station
            String primeDataFunction
                    = this.toAddStation(naming.flexMapRef,
                    site.getId(), site.getClientID(), site.getClientID(),
                        site.getLatLng(), this.getColor(site.getMethodOfTrafficVolumeCounting()), this.DEFAULT_SYMBOL_SIZE, true);
            initData = new String[] { primeDataFunction };
        }
        this.writeSetupScript(naming, initData, jscript, out);
        out.println("</script>");
        // The container uses border 2 and the size from the JavaScript interface.
        this.getFlexIFrame(naming, 2, jscript.sizeX, jscript.sizeY, jscript.user, out);
    }

    @Override
    protected void doShowEmbedded(LoggingPosition location, JavascriptAppInterface jscript, Writer writer) throws Exception {
        MapNamingContext naming = new MapNamingContext();
        PrintWriter out = openPW(writer);

        String[] initData = null;

        int maxZoomLevel = WimnetWebHelper.getWimnetService().getConfiguration().getProgramOptions().getMapMaxAutoZoom();
        double[] ll = location.getLocationLatLong();

        if (ll[0] == 0.0) { // without a position, zoom out instead of zooming in on 0, 0
            maxZoomLevel = this.ZOOM_NOPOINT;
        }
        if (maxZoomLevel > 0) {
            String zoomToPoint = this.toSetZoomLevel(naming.flexMapRef, this.ZOOM_DEFAULT, maxZoomLevel);
            String centerMap = naming.flexMapRef + ".centerMapAt(" + ll[0] + ", " + ll[1] + ");";

            // Uses the same coordinate array for the marker that the center call uses.
            String primeDataFunction = this.toAddStation(naming.flexMapRef,
                    location.getId(), location.getClientID(), location.getClientID(),
                    ll, "gray", this.DEFAULT_SYMBOL_SIZE, false);
            initData = new String[] { primeDataFunction, zoomToPoint, centerMap };
        } else {
            // no auto zoom, let the map center on the location
            String primeDataFunction
                    = this.toAddStation(naming.flexMapRef,
                    location.getId(), location.getClientID(), location.getClientID(),
                        ll, "gray", this.DEFAULT_SYMBOL_SIZE, true);
            initData = new String[] { primeDataFunction };
        }
        this.writeSetupScript(naming, initData, jscript, out);
        out.println("</script>");
        this.getFlexIFrame(naming, 2, jscript.sizeX, jscript.sizeY, jscript.user, out);
    }

    @Override
    protected void doShowEmbedded(SiteGroup stationGroup, JavascriptAppInterface jscript, Writer writer) throws Exception {
        MapNamingContext naming = new MapNamingContext();
        PrintWriter out = openPW(writer);

        String[] primeDataFunction = null;
        if (stationGroup.getDescription() != null) {
            primeDataFunction = new String[] { naming.flexMapRef + ".getStationsFromStationGroup('" + jsString(stationGroup.getDescription()) + "', '_monitype');" };
        }

        this.writeSetupScript(naming, primeDataFunction, jscript, out);
        // The highlight function is added after writeSetupScript and before the block is closed,
        // so it lands in the same script block.
        if ((jscript != null) && (jscript.doHighlightStation != null)) {
            out.println("  // Initiated by clicking a check box");
            out.println("  function " + jscript.doHighlightStation + "(siteId, onOff) {");
            out.println("    if (" + naming.flexMapRef + " != null)");
            out.println("      " + naming.flexMapRef + ".highlightStation(siteId, onOff);");
            out.println("  }");
        }
        out.println("</script>");
        this.getFlexIFrame(naming, 2, jscript.sizeX, jscript.sizeY, jscript.user, out);
    }

    @Override
    protected void doShowSite(double startLatitude, double startLongitude, String startText, String detailText, User user, Writer out) throws Exception {
    }

    /**
     * Builds a single addStationByCoord call; for example (ref, 7, "C1", "C1", [45.1, -93.2],
     * "red", 7, false) gives ref.addStationByCoord(45.1,-93.2,7, 'C1', 'C1', 'red', 7,false);
     */
    private String toAddStation(String mapVar, int siteID, String stationId, String label, double[] latLng, String color, int size, boolean centerMap) {
        StringBuilder result = new StringBuilder(mapVar);
        result.append('.');

        // The label's single quotes become spaces before escaping, so O'Hare appears as O Hare,
        // while the station id keeps its quotes in escaped form.
        if (label != null) {
            // quotes in the label would break the generated javascript, so we clear them
            label = label.replace('\'', ' ');
        }

        result.append("addStationByCoord(");
        // Coordinates and site ID are written as bare numbers, since they are numeric and need no
        // quoting.
        result.append(latLng[0]);
        result.append(',');
        result.append(latLng[1]);
        result.append(',');
        result.append(siteID);
        result.append(", '");
        result.append(jsString(stationId));
        result.append("', '");
        result.append(jsString(label));
        result.append("', '");
        result.append(jsString(color));
        result.append("', ");
        result.append(size);
        result.append(',');
        result.append(centerMap);
        result.append(");");

        return result.toString();
    }


    @Override
    protected void doShowSites(StationList stations, JavascriptAppInterface jscript, Writer writer) throws Exception {
        // Wraps the writer once and takes the size from the JavaScript interface.
        this.doShowSites(stations, jscript.sizeX, jscript.sizeY, jscript, this.openPW(writer));
    }

    /**
     * Shows a list of stations: it defines addStationsToMap, which adds one marker per station,
     * and has the init function call it.
     */
    private void doShowSites(StationList stations, int sizeX, int sizeY, JavascriptAppInterface jscript, PrintWriter out) throws Exception {
        // The labels from the JavaScript interface are handed to StationInfoArrays together with
        // the station list.
        StationInfoArrays stationArrays = new StationInfoArrays(stations, jscript.labels);
        MapNamingContext naming = new  MapNamingContext();

        // Default listener names are written into the caller's interface object before
        // writeSetupScript reads it, so the click and error listener lines are always emitted
        // here.
        if (jscript.onClickStation == null)
            jscript.onClickStation = "doClickStation";
        if (jscript.onMapError == null)
            jscript.onMapError = "showMapError";

        String addStationsToMap = "addStationsToMap";
        // Only the call is registered as prime data; the function it calls is defined in the same
        // script block just below, after the init function.
        this.writeSetupScript(naming, new String[] { addStationsToMap + "();" }, jscript, out);

        out.println("  function " + addStationsToMap + "() {");
        for (int i = 0; i < stationArrays.length(); i++) {
            double[] latLng = new double[2];
            // If the coordinate arrays cannot supply entry i, the exception is swallowed and the
            // marker is placed at 0, 0.
            try {
                latLng[0] = stationArrays.latitudes[i];
                latLng[1] = stationArrays.longitudes[i];
            } catch (Exception e) {
                // coordinates not available, keep 0, 0
            }

            out.println("    " + this.toAddStation(naming.flexMapRef, stationArrays.siteIDs[i],
                    stationArrays.startText[i], stationArrays.detailText[i], latLng,
                    this.getColor(stationArrays.moniType[i]), this.DEFAULT_SYMBOL_SIZE, false));
        }
        // resetExtent runs on a timer after the adds instead of right after them.
        out.println("    setTimeout('" + naming.flexMapRef + ".resetExtent()', " + MAGIC_WAIT_TIME + ");");
        out.println("  }");

        out.println("</script>");
        // Uses border 1 and the sizes passed in, rather than the border 2 of the embedded views.
        this.getFlexIFrame(naming, 1, sizeX, sizeY, jscript.user, out);
    }

    @Override
    protected void doShowStationGroup(SiteGroup stationGroup, JavascriptAppInterface jscript, Writer pw) throws Exception {
        // Delegates to the embedded group view, which emits the same map calls.
        this.doShowEmbedded(stationGroup, jscript, pw); // exact same API calls
    }

    @Override
    protected void doShowLayer(String id, String url, int layer, JavascriptAppInterface jscript, boolean setExtent, Writer out) throws Exception {
        MapNamingContext naming = new MapNamingContext();
        // The id and URL are escaped; the layer number is sent quoted as a string and setExtent as
        // a bare boolean.
        String primeDataFunction = naming.flexMapRef + ".addDynamicMapServiceLayer('" + jsString(id) + "', '" + jsString(url) + "', '" + layer + "'," + setExtent + ");";
        this.writeSetupScript(naming, new String[] { primeDataFunction }, jscript, this.openPW(out));
        out.write("</script>");
        this.getFlexIFrame(naming, 1, jscript.sizeX, jscript.sizeY, jscript.user, out);
    }

    @Override
    public String getName() {
        return ("ArcGIS Web - Flex");
    }

    
    /**
     * Builds the container lines into a list, prints each line on its own, then flushes.
     */
    private void getFlexIFrame(MapNamingContext naming, int frameBorder, int sizeX, int sizeY, User user, Writer out) throws Exception {
        PrintWriter pw = openPW(out);
        ArrayList<String> result = new ArrayList<String>();
        getFlexIFrame(naming, frameBorder, sizeX, sizeY, user, result);
        for (String s : result) {
            pw.println(s);
        }
        pw.flush();
    }

    /**
     * Fills result with either one iframe tag or a style, script and fallback-div block; either
     * way the map gets the same parameters, as URL query or as flashvars.
     */
    private void getFlexIFrame(MapNamingContext naming, int frameBorder, int sizeX, int sizeY, User user, List<String> result) {
        HashMap<String,String> params = new HashMap<String,String>();
        // Passing the init function's name lets the loaded map call back into the page script once
        // it is ready.
        if (naming.initializeFlexMap != null) {
            params.put("oninit", naming.initializeFlexMap);
        }
        // bing map key from the configuration
        if (naming.bingKey != null)
            params.put("bingkey", naming.bingKey);
        // base map last chosen by the user
        Object currentBasemap = user != null ? user.getProfile().get("gisflexmapkey_currentbasemap") : null;
        // A base map saved in the user's profile is passed on when present; it is skipped when
        // there is no user or no saved value.
        if (currentBasemap != null) {
            params.put("currentbasemap", currentBasemap.toString());
        }


        // Now build our arguments:
        StringBuilder urlParams = new StringBuilder();
        // The first parameter is preceded by '?' and the rest by '&'; their order follows HashMap
        // iteration, so it is not fixed.
        int i = 0;
        for (Map.Entry<String,String> e : params.entrySet()) {
            urlParams.append(i == 0 ? '?' : '&');
            urlParams.append(e.getKey());
            urlParams.append('=');
            urlParams.append(urlParam(e.getValue()));
            i++;
        }

        // Both branches add 10 to each dimension, so a 600 by 500 request becomes 610 by 510.
        if (this.useFrameOrInline) { 
                StringBuilder line = new StringBuilder();
                line.append("<iframe id=\"");
                line.append(naming.MAP_IFRAME_ID);
                line.append("\" border=\"");
                line.append(frameBorder);
                line.append("\" vspace=\"0\" hspace=\"0\" src=\"");
                line.append(this.pathToFlex);
                line.append(urlParams.toString());
                line.append("\" width=\"");
                line.append(sizeX + 10);
                line.append("\" height=\"");
                line.append(sizeY + 10);
                line.append("\"></iframe>");
                result.add(line.toString());
        } else {
            // Inline mode styles the element with id ESRI_MAP_FLEX, which is the id swfobject
            // gives the embedded object through attributes.id.
            result.add("<style type=\"text/css\" media=\"screen\">");
            result.add(" #" + WimnetKeys.ESRI_MAP_FLEX + " {");
            result.add("   width: " + (sizeX + 10) + "px;");
            result.add("   height: " + (sizeY + 10) + "px;");
            if (frameBorder > 0)
                result.add("   border: solid silver " + frameBorder + "px;");
            result.add("   display:block;");
            result.add("   text-align:left;");
            result.add(" }");
            result.add("</style>");
            result.add("  <script type=\"text/javascript\" src=\"" + WimnetKeys.RES_DIR + "swfobject.js\"></script>");
            String SWF = WimnetKeys.RES_DIR + "EsriMapFlex.swf";
            result.add("  <script type=\"text/javascript\">");
            result.add("  var swfobject;");
            // Calls the init function only when the embed succeeds, which gives the inline map the
            // same start-up call that the oninit parameter gives the iframe map.
            result.add("  function callBackFlashStart(e) {");
            result.add("    if (e.success) {");
            result.add("      " + naming.initializeFlexMap + "();");
            result.add("    }");
            result.add("  }");
            result.add("  <!-- For version detection, set to min. required Flash Player version, or 0 (or 0.0.0), for no version detection. --> ");
            result.add("    var swfVersionStr = \"0.0.0\";");

            result.add("    <!-- To use express install, set to playerProductInstall.swf, otherwise the empty string. -->");
            result.add("        var xiSwfUrlStr = \"\";");
            result.add("        var flashvars = {};");

            // passed on to the flex application
            for (Map.Entry<String,String> e : params.entrySet()) {
                // The same parameter map is written as flashvars, with each value escaped for a
                // double-quoted literal.
                result.add("        flashvars." + e.getKey() + " = \"" + jsString(e.getValue()) + "\";" );
            }

            result.add("        var params = {};");
            result.add("        params.quality = \"high\";");
            result.add("        params.bgcolor = \"#ffffff\";");
            result.add("        params.allowscriptaccess = \"always\";");
            result.add("        params.wmode = \"opaque\";");
            result.add("        params.allowfullscreen = true;");
            result.add("        var attributes = {};");
            result.add("        attributes.id = \"" + WimnetKeys.ESRI_MAP_FLEX + "\";");
            result.add("        attributes.name = \"" + WimnetKeys.ESRI_MAP_FLEX + "\";");
            result.add("        attributes.align = \"middle\";");
            // embedSWF replaces the div whose id is MAP_IFRAME_ID, written just below, with the
            // map object.
            result.add("        swfobject.embedSWF(\"" + SWF + "\", \"" + naming.MAP_IFRAME_ID + "\", \"" + (sizeX + 10) + "\", \"" + (sizeY + 10) + "\", swfVersionStr, xiSwfUrlStr, flashvars, params, attributes, callBackFlashStart);");

            result.add("  <!-- JavaScript enabled so display the flashContent div in case it is not replaced with a swf object. -->");
            result.add("    </script>");
            result.add("  <!-- SWFObject's dynamic embed method replaces this alternative HTML content with Flash content when enough JavaScript and Flash plug-in support is available. The div is initially hidden so that it doesn't show when JavaScript is disabled. -->");
            // Fallback content stays visible only if the embed does not replace it.
            result.add("    <div id=\"" + naming.MAP_IFRAME_ID + "\">");
            result.add("      <p>To view this page ensure that Adobe Flash Player version 0.0.0 or greater is installed.</p>");
	    result.add("  <script type=\"text/javascript\"> ");
            result.add("    var pageHost = ((document.location.protocol == \"https:\") ? \"https://\" : \"http://\"); ");
            result.add("    document.write(\"<a href='http://www.adobe.com/go/getflashplayer'><img src='\" + pageHost + \"www.adobe.com/images/shared/download_buttons/get_flash_player.gif' alt='Get Adobe Flash player' /></a>\" ); ");
  	    result.add("  </script> ");
            result.add("    </div>");
        }
    }
}
