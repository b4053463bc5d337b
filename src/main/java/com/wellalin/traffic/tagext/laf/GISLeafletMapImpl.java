/*
 * Writes the HTML, CSS and JavaScript that show Leaflet maps for the GIS widget calls this class
 * supports. Each of those calls builds a LeafletPrintOperation subclass holding the map size and
 * what to draw. printLeafletMapPage then writes resource links, a sized map div and one script
 * block: it calls initLeafletMap1, lets the operation emit markers and view settings, calls
 * initLeafletMap2 and adds configured ESRI layers. doCreateSite also wraps that map in a hidden
 * pop-up toggled by a button, using per-instance JavaScript names from MapNamingContext.
 */
package com.wellalin.traffic.tagext.laf;

import bias.security.User;

import com.wellalin.traffic.ConfigurationArcGISLayer;
import com.wellalin.traffic.WimnetKeys;
import com.wellalin.traffic.WimnetServiceImpl;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.LoggingPosition;
import com.wellalin.traffic.common.SiteGroup;
import com.wellalin.traffic.common.StationList;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.ps.PsSiteSearchKey;
import com.wellalin.traffic.tagext.ConvertWriter;
import com.wellalin.traffic.tagext.LanguageLabel;

import java.io.PrintWriter;
import java.io.Writer;
import java.util.List;

/**
 * Leaflet flavour of GISWidget; what it offers callers is fixed by the flags set in the
 * constructor.
 */
public class GISLeafletMapImpl extends GISWidget {

	/**
	 * One capabilities object per widget, filled once by the constructor; capabilities() hands out
	 * this same instance rather than a copy.
	 */
	private final GISWidgetCapabilities capabilities = new GISWidgetCapabilities();

	public GISLeafletMapImpl() {

		// The true flags tell GISWidget callers which map actions this widget claims to support;
		// the false ones mark actions it does not offer.
		this.capabilities.createSite = true;
		this.capabilities.showSite = true;
		this.capabilities.selectSite = false;
		this.capabilities.showLocation = true;
		this.capabilities.createSites = false;
		this.capabilities.showSites = true;
		this.capabilities.selectSites = false;
		this.capabilities.showGroup = true;
		this.capabilities.showAnnualStats = true;
		this.capabilities.selectPolygon = false;
		this.capabilities.drawPolygon = true;
		this.capabilities.embedable = true;
		this.capabilities.showHide = true;
		this.capabilities.canShowLayers = true;
		this.capabilities.hasLayerControl = true;

	}

	@Override
	public String getName() {
		return "Leaflet";
	}

	@Override
	public GISWidgetCapabilities capabilities() {
		return this.capabilities;
	}

	@Override
	protected void doShowEmbedded(TrafficMonitoringStation site, JavascriptAppInterface jscript, Writer out) throws Exception {
		// The station is stored in the operation and only read when printLeafletMapPage calls its
		// print method.
		LeafletPrintOperation params = new LeafletPrintOperation_ShowSite(jscript, site);

		printLeafletMapPage(WimnetWebHelper.getWimnetService(), params, out);
	}

	@Override
	protected void doShowEmbedded(LoggingPosition location, JavascriptAppInterface jscript, Writer out) throws Exception {
	}

	@Override
	protected void doShowEmbedded(SiteGroup stationGroup, JavascriptAppInterface jscript, Writer out) throws Exception {
		// Only the group is passed on here; its stations are looked up at print time, so the map
		// reflects the database when the page is written.
		LeafletPrintOperation params = new LeafletPrintOperation_ShowSiteGroup(jscript, stationGroup);
		printLeafletMapPage(WimnetWebHelper.getWimnetService(), params, out);
	}

