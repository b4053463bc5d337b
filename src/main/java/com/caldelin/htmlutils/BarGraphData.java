/*
 * Read-only view of bar chart data, indexed by series and bar, giving numeric and text forms of
 * values and labels.
 */
package com.caldelin.htmlutils;

public interface BarGraphData {
	public int numberOfSeries();
	public int numberOfBars();
	public double getXValue(int bar);
	public String getXValueAsString(int bar);
	public double getYValue(int series, int bar);
	public String getYValueAsString(int series, int bar);
	public String getDataLabel(int series, int bar);
	public String getSeriesLabel(int series);
	public String getLegendName(int series);
}
