package com.wellalin.traffic.thirdparty.google;

import com.google.kml.Placemark;
import com.google.kml.Point;
import com.wellalin.traffic.common.NameDescriptionInterface;
import com.wellalin.traffic.common.TrafficMonitoringStation;

/**
 * Makes a station of a KML placemark: its station id from the field chosen (with a text put in
 * front when wanted), its position from the placemark's point and its description from the
 * placemark's description. These are the choices offered with the Google Earth station format
 * ({@link GoogleEarthKMLWriter#getParameters}).
 */
public class StationInformationFromPlacemark {

	/** The placemark field that holds the station id. */
	public static enum StationIdField implements NameDescriptionInterface {
		/** the placemark's &lt;name&gt; */
		name("Placemark name"),
		/** the placemark's id attribute */
		id("Placemark id"),
		/** the first word of the placemark's &lt;description&gt; */
		description("First word of the placemark description");

		private final String label;

		private StationIdField(String label) {
			this.label = label;
		}

		@Override
		public String getId() {
			return name();
		}

		@Override
		public String getDescription() {
			return label;
		}

		/** The text of this field of the placemark, trimmed; null when it is empty. */
		public String getValue(Placemark p) {
			String v;
			switch (this) {
				case id:
					v = p.id;
					break;
				case description:
					v = p.description;
					if (v != null) {
						v = v.trim();
						int space = 0;
						while (space < v.length() && !Character.isWhitespace(v.charAt(space)))
							space++;
						v = v.substring(0, space);
					}
					break;
				default:
					v = p.name;
			}
			if (v == null || v.trim().length() == 0)
				return null;
			return v.trim();
		}

		/** The field with this id, or {@link #name} when there is none. */
		public static StationIdField fromId(String id) {
			for (StationIdField f : values())
				if (f.name().equalsIgnoreCase(id))
					return f;
			return name;
		}
	}

	private final StationIdField stationIdField;
	private final String prependToStationId;

	/**
	 * @param stationIdField the field that holds the station id
	 * @param prependToStationId put in front of every station id; null for nothing
	 */
	public StationInformationFromPlacemark(StationIdField stationIdField, String prependToStationId) {
		this.stationIdField = stationIdField != null ? stationIdField : StationIdField.name;
		this.prependToStationId = prependToStationId != null ? prependToStationId : "";
	}

	/** The station id of the placemark, or null when the chosen field is empty. */
	public String getStationId(Placemark p) {
		String v = stationIdField.getValue(p);
		return v != null ? prependToStationId + v : null;
	}

	/** The latitude and longitude of the placemark's point, or null when it has none. */
	public static double[] getLatLng(Placemark p) {
		if (!(p.object instanceof Point))
			return null;
		Point point = (Point) p.object;
		if (!point.coordinate.isSet())
			return null;
		return new double[] { point.coordinate.getLatitude(), point.coordinate.getLongitude() };
	}

	/**
	 * A new station for the placemark, or null when it has no station id.
	 *
	 * @param p the placemark
	 * @param type the station's type, as for {@link TrafficMonitoringStation#TrafficMonitoringStation(int)}
	 */
	public TrafficMonitoringStation toStation(Placemark p, int type) {
		String stationId = getStationId(p);
		if (stationId == null)
			return null;
		TrafficMonitoringStation result = new TrafficMonitoringStation(type);
		result.setClientID(stationId);
		if (p.description != null && stationIdField != StationIdField.description)
			result.setDescription(p.description.trim());
		double[] latlng = getLatLng(p);
		if (latlng != null)
			result.setLatLng(latlng[0], latlng[1]);
		return result;
	}
}