	@Override
	protected void doCreateSite(double startLatitude, double startLongitude, String startFunction, String startText, String detailText, String returnFunction, User user,
			Writer writer) throws Exception {
		// Both zoom constants are 0; ZOOM_NOPOINT replaces the configured zoom when there is no
		// usable start point.
		final int ZOOM_NOPOINT = 0;
		final int ZOOM_DEFAULT = 0;

		int sizeX = 600;
		int sizeY = 500;
		// Every name in this fragment carries a fresh unique ID, so several create-site pop-ups on
		// one page get separate divs and functions.
		MapNamingContext naming = new MapNamingContext();
		PrintWriter out = openPW(writer);
		// The pop-up div starts hidden and absolutely positioned; switching between visibleMap and
		// hiddenMap moves it to 600px or off-screen at -2000px.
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
		out.println("  // Created by " + getName());
		out.println("  var " + naming.flexMapRef + " = null;");
		out.println("  // This is called once the map below has been written");
		out.println("  function " + naming.initializeFlexMap + "() {");
		// Clicking the page-level map variable forwards the latitude and longitude to the
		// callback, with zero for the unused pixel positions.
		out.println("    map.on('click', function(e) { " + naming.callBackFunction + "(e.latlng.lat, e.latlng.lng, 0, 0); });");
		out.println("  }");
		out.println("  function " + naming.callBackFunction + "(lat, lng, posX, posY) {");
		// Only lat and lng reach the caller's returnFunction, which must name a JavaScript
		// function already on the page.
		out.println("   " + returnFunction + "(lat, lng);");
		out.println("  }");
		out.println("  var countCallsToAdd = 0;");
		out.println("  function " + naming.showSelectBox + "(caller) {");
		// Configured fallback position, read as latitude at index 0 and longitude at index 1.
		double[] defaultLatLng = WimnetWebHelper.getWimnetService().getConfiguration().getDefaultLatLong();
		out.println("    var defaultLL = [" + defaultLatLng[0] + ", " + defaultLatLng[1] + "];");
		out.println("    var startLL = [" + startLatitude + ", " + startLongitude + "];");
		// startFunction is optional; if given it must name a JavaScript function returning a [lat,
		// lng] array.
		if (startFunction != null) {
			out.println("    var initLL = " + startFunction + "();");
		} else {
			out.println("    var initLL = [0, 0];");
		}
		// A non-zero latitude picks the source in this order: page function, start arguments,
		// configured default. For example initLL [0, 0] with startLL [47.1, 8.5] selects startLL.
		out.println("    var useLL = (initLL[0] != 0 ? initLL : (startLL[0] != 0 ? startLL : defaultLL));");
		int maxZoomLevel = WimnetWebHelper.getWimnetService().getConfiguration().getProgramOptions().getMapMaxAutoZoom();
		// With neither a start latitude nor a configured default latitude, both equal 0, the
		// maximum auto zoom falls back to ZOOM_NOPOINT.
		if ((startLatitude == 0) && (defaultLatLng[0] == 0)) {
			maxZoomLevel = ZOOM_NOPOINT;
		}

		// Only if map has not been created yet
		out.println("    if (countCallsToAdd == 0) {");
		out.println("    }");
		// currentValue is true while the pop-up is shown; visibility and class are flipped
		// together, so a second call returns the div to hidden at -2000px.
		out.println("    var currentValue = document.getElementById('" + naming.mapDIV + "').style.visibility == \"visible\";");
		out.println("    document.getElementById('" + naming.mapDIV + "').style.visibility = currentValue ? 'hidden' : 'visible';");
		out.println("    document.getElementById('" + naming.mapDIV + "').className = currentValue ? 'hiddenMap' : 'visibleMap';");
		out.println("  }");
		out.println("</script>");
		// The initial hiddenMap class matches the hidden visibility set in the style block, so the
		// first toggle opens the pop-up.
		out.println("<div class=\"hiddenMap\" id=\"" + naming.mapDIV + "\">");
		out.println("<table style=\"border: 1px solid gray; background-color: silver; border-collapse: collapse; padding: 0px; margin: 0px\">");
		out.println("<tr class=\"tdtitle\" style=\"margin: 0px; padding: 0px; border: 0px;\">");
		out.println("<th style=\"margin: 0px; padding: 0px; border: 0px;\" align=\"right\">");
		// The close image calls the same toggle function as the button below, so it hides an open
		// map.
		out.println("<img src=\"" + WimnetKeys.RES_DIR + "closebox.gif\" onclick=\"javascript:" +
				naming.showSelectBox + "(this);\" />");
		out.println("</th></tr>");
		out.println("<tr><td colspan=\"2\">");
		// The map inside the pop-up is always 600 by 500 pixels, whatever the user object would
		// otherwise supply.
		JavascriptAppInterface js = new JavascriptAppInterface(user);
		js.sizeX = sizeX;
		js.sizeY = sizeY;
		LeafletPrintOperation params = new LeafletPrintOperation_CreateSite(js, startLatitude, startLongitude);
		printLeafletMapPage(WimnetWebHelper.getWimnetService(), params, out);
		// Runs after printLeafletMapPage's script has built the map, so the click handler is
		// attached to an existing map object.
		out.println("<script type=\"text/javascript\">" + naming.initializeFlexMap + "();</script>");
		out.println("</td></tr></table>");
		out.println("</div>");
		// The toggle button's caption is label 227 in the user's language.
		out.println("<input type=\"button\" style=\"width: 80px\" value=\"" + LanguageLabel.getMessage(227, user) + "\" onclick=\"javascript:" + naming.showSelectBox + "(this);\" />");
	}

