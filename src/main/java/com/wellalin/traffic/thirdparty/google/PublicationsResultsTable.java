package com.wellalin.traffic.thirdparty.google;

import com.google.kml.Placemark;
import com.wellalin.traffic.common.TrafficMonitoringStation;

import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * An HTML table of every statistic published for the station: a row per year, latest first, and
 * a column per statistic. A station with no publication gets only its description.
 */
public class PublicationsResultsTable extends StationDescriptionBuilder {

	@Override
	public void addToPlacemark(TrafficMonitoringStation station, Placemark placemark) throws Exception {
		TreeMap<Integer, TreeMap<String, Double>> pubs = getPublications(station);
		StringBuilder sb = new StringBuilder();
		if (hasText(station.getDescription()))
			sb.append("<p>").append(escapeHTML(station.getDescription().trim())).append("</p>");
		if (!pubs.isEmpty()) {
			// Columns are the union of statistics over all years, in alphabetical order.
			TreeSet<String> statistics = new TreeSet<String>();
			for (TreeMap<String, Double> year : pubs.values())
				statistics.addAll(year.keySet());

			sb.append("<table border=\"1\"><tr><th>Year</th>");
			for (String s : statistics)
				sb.append("<th>").append(escapeHTML(s)).append("</th>");
			sb.append("</tr>");
			// Descending, so the latest year is the first row.
			for (Map.Entry<Integer, TreeMap<String, Double>> year : pubs.descendingMap().entrySet()) {
				sb.append("<tr><td>").append(year.getKey()).append("</td>");
				for (String s : statistics) {
					Double v = year.getValue().get(s);
					// A year lacking a statistic gets an empty cell, keeping the columns aligned.
					sb.append("<td align=\"right\">").append(v != null ? formatValue(v) : "").append("</td>");
				}
				sb.append("</tr>");
			}
			sb.append("</table>");
		}
		placemark.description = sb.toString();
	}
}
