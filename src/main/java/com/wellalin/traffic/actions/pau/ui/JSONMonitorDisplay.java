/*
 * Sends every println line as one {"message": ...} object inside a JSON array. The first println
 * opens the array and later ones add a comma first. printEnd closes it, or prints [] when nothing
 * was written.
 */
package com.wellalin.traffic.actions.pau.ui;

import java.io.PrintWriter;

public class JSONMonitorDisplay extends PlainDisplay {

	public JSONMonitorDisplay(PrintWriter pw) {
		super(pw);
	}
	
	@Override
	public void printEnd() {
		if(this.linesPrinted > 0) {
			super.println("]");
		}
		else {
			super.println("[]");
		}
	}

	/**
	 * Counts wrapped messages; zero selects the opening bracket in println and the empty array in
	 * printEnd.
	 */
	private int linesPrinted = 0;

	@Override
	public void println(String value) {

		if(this.linesPrinted == 0) {
			super.println("[");
		}
		else {
			super.println(",");
		}
		
		linesPrinted++;
		
		super.println("{\"message\": \"" + escape(value) +"\"}");
		

	}

	// Escapes characters that would break the JSON string literal
	private static String escape(String value) {
		if(value == null) {
			return null;
		}
		// Backslashes are replaced first, so the ones added for quotes and line breaks are not
		// doubled again.
		return value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\r", "\\r").replace("\n", "\\n");
	}

}
