package com.wellalin.traffic.report.util;

/**
 * The heading of a graphed result: its title, the label and scale of its Y axis, and the station
 * and stream it was made for.
 */
class _ReportGraphInfo {

	/**
	 * A plain holder; fields are null or zero until set.
	 */
	public String title;
	public String YAxis;
	public double YMajorScale;
	public double YMinorScale;
	public double YMaxValue;
	public String siteid;
	public int stream;
}
