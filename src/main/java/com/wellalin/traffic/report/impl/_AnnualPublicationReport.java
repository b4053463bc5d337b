/*
 * Returns the published annual record of one site for the request year, optionally cut down to the
 * statistics that match a property. doReportSingle wraps its single location into
 * doReportCombined. doReportCombined ignores the location ids, reads ruletype and property from
 * the request, and hands the request's site to doReport. doReport fetches the record by the site's
 * client id, removes the statistics that do not match, and wraps what is left in a result.
 */
package com.wellalin.traffic.report.impl;

import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.publish.PublishedAnnualRecord;
import com.wellalin.traffic.report.Report;
import com.wellalin.traffic.report.ReportInfo;
import com.wellalin.traffic.report.ReportRequest;
import com.wellalin.traffic.report.ReportResult;
import com.wellalin.traffic.report.util.AnnualPublicationsReportResult;

import java.util.ArrayList;

public class _AnnualPublicationReport extends Report {
	public ReportInfo getInfo() {
		ReportInfo result = new ReportInfo("annualpublication", "2",
				ReportInfo.ReportParam.createArray("ruletype", "getmonths", "property", "_yearfrom"), false, false, 
				true, false, false, true, false, false, false, false, false, false, 
				true, 93, 118);
		result.getStandardParameters().needsPubYear = true;
		
		return result;
	}
	
	
	protected ReportResult doReportSingle(ReportRequest request, int locid) throws Exception {
		return doReportCombined(request, new int[] {locid});
	}
	
	protected ReportResult doReportCombined(ReportRequest request, int[] locid) throws Exception {
		// Any ruletype other than "startswith" selects exact matching, including an unknown value.
		String ruletype = request.getParameter("ruletype", "startswith");
		boolean startsWithOrEquals = ruletype.equals("startswith");
		return doReport(request.getSite(), request.getYear(), 
				request.getParameter("normalstatus", true), startsWithOrEquals, request.getParameter("property", "aadt"));
	}
	
	
	protected AnnualPublicationsReportResult doReport(TrafficMonitoringStation site, final int year, final boolean normalStatus, final boolean startsWithOrEquals, String property) throws Exception {
		// An empty property is treated as null, which keeps every statistic.
		if (property!=null && property.length()==0) property = null;
		
		AnnualPublicationsReportResult result = new AnnualPublicationsReportResult();
		// A missing site or a missing record gives an empty result rather than an error.
		if (site==null) return result;
		PublishedAnnualRecord rec = super.getService().getPs().getPsPublications().getRecord(site.getClientID(), year);
		if (rec==null) return result;
		
		if (property != null) {
			// Filter the statistics in the record
			ArrayList<String> remove = new ArrayList<String>();
			for (String key: rec.getStatistics()) {
				// With property "aadt", prefix matching keeps "aadt" and "aadtt", while exact
				// matching keeps only "aadt", ignoring case, so "AADT" also survives.
				if (startsWithOrEquals) {
					if (!key.startsWith(property)) remove.add(key);
				} else {
					if (!key.equalsIgnoreCase(property)) remove.add(key);
				}
			}
			for (int i=0; i < remove.size(); i++) {
				rec.remove(remove.get(i).toString());
			}
		}
		result.addResult(rec);
				
		return result;
	}	
	
	
}
