/*
 * Builds a Google Static Maps URL from a center, zoom, size, map type and a list of markers.
 * toString assembles the query and appends markers until the URL would reach MAX_URL_LENGTH. A
 * zero latitude means "no value" throughout: the center and zoom are left out so the service fits
 * the view to the markers, and markers at latitude 0 are never stored.
 * toJavascriptParameterizedString instead emits a JavaScript string expression that builds a
 * similar URL from variable names at run time.
 */
package com.wellalin.traffic.thirdparty.google;

import com.wellalin.traffic.common.StationList;
import com.wellalin.traffic.common.TrafficMonitoringStation;

import java.util.ArrayList;

public class GoogleStaticMap {

	public static String staticmap_baseURL = "https://maps.googleapis.com/maps/api/staticmap";

	/**
	 * An instance field; toString drops markers rather than let the URL reach this length.
	 */
	public final int MAX_URL_LENGTH = 2048;

	private double c_lat, c_lng;
	private ArrayList<StaticMapMarker> markers = new ArrayList<StaticMapMarker>();

	public int zoom;
	public int width;
	public int height;
	public StaticMapType maptype;

	public GoogleStaticMap(double lat, double lng) {
		this.c_lat = lat;
		this.c_lng = lng;
	}

	public GoogleStaticMap(double lat, double lng, int zoom, int width, int height, StaticMapType maptype) {
		this(lat, lng);
		this.zoom = zoom;
		this.width = width;
		this.height = height;
		this.maptype = maptype;
	}

	public void autoComputeCenter() {
		// Zeroing the latitude makes toString omit both center and zoom.
		c_lat = 0; // center map on markers
	}

	public StaticMapMarker addMarker(double lat, double lng, String color, StaticMapMarkerSize size) {
		StaticMapMarker marker = new StaticMapMarker(lat, lng);
		marker.color = color;
		marker.size = size;
		// A marker at latitude 0 is returned but not stored, so any later change to it never
		// reaches the URL.
		if (lat!=0) { 
			markers.add(marker);
		}
		return marker;
	}

	public void addMarkers(StationList stations, String color, StaticMapMarkerSize size) {
		for (TrafficMonitoringStation stn : stations) {
			double[] ll = stn.getLatLng();
			if (ll[0]!=0) {
				addMarker(ll[0], ll[1], color, size);
			}
		}
	}

	/**
	 * Returns JavaScript source, not a URL: quoted literals are joined to the given variable
	 * names, so "lat" and "lng" give "...center=' + lat + ',' + lng + ...".
	 */
	public static String toJavascriptParameterizedString(String varLat, String varLng, String varZoom, String varWidthPx, String varHeightPx) {
		StringBuilder result = new StringBuilder("'");
		result.append(staticmap_baseURL);
		result.append("?sensor=false&center=' + ");
		result.append(varLat);
		result.append(" + ',' + ");
		result.append(varLng);
		result.append(" + '&size=' + ");
		result.append(varWidthPx);
		result.append(" + 'x' + ");
		result.append(varHeightPx);
		result.append(" + '&zoom=' + ");
		result.append(varZoom);
		result.append(" + '&maptype=");
		result.append(StaticMapType.roadmap.name());
		result.append("&markers=");
		// A red tiny marker without coordinates serves as the template; the JavaScript latitude
		// and longitude are then joined after a final %7C.
		StaticMapMarker smm = new StaticMapMarker(0, 0);
		smm.color = "red";
		smm.size = StaticMapMarkerSize.tiny;
		StringBuilder m = toMarkerParams(smm, false, "%7C");
		result.append(m.toString());
		result.append("%7C' + "  + varLat + " + ',' + " + varLng);
		return result.toString();
	}

	@Override
	public String toString() {

		// %7C is the URL encoding of "|", which separates marker fields.
		final String DELIM = "%7C"; // because &markers=color:red|size:mid|label:B

		StringBuilder result = new StringBuilder(staticmap_baseURL);
		result.append("?sensor=false");
		// Zoom is written only together with the center, so an auto-centered map also lets the
		// service pick the zoom.
		if (c_lat!=0) {
			result.append("&center=");
			result.append(c_lat);
			result.append(',');
			result.append(c_lng);
			result.append("&zoom=");
			result.append(zoom);
		}
		result.append("&size=");
		result.append(width);
		result.append('x');
		result.append(height);

		result.append("&maptype=");
		result.append(maptype != null ? maptype.name() : StaticMapType.roadmap.name());
		for (StaticMapMarker smm : markers) {
			StringBuilder m = toMarkerParams(smm, true, DELIM);
			// The 10 covers "&markers=" (9 characters) plus one. At 2000 characters, a
			// 40-character marker gives 2050, which is at least 2048, so the loop stops there and
			// every later marker is dropped, even a shorter one.
			if (result.length() + m.length() + 10 >= MAX_URL_LENGTH) {
				break;
			} else {
				result.append("&markers=");
				result.append(m.toString());
			}
		}
		return result.toString();
	}

	/**
	 * Joins the fields that are present, putting DELIM only after an earlier field. A label char
	 * of 0 means no label. Red, small, at 1.5 and 2.5 gives "color:red%7Csize:small%7C1.5,2.5".
	 */
	private static StringBuilder toMarkerParams(StaticMapMarker smm, boolean addLatLng, final String DELIM) {
		StringBuilder m = new StringBuilder();
		boolean hasDelim = false;
		if (smm.color != null) {
			m.append("color:");
			m.append(smm.color.toString());
			hasDelim = true;
		}
		if (smm.size != null) {
			if (hasDelim) {
				m.append(DELIM);
			}
			m.append("size:");
			m.append(smm.size.name());
			hasDelim = true;
		}
		if (smm.label != 0) {
			if (hasDelim) {
				m.append(DELIM);
			}
			m.append("label:");
			m.append(smm.label);
			hasDelim = true;
		}
		if (addLatLng) {
			if (hasDelim) {
				m.append(DELIM);
			}
			m.append(smm.lat);
			m.append(',');
			m.append(smm.lng);
		}
		return m;
	}

	public static class StaticMapMarker {
		/**
		 * The position is fixed at construction, while size, color and label can be set
		 * afterwards.
		 */
		public final double lat, lng;
		public StaticMapMarkerSize size;
		public String color;
		public char label;

		public StaticMapMarker(double lat, double lng) {
			this.lat = lat;
			this.lng = lng;
		}
	}

	public enum StaticMapMarkerSize {
		tiny, mid, small
	}

	public enum StaticMapType {
		roadmap, satellite, hybrid, terrain
	}



}
