package com.wellalin.traffic.thirdparty.google;

import com.wellalin.traffic.common.NameDescriptionInterface;

/**
 * What a station takes from a KML placemark when Google Earth stations are read; the choices are
 * offered with the Google Earth station format ({@link GoogleEarthKMLWriter#getParameters}).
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
			// The id is the constant's name, e.g. "description", so renaming a constant changes
			// the id this choice is known by.
			return name();
		}

		@Override
		public String getDescription() {
			return label;
		}
	}
}