	/**
	 * Returns an iframe with the fixed id mapFrame, inserting url and the pixel sizes as given.
	 */
	private String createIFrame(String url, int widthPx, int heightPx) {
		StringBuilder sb = new StringBuilder();
		sb.append("<iframe id=\"mapFrame\" frameBorder=\"0\" border=\"1\" vspace=\"0\" hspace=\"0\" src=\"");
		sb.append(url.toString());
		sb.append("\" width=\"");
		sb.append(widthPx);
		sb.append("\" height=\"");
		sb.append(heightPx);
		sb.append("\"></iframe>");
		return sb.toString();
	}

	@Override
	protected void doSelectSite(double startLatitude, double startLongitude, String startText, String detailText, String siteGroup, String returnFunction, User user, Writer out)
			throws Exception {
	}

	@Override
	protected void doShowSite(double startLatitude, double startLongitude, String startText, String detailText, User user, Writer out) throws Exception {
	}

	@Override
	protected void doSelectPolygon(double startLatitude, double startLongitude, String startText, String detailText, String returnFunction, User user, Writer out) throws Exception {
	}

	@Override
	protected void doCreateSites(double startLatitude, double startLongitude, String startText, String detailText, String returnFunction, User user, Writer out) throws Exception {
	}

	@Override
	protected void doShowSites(StationList littleList, JavascriptAppInterface jscriptApp, Writer out) throws Exception {
		// Stations without valid coordinates are already dropped in the constructor.
		LeafletPrintOperation_ShowSites params = new LeafletPrintOperation_ShowSites(jscriptApp, littleList);
		printLeafletMapPage(WimnetWebHelper.getWimnetService(), params, out);
	}

	@Override
	protected void doShowStationGroup(SiteGroup stationGroup, JavascriptAppInterface jscriptApp, Writer pw) throws Exception {
	}

	@Override
	protected void doShowLayer(String id, String url, int layer, JavascriptAppInterface jscript, boolean setExtent, Writer out) throws Exception {
	}

	/**
	 * This class holds parameters for the print method.
	 * 
	 * There are several static implementations for different cases. These have all the same output format, but vary in the content and the switches to apply to the output.
	 * 
	 * @see com.wellalin.traffic.tagext.laf.GISLeafletMapImpl.LeafletPrintOperation_ShowSiteGroup
	 * @see com.wellalin.traffic.tagext.laf.GISLeafletMapImpl.LeafletPrintOperation_ShowSite
	 * @see com.wellalin.traffic.tagext.laf.GISLeafletMapImpl.LeafletPrintOperation_ShowSites
	 * @see com.wellalin.traffic.tagext.laf.GISLeafletMapImpl.LeafletPrintOperation_CreateSite
	 * 
	 */
	abstract static class LeafletPrintOperation {

