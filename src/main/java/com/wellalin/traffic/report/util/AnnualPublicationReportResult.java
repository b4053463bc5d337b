package com.wellalin.traffic.report.util;

// Marker class.

public class AnnualPublicationReportResult {
	
}
