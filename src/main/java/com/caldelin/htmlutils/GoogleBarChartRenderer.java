/*
 * BarGraphRenderer that HTMLVerticalBarGraph creates by class name for chart type 3, using its
 * public no-argument constructor.
 */
package com.caldelin.htmlutils;

import java.io.PrintWriter;

public class GoogleBarChartRenderer implements BarGraphRenderer {
	private boolean DEBUG = true;
	public GoogleBarChartRenderer() {

	}

	public void write(BarGraphData data, BarGraphTitles titles, BarGraphStyle style, PrintWriter out) throws Exception {
	}
}
