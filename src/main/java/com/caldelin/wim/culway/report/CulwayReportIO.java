package com.caldelin.wim.culway.report;

/**
 * I/O for Culway reports
 */
public class CulwayReportIO {
}
