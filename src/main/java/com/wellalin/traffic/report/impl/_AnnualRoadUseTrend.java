/*
 * For one site given by its owner site id, fetches a PublicationStationRecordList of one property
 * through PsPublications.querySite. doReport and the request form of doReportSingle read the same
 * parameters, and both call the four-argument doReportSingle. doReportCombined routes through the
 * request form with a dummy stream id, so the stream ids it receives never matter.
 */
package com.wellalin.traffic.report.impl;

import com.wellalin.traffic.common.PublicationStationRecordList;
import com.wellalin.traffic.ps.PsPublications;
import com.wellalin.traffic.report.Report;
import com.wellalin.traffic.report.ReportInfo;
import com.wellalin.traffic.report.ReportRequest;
import com.wellalin.traffic.report.ReportResult;
import com.wellalin.traffic.report.util.AnnualPublicationsReportResult;

/** 
 *  The _AnnualRoadUseTrend lists the published values of one statistic over the years for a single site
 */
public class _AnnualRoadUseTrend extends Report {
	public ReportInfo getInfo() {
		ReportInfo result = new ReportInfo("annualroadusetrend", "1", 
				ReportInfo.ReportParam.createArray("ownersiteid", "getmonths", "property"), 
				false, true, false, false, true, true, false, false, false, false, false, 
				false, true, 256, 257);
		return result;
	}
	
	
	protected ReportResult doReport(ReportRequest request) throws Exception {
		// ownersiteid and property are mandatory because they are read with assertString;
		// getmonths defaults to false.
		String siteownerid  = request.assertString("ownersiteid");
		boolean normalStatus = request.getParameter("normalstatus", true);
		boolean getMonths = request.getParameter("getmonths", false);
		String prop = request.assertString("property");
		return doReportSingle(siteownerid, normalStatus, getMonths, prop);
	}

	
	
	protected ReportResult doReportSingle(ReportRequest request, int streamid) throws Exception {
		String siteownerid  = request.assertString("ownersiteid");
		boolean normalStatus = request.getParameter("normalstatus", true);
		boolean getMonths = request.getParameter("getmonths", false);
		String prop = request.assertString("property");
		return doReportSingle(siteownerid, normalStatus, getMonths, prop);
	}
	
	
	
	protected ReportResult doReportSingle(String siteownerid, boolean normalStatus, boolean getMonths, String prop) throws Exception {
		AnnualPublicationsReportResult result = new AnnualPublicationsReportResult();
		PsPublications psPub = super.getService().getPs().getPsPublications();
		// getMonths is the only option passed on to the query besides the site and the property.
		PublicationStationRecordList value = psPub.querySite(siteownerid, prop, getMonths);
		result.addResult(value);
		return result;
	}
	

	protected ReportResult doReportCombined(ReportRequest request, int[] streamid) throws Exception {
		// 0 is only a placeholder, since the request form of doReportSingle never reads its stream
		// id.
		return doReportSingle(request, 0);
	}
	

}