		/**
		 * Serves as the div id, the CSS selector and the first argument of initLeafletMap1, so the
		 * three always match.
		 */
		String MAP_ID = "mapid";

		/**
		 * Pixel size of the map div, copied from the JavaScript interface when the operation is
		 * built.
		 */
		int divWidth;
		int divHeight;

		protected LeafletPrintOperation(JavascriptAppInterface jscript) {
			this.divHeight = jscript.sizeY;
			this.divWidth = jscript.sizeX;
		}

		/**
		 * Emits JavaScript statements into the open script block, after initLeafletMap1 and before
		 * initLeafletMap2.
		 */
		public abstract void print(WimnetServiceImpl service, PrintWriter out) throws Exception;
	}

	public static class LeafletPrintOperation_ShowSites extends LeafletPrintOperation {

		private final StationList stations;

		/**
		 * Creates a new instance of the implementation to show multiple sites.
		 * 
		 * @param jscript
		 *          javascript interface object, contains map start position
		 * @param stations
		 *          station list
		 */
		LeafletPrintOperation_ShowSites(JavascriptAppInterface jscript, StationList stations) {
			super(jscript);
			// Stations without valid coordinates are left off the map.
			this.stations = getWithValidLatLng(stations, new StationList());
		}

		@Override
		public void print(WimnetServiceImpl service, PrintWriter out) throws Exception {

			// With no stations nothing is emitted, not even bounds or fitBounds.
			if (this.stations.size() == 0) {
				return;
			}

			// New LatLngBounds object
			out.println("   var boundsX = L.latLngBounds(); // Instantiate LatLngBounds object");

			for (TrafficMonitoringStation tms: this.stations) {
				LeafletPrintOperation_ShowSite.addPoint(tms, "boundsX", out);
			}

			// Zooms to the box around all markers; stations at (47, 8) and (48, 9) give a view
			// covering that square.
			out.println("   map.fitBounds(boundsX);");

		}
	}

	public static class LeafletPrintOperation_CreateSite extends LeafletPrintOperation {
		/**
		 * Start position as [latitude, longitude] for the marker and the initial view.
		 */
		final double[] latlng = new double[2];

		LeafletPrintOperation_CreateSite(JavascriptAppInterface jscript, double lat, double lng) {
			super(jscript);
			latlng[0] = lat;
			latlng[1] = lng;
		}

		@Override
		public void print(WimnetServiceImpl service, PrintWriter out) throws Exception {
			// Red marker with an empty id and the createsite tag; the map then listens for clicks
			// via onMapClick, and the view centres at zoom 13.
			out.println("   addPoint(" + latlng[0] + ", " + latlng[1] + ", 'red', '', 'createsite');");
			out.println("   map.on('click', onMapClick);");
			out.println("   map.setView([" + latlng[0] + ", " + latlng[1] + "], 13);");
		}
	}

	public static class LeafletPrintOperation_ShowSite extends LeafletPrintOperation {

		private final TrafficMonitoringStation tms;

		LeafletPrintOperation_ShowSite(JavascriptAppInterface jscript, TrafficMonitoringStation tms) throws Exception {
			super(jscript);
			this.tms = tms;
		}

		@Override
		public void print(WimnetServiceImpl service, PrintWriter out) throws Exception {
			// A null bounds name means only the marker is drawn; the returned position then
			// centres the view at zoom 13.
			double[] ll = addPoint(tms, null, out);
			out.println("    map.setView([ " + ll[0] + ", " + ll[1] + "], 13);");
		}

