/*
 * Renders a station as plain text for a KML placemark's balloon. Its non-blank fields are joined
 * by newlines, and when enabled, one line is added per statistic of the latest published year.
 */
package com.wellalin.traffic.thirdparty.google;

import com.google.kml.Placemark;
import com.wellalin.traffic.common.TrafficMonitoringStation;

import java.util.Map;
import java.util.TreeMap;

/**
 * A plain text description, one item a line: the station's description, road, city and region,
 * and optionally the statistics of its latest published year ("AADT (2022): 12,345").
 */
public class SimpleTextStationDescription extends StationDescriptionBuilder {

	private final boolean addPubsWhenAvailable;

	public SimpleTextStationDescription(boolean addPubsWhenAvailable) {
		this.addPubsWhenAvailable = addPubsWhenAvailable;
	}

	@Override
	public void addToPlacemark(TrafficMonitoringStation station, Placemark placemark) throws Exception {
		StringBuilder sb = new StringBuilder();
		appendLine(sb, station.getDescription());
		appendLine(sb, station.getRoad());
		appendLine(sb, station.getCity());
		appendLine(sb, station.getPrimaryRegionName());
		if (addPubsWhenAvailable) {
			// Null when no year has a summary value. Otherwise the statistics follow in
			// alphabetical order, and a value of 12345.678 prints as 12,345.68.
			Map.Entry<Integer, TreeMap<String, Double>> latest = getLatestPublications(station);
			if (latest != null)
				for (Map.Entry<String, Double> e : latest.getValue().entrySet())
					appendLine(sb, e.getKey() + " (" + latest.getKey() + "): " + formatValue(e.getValue()));
		}
		placemark.description = sb.toString();
	}

	private static void appendLine(StringBuilder sb, String text) {
		if (!hasText(text))
			return;
		// The newline goes only between lines, so the text never starts or ends with one. A
		// station with nothing to show gets "".
		if (sb.length() > 0)
			sb.append('\n');
		sb.append(text.trim());
	}
}
