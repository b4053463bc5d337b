/*
 * Writes each vehicle as one tiny side-view row inside a table that the start and end hooks open
 * and close.
 */
package com.wellalin.traffic.filters;

import com.wellalin.traffic.common.Vehicle;

import java.io.PrintWriter;

public class VehicleHTMLTinyWriter extends VehicleHTMLCondensedWriter {
	public boolean doFilter(Vehicle vehicle) throws Exception {
		renderer.drawSideViewTinyRow(vehicle, super.getPrintWriter());
		return true;
	}
	
	public void printHTMLStart(PrintWriter out) {
		out.println("<table class=\"tablelist\">");
	}
	
	public void printHTMLEnd(PrintWriter out) {
		out.println("</table>");
	}
}