		/**
		 * Writes one addPoint call: green for continuous monitoring, grey otherwise, the station
		 * id as written by getId, and the client ID escaped inside single quotes. Returns the
		 * station's [lat, lng].
		 */
		protected static double[] addPoint(TrafficMonitoringStation tms, String addBounds, PrintWriter out) {
			double[] ll = tms.getLatLng();
			out.println("    addPoint(" + ll[0] + ", " + ll[1] + ", " + (tms.isContinuousMonitoring() ? "'green'" : "'grey'") + ", "
					+ tms.getId() + ", '" + escapeJs(tms.getClientID()) + "');");
			// Only when a bounds variable name is given is the point added to it.
			if (addBounds != null) {
				out.println("   " + addBounds + ".extend([" + ll[0] + ", " + ll[1] + "]);");
			}
			return ll;
		}

	}

	public static class LeafletPrintOperation_ShowSiteGroup extends LeafletPrintOperation {

		/**
		 * Copied from the JavaScript interface at construction; decides what to draw when the
		 * group has no mappable stations.
		 */
		private final boolean onNoStationsShowDefault;

		/**
		 * Only the group name is kept; the station lookup happens in print.
		 */
		private final String sitegroup;

		// create site group print instance
		public LeafletPrintOperation_ShowSiteGroup(JavascriptAppInterface jscript, SiteGroup stationGroup) {
			super(jscript);
			this.sitegroup = stationGroup.getName();
			this.onNoStationsShowDefault = jscript.onNoStationsShowDefault;
		}

		@Override
		public void print(WimnetServiceImpl service, PrintWriter out) throws Exception {
			double[] ll = null;
			StationList sl = new StationList();
			// Collects the stations of the named group into sl.
			service.getPs().getPsSite().getStations(PsSiteSearchKey.BY_STATIONGROUP, sitegroup, false, false, -1, sl);
			// Stations without valid coordinates are left off the map.
			sl = getWithValidLatLng(sl, new StationList());
			// An empty group draws nothing unless onNoStationsShowDefault is set; then a red
			// createsite marker sits at the configured default position at zoom 11.
			if (sl.size() == 0) {
				if (onNoStationsShowDefault) {
					ll = service.getConfiguration().getDefaultLatLong();
					out.println("   addPoint(" + ll[0] + ", " + ll[1] + ", 'red', '', 'createsite');");
					out.println("   map.setView([" + ll[0] + ", " + ll[1] + "], 11);");
				}
			} else {
				// lat_lng is reused for each station so the same array value feeds both the marker
				// and bounds.extend.
				out.println("   var bounds = L.latLngBounds(); // Instantiate LatLngBounds object");
				out.println("   var lat_lng = null;");
				for (TrafficMonitoringStation tms: sl) {
					double[] sll = tms.getLatLng();
					out.println("   lat_lng = [" + sll[0] + ", " + sll[1] + "];");
					out.println("   addPoint(" + sll[0] + ", " + sll[1] + ", " + (tms.isContinuousMonitoring() ? "'green'" : "'grey'") + ", "
							+ tms.getId() + ", '" + escapeJs(tms.getClientID()) + "');");

					out.println("   bounds.extend(lat_lng);");
				}
				// showCoordinate is an optional page function; the try block keeps a missing one
				// from stopping the rest of the script.
				out.println("try {");
				out.println("      showCoordinate();");
				out.println("} catch(err){}");
				ll = sl.getCenter();
				if (sl.size() > 0) {
					out.println("   map.fitBounds(bounds);");
				}
			}

		}
	}

	/**
	 * This wrapper class provides all static identifiers.
	 * 
	 */
	private static class MapNamingContext {
		/**
		 * One ID per context from the service; for example ID 42 gives frmmapdiv42, doClick42 and
		 * showSelectBox42.
		 */
		public final long ID = WimnetWebHelper.getWimnetService().uniqueId();
		public final String MAP_IFRAME_ID;
		public final String flexMapRef;
		public final String initializeFlexMap;
		public final String mapDIV;
		public final String showSelectBox;
		public final String callBackFunction;

