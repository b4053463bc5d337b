/*
 * Builds a TIRTL soft site entry as text lines of the form name = value ending in CRLF, and writes
 * it to a file. toString takes the client ID and three logger flags from the station, with each
 * flag defaulting to false. The lane counts are fixed at 2 per side, and a nested lane_spec_info
 * block has all widths set to zero. String values are quoted while numbers and booleans are not.
 */
package com.caldelin.wim.tirtl;

import com.wellalin.traffic.common.TrafficMonitoringStation;

import java.io.File;
import java.io.FileOutputStream;

/**
 * writes out the soft site entry file for a TIRTL.
 *
 */
public class TirtlSoftSiteEntry {

	
	public void makeFile(TrafficMonitoringStation site, File file) throws Exception {
		FileOutputStream fos = new FileOutputStream(file);
		try {
			// getBytes with no argument encodes with the platform default charset.
			fos.write(toString(site).getBytes());
			fos.flush();
		} finally {
			// Closes the stream even when the write fails.
			fos.close();
		}
			
	}
	
	public String toString(TrafficMonitoringStation site) {
		StringBuffer result = new StringBuffer();
		appendLine("site_location", site.getClientID(), result);
		appendLine("left_bound_lanes", 2, result);
		appendLine("right_bound_lanes", 2, result);
		appendLine("use_cross_beams", site.getLoggerProperty("use_cross_beams", false), result);
		appendLine("receiver_inverted", site.getLoggerProperty("receiver_inverted", false), result);
		appendLine("transmitter_inverted", site.getLoggerProperty("transmitter_inverted", false), result);
		appendLine("traffic_conditions_type", "Default", result);  //could ask for name	
		appendLine("lane_spec", "lsWidths", result);
		// Brace lines use the one-value overload, so they are written as-is with no " = " and no
		// quotes.
		appendLine("lane_spec_info {", result);
		appendLine("    widths {", result);
		appendLine("        rx_dist_to_road_m", 0, result);
		appendLine("        tx_dist_to_road_m", 0, result);
		appendLine("        lane_width_m", 0, result);
		appendLine("        median_width_m", 0, result);
		appendLine("    }", result);
		appendLine("}", result);		
		
		return result.toString();
	}
	
	private void appendLine(String value, StringBuffer result) {
		result.append(value);
		result.append("\r\n");
	}
	
	private void appendLine(String name, int value, StringBuffer result) {
		_appendLine(name, Integer.toString(value), false, result);
	}

	private void appendLine(String name, boolean value, StringBuffer result) {
		_appendLine(name, Boolean.toString(value), false, result);
	}
	
	private void appendLine(String name, String value, StringBuffer result) {
		_appendLine(name, value, true, result);
	}
	
	/**
	 * For example, name site_location with value X produces site_location = "X" followed by CRLF;
	 * with writeQuotes false the quotes are left out.
	 */
	private void _appendLine(String name, String value, boolean writeQuotes, StringBuffer result) {
		result.append(name); 
		result.append(" = ");
		if (writeQuotes) {result.append('"');}
		result.append(value);
		if (writeQuotes) {result.append('"');}
		result.append("\r\n");
	}
	
}
