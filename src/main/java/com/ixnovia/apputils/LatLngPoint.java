package com.ixnovia.apputils;

/**
 * A position in decimal degrees. A point whose latitude and longitude are both 0 (the default)
 * counts as not set.
 */
public class LatLngPoint {

	public double latitude;
	public double longitude;

	public LatLngPoint() {
	}

	public LatLngPoint(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	/**
	 * @return false while the point holds no coordinate: both values 0, or either one not a number
	 */
	public boolean isSet() {
		// Checked first: NaN != 0 is true, so the test below would count a NaN point as set.
		if (Double.isNaN(latitude) || Double.isNaN(longitude)) {
			return false;
		}
		// A real position at 0,0 also counts as not set.
		return latitude != 0 || longitude != 0;
	}

	public void setLatLng(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public void setFrom(LatLngPoint other) {
		this.latitude = other.latitude;
		this.longitude = other.longitude;
	}

	/**
	 * @return {latitude, longitude, height}, the height being 0
	 */
	public double[] toLatLngHeight() {
		return new double[] { latitude, longitude, 0.0 };
	}

	@Override
	public String toString() {
		return latitude + "," + longitude;
	}
}
