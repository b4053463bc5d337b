/*
 * Contract for writing bar graph data, titles and style to a PrintWriter.
 */
package com.caldelin.htmlutils;

import java.io.PrintWriter;

public interface BarGraphRenderer {
	public void write(BarGraphData data, BarGraphTitles titles, BarGraphStyle style, PrintWriter out) throws Exception;
}
