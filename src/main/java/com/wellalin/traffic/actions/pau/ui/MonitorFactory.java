/*
 * Maps an output-type name to a display: iframe and div give the HTML display, log the file
 * display, json the JSON one, and plain or null the plain-text one. pw must be a File for log and
 * a PrintWriter otherwise.
 */
package com.wellalin.traffic.actions.pau.ui;

import com.wellalin.traffic.actions.pau.MonitorDisplay;

import java.io.File;
import java.io.PrintWriter;

/**
 * This class creates a MonitorDisplay object.
 */
public class MonitorFactory {

	static public MonitorDisplay create(String id, Object pw) throws Exception {
		if( id == null )
			id = "plain";
		// Matching is case-sensitive, and an unknown name makes valueOf throw
		// IllegalArgumentException.
		MonitorType monitor = MonitorType.valueOf(id);
		switch( monitor ) {
		case iframe:
			return new HTMLMonitorDisplay((PrintWriter)pw, true);
		case div:
			return new HTMLMonitorDisplay((PrintWriter)pw, false);
		case log:
			return new LogFileMonitor((File)pw);
		case json:
			return new JSONMonitorDisplay((PrintWriter)pw);
		default:
			return new PlainDisplay((PrintWriter)pw);
		}
	}
	
	/*
	 * Enumeration of the accepted output types for the PAU Console.
	 */
	public enum MonitorType {
		plain,
		iframe,
		div,
		log,
		json
	}
}
