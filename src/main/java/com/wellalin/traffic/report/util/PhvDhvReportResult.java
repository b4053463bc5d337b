/*
 * Adds no members of its own, so all its behaviour comes from MapReportResult.
 */
package com.wellalin.traffic.report.util;

public class PhvDhvReportResult extends MapReportResult {

}
