/*
 * Builds Google Maps links for one point: a map query that toString also returns, a Street View
 * link whose heading comes from setViewingDirection, and a static map wrapper. Static helpers
 * build Fusion Tables links from an id. map_baseURL is a public, mutable static field shared by
 * all instances; toMap appends "maps?q=" directly to it, so the base must end with a slash.
 */
package com.wellalin.traffic.thirdparty.google;

public class GoogleMapsURL {

	private double latitude, longitude;
	/**
	 * Defaults to 0 until setViewingDirection is called.
	 */
	private double viewDir = 0;

	public static String map_baseURL = "http://maps.google.com/";

	public GoogleMapsURL(double lat, double lng) {
		this.latitude = lat;
		this.longitude = lng;
	}

	public void setViewingDirection(double degrees) {
		this.viewDir = degrees;
	}

	@Override
	public String toString() {
		return toMap();
	}
	
	public String toStreetView() {
		StringBuilder result = new StringBuilder(map_baseURL);
		result.append("?ie=UTF8&layer=c&cbp=12,");
		// The viewing direction goes into the cbp value right after its fixed first entry.
		result.append(viewDir);		
		result.append(",,0,5&cbll=");
		result.append(latitude);
		result.append(',');
		result.append(longitude);
		return result.toString();
	}

	public String toMap() {
		StringBuilder result = new StringBuilder(map_baseURL);
		// Latitude 45.5, longitude -73.6 gives the base followed by "maps?q=45.5,-73.6".
		result.append("maps?q=");
		result.append(latitude);
		result.append(',');
		result.append(longitude);
		return result.toString();
	}

	public GoogleStaticMap asStaticMap(int zoom, int width, int height, String label, boolean addMarker) {
		// The map is centered on this point, and a null map type is written as roadmap by
		// GoogleStaticMap.toString.
		GoogleStaticMap result = new GoogleStaticMap(latitude, longitude, zoom, width, height, null);
		if (addMarker) {
			result.addMarker(latitude, longitude, null, GoogleStaticMap.StaticMapMarkerSize.small);
		}
		return result;
	}

	public static String toFusionTableSnap(String snapid) {
		return "https://www.google.com/fusiontables/DataSource?snapid=" + snapid;
	}

	public static String toFusionTableDatasource(String dsrcid) {
		return "http://www.google.com/fusiontables/DataSource?dsrcid=" + dsrcid;
	}

}
