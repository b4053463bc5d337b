/*
 * Builds a Street View Static API image URL for a fixed location, reading size, heading, pitch and
 * the optional key from public fields each time toString runs.
 */
package com.wellalin.traffic.thirdparty.google;

public class GoogleStreetViewStaticImage {

	private final double c_lat, c_lng;
	
	public GoogleStreetViewStaticImage(double lat, double lng) {
		this.c_lat = lat;
		this.c_lng = lng;
	}
	
	public int heightPx = 100, widthPx = 150;
	public int heading = 90, pitch = 0;
	public String MAP_KEY;
	
	@Override
	public String toString() {
		// The key parameter is appended only when MAP_KEY is not null.
		return 	"https://maps.googleapis.com/maps/api/streetview?size="+widthPx+"x"+heightPx+
				"&location="+c_lat+","+c_lng+
				"&heading="+heading+"&pitch="+pitch + (this.MAP_KEY!=null ? "&key="+this.MAP_KEY : "");	
	}
	
}
