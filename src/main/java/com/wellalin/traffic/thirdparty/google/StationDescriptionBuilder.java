package com.wellalin.traffic.thirdparty.google;

import com.google.kml.Placemark;
import com.wellalin.traffic.common.AnnualPublicationLaneRecord;
import com.wellalin.traffic.common.AnnualPublicationStationRecord;
import com.wellalin.traffic.common.TrafficMonitoringStation;

import java.text.DecimalFormat;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Writes the balloon text of a station's placemark in a Google Earth KML file. The kinds of text
 * are chosen on {@link GoogleEarthKMLWriter} (setStyleTXTStationInfo, setStylePubs,
 * setStyleHTMLStationInfo).
 */
public abstract class StationDescriptionBuilder {

	/** Sets the description of the placemark for the station. */
	public abstract void addToPlacemark(TrafficMonitoringStation station, Placemark placemark) throws Exception;

	/**
	 * The published statistics of the station, by year (ascending) and then by statistic name
	 * (alphabetical). Only the station-wide (summary) value of each is kept.
	 */
	protected static TreeMap<Integer, TreeMap<String, Double>> getPublications(TrafficMonitoringStation station) {
		TreeMap<Integer, TreeMap<String, Double>> result = new TreeMap<Integer, TreeMap<String, Double>>();
		List<AnnualPublicationStationRecord> pubs = station.getPublications();
		for (AnnualPublicationStationRecord rec : pubs) {
			// Records without a summary are skipped; a year may then have no entry.
			if (!rec.hasSummaryRecord())
				continue;
			AnnualPublicationLaneRecord summary = rec.getSummaryRecord();
			TreeMap<String, Double> year = result.get(rec.getYear());
			if (year == null) {
				year = new TreeMap<String, Double>();
				result.put(rec.getYear(), year);
			}
			// A later record of the same year and statistic overwrites the earlier one.
			year.put(rec.getProperty(), summary.value);
		}
		return result;
	}

	/** The statistics of the latest year published, or null when there are none. */
	protected static Map.Entry<Integer, TreeMap<String, Double>> getLatestPublications(TrafficMonitoringStation station) {
		TreeMap<Integer, TreeMap<String, Double>> all = getPublications(station);
		// lastEntry is the highest year, as the map sorts ascending.
		return all.isEmpty() ? null : all.lastEntry();
	}

	/** A published value for display: grouped thousands, at most two decimals. */
	protected static String formatValue(double value) {
		// Example: 12345.678 gives "12,345.68" and 5 gives "5". Symbols follow the default locale.
		// DecimalFormat instances must not be shared between threads, so one is made per call.
		return new DecimalFormat("#,##0.##").format(value);
	}

	/** The text with the characters of HTML markup escaped; "" for null. */
	protected static String escapeHTML(String s) {
		if (s == null)
			return "";
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// Covers element text and double-quoted attribute values.
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/** True when the text holds something other than blanks. */
	protected static boolean hasText(String s) {
		return s != null && s.trim().length() > 0;
	}
}
