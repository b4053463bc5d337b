/*
 * Subclass of AADTReportResult that adds no fields or methods of its own.
 */
package com.wellalin.traffic.report.util;

public class AADTReportExtendedResult extends AADTReportResult
{
}
