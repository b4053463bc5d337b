/*
 * Plain set of output-format and layout flags for a report, all false until set.
 */
package com.wellalin.traffic.report;

public class ReportRenderingOptions {

	//rendering options
	public boolean asXML;
	public boolean asCSV;
	public boolean asJSON;
	public boolean asWord;
	public boolean hasTabularBody;
	public boolean hasTabularSummary;
	public boolean hasChart;
	public boolean canPrint;
}