		private MapNamingContext() {
			MAP_IFRAME_ID = "flexMap" + ID;
			this.flexMapRef = "flexMapRef" + ID;
			this.initializeFlexMap = "initializeFlexMap" + ID;
			this.mapDIV = "frmmapdiv" + ID;
			this.showSelectBox = "showSelectBox" + ID;
			this.callBackFunction = "doClick" + ID;
		}

	}

	private static String escapeJs(String value) {
		String s = String.valueOf(value);
		StringBuilder sb = new StringBuilder(s.length());
		for (char c : s.toCharArray()) {
			if (c < 0x20 || c == '\'' || c == '"' || c == '\\' || c == '<' || c == '>' || c == '&' || c == '\u2028' || c == '\u2029') {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	private static void printStyleSheetLink(PrintWriter out, String href) {
		String s = "<link type=\"text/css\" rel=\"stylesheet\" href=\"" + href + "\">";
		out.println(s);
	}

	private static void printJSLink(PrintWriter out, String src) {
		String s = "<script type=\"text/javascript\" src=\"" + src + "\"></script>";
		out.println(s);
	}

	/**
	 * Paths are relative to the page URL; the stylesheets come before the scripts. The links are
	 * written again on every printLeafletMapPage call.
	 */
	public static void printLeafletResources(Writer writer) {
		PrintWriter out = ConvertWriter.toPW(writer);
		printStyleSheetLink(out, "./res/leaflet/leaflet.css");
		printStyleSheetLink(out, "./res/leaflet/esri-leaflet-geocoder.css");
		printStyleSheetLink(out, "./res/leaflet/leaflet.awesome-markers.css");
		printStyleSheetLink(out, "./res/leaflet/leaflet.draw.css");
		printStyleSheetLink(out, "./res/fa/css/all.min.css");

		printJSLink(out, "./res/leaflet/leafletrender.js");
		printJSLink(out, "./res/leaflet/leafletquery.js");
		printJSLink(out, "./res/leaflet/leaflet.draw.js");
		printJSLink(out, "./res/leaflet/leaflet.ajax.min.js");
		printJSLink(out, "./res/leafletmap.js");

	}

	/**
	 * Order matters: resources and the map div must exist before the script runs, and the
	 * operation's statements must sit between the two init calls.
	 */
	private void printLeafletMapPage(WimnetServiceImpl service, LeafletPrintOperation op, Writer writer) throws Exception {
		PrintWriter out = openPW(writer);
		printLeafletResources(out);

		out.println("<style type=\"text/css\">");
		out.println("  #" + op.MAP_ID + " {");
		out.println("    border: thin silver solid;");
		out.println("    width: " + op.divWidth + "px;");
		out.println("    height: " + op.divHeight + "px;");
		out.println("    border-radius: 5px;");
		out.println("  }");
		out.println("</style>");
		out.println("<div id=\"" + op.MAP_ID + "\"></div>");
		out.println("<script type=\"text/javascript\">");
		// The map must be created here before op.print emits addPoint and map calls against it.
		out.println("  initLeafletMap1(\"" + op.MAP_ID + "\", null, null);");

		op.print(service, out);

		out.println("   initLeafletMap2();");

		// Each configured ESRI layer becomes an addWMS(server, layerID, featureName) call, with
		// the values placed unescaped inside single quotes.
		List<ConfigurationArcGISLayer> layers = service.getConfiguration().getProgramOptions().getESRILayers(false);
		int i = 0;
		for (ConfigurationArcGISLayer layer: layers) {

			StringBuilder sb = new StringBuilder();
			sb.append("addWMS('");
			sb.append(layer.url.getServer());
			sb.append("', '");
			sb.append(layer.url.getLayerID());
			sb.append("', '");
			sb.append(layer.getFeatureName());
			sb.append("');");
			out.println(sb.toString());
		}

		// Closes the single script block opened for this map.
		out.println("</script>");
	}

}
