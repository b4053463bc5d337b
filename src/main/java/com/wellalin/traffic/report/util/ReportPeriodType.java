/*
 * Lists report period granularities, from the whole range down to single vehicles.
 */
package com.wellalin.traffic.report.util;

public enum ReportPeriodType {
	all,
	year,
	month,
	day,
	hour,
	vehicles,
	vehicle
}
