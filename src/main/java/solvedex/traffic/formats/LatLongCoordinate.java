package solvedex.traffic.formats;

import java.io.Serializable;

/**
 * A WGS84 latitude and longitude in decimal degrees, with an altitude in meters. The point 0,0
 * counts as not set.
 */
public class LatLongCoordinate implements CoordinateObject, Serializable {

	private static final long serialVersionUID = 1L;

	public double latitude;
	public double longitude;
	/** meters above sea level */
	public double altitude;

	public LatLongCoordinate() {
	}

	public LatLongCoordinate(double latitude, double longitude) {
		setLatLng(latitude, longitude);
	}

	/**
	 * @param latLngHeight latitude, longitude and, when the array has a third entry, the altitude
	 */
	public LatLongCoordinate(double[] latLngHeight) {
		setLatLng(latLngHeight);
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLatitude(double value) {
		latitude = value;
	}

	public void setLongitude(double value) {
		longitude = value;
	}

	/**
	 * The altitude is left unchanged.
	 */
	public void setLatLng(double lat, double lng) {
		latitude = lat;
		longitude = lng;
	}

	/**
	 * @param latLngHeight latitude, longitude and, when the array has a third entry, the altitude
	 */
	public void setLatLng(double[] latLngHeight) {
		latitude = latLngHeight[0];
		// An array of fewer than two entries throws ArrayIndexOutOfBoundsException. A two-entry
		// array leaves the altitude as it was.
		longitude = latLngHeight[1];
		if (latLngHeight.length > 2) {
			altitude = latLngHeight[2];
		}
	}

	/**
	 * Copies latitude, longitude and altitude.
	 */
	public void setFrom(LatLongCoordinate other) {
		latitude = other.latitude;
		longitude = other.longitude;
		altitude = other.altitude;
	}

	/**
	 * @return false for the point 0,0, or when either value is not a number
	 */
	public boolean isSet() {
		if (Double.isNaN(latitude) || Double.isNaN(longitude)) {
			return false;
		}
		// Only the exact point 0,0 is unset, so 0,5 and 5,0 are set. A real position at 0,0 cannot
		// be stored as set.
		return latitude != 0 || longitude != 0;
	}

	/**
	 * @return latitude, longitude, altitude
	 */
	public double[] toLatLngHeight() {
		return new double[] { latitude, longitude, altitude };
	}

	/**
	 * @return longitude, latitude: the order GeoJSON uses
	 */
	public double[] toLngLat() {
		return new double[] { longitude, latitude };
	}

	@Override
	public LatLongCoordinate getCoordinate() {
		// This returns the object itself, not a copy, so changing the result moves this
		// coordinate.
		return this;
	}

	@Override
	public String toString() {
		// The altitude is not written.
		return latitude + "," + longitude;
	}
}
