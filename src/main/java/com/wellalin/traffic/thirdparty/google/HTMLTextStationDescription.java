/*
 * Renders a station as an HTML table for a KML placemark's balloon. Each non-blank field becomes a
 * label and value row. When enabled, the latest published year adds one row per statistic,
 * labelled with the statistic's name and the year.
 */
package com.wellalin.traffic.thirdparty.google;

import com.google.kml.Placemark;
import com.wellalin.traffic.common.TrafficMonitoringStation;

import java.util.Map;
import java.util.TreeMap;

/**
 * An HTML table of the station: its id, description, road, road class, city and region, and
 * optionally the statistics of its latest published year.
 */
public class HTMLTextStationDescription extends StationDescriptionBuilder {

	private final boolean addPubsWhenAvailable;

	public HTMLTextStationDescription(boolean addPubsWhenAvailable) {
		this.addPubsWhenAvailable = addPubsWhenAvailable;
	}

	@Override
	public void addToPlacemark(TrafficMonitoringStation station, Placemark placemark) throws Exception {
		StringBuilder sb = new StringBuilder();
		sb.append("<table>");
		row(sb, "Station", station.getClientID());
		row(sb, "Description", station.getDescription());
		row(sb, "Road", station.getRoad());
		row(sb, "Road class", station.getRoadClass());
		row(sb, "City", station.getCity());
		row(sb, "Region", station.getPrimaryRegionName());
		if (addPubsWhenAvailable) {
			// Null when no year has a summary value. Otherwise the statistics come in alphabetical
			// order.
			Map.Entry<Integer, TreeMap<String, Double>> latest = getLatestPublications(station);
			if (latest != null)
				for (Map.Entry<String, Double> e : latest.getValue().entrySet())
					row(sb, e.getKey() + " (" + latest.getKey() + ")", formatValue(e.getValue()));
		}
		sb.append("</table>");
		// Replaces any earlier description. A station with no text still gets an empty table.
		placemark.description = sb.toString();
	}

	private static void row(StringBuilder sb, String label, String value) {
		// A null or blank value drops the whole row, label included. Kept values are trimmed, and
		// both cells are escaped.
		if (!hasText(value))
			return;
		sb.append("<tr><th align=\"left\">").append(escapeHTML(label)).append("</th><td>").append(escapeHTML(value.trim())).append("</td></tr>");
	}
}
