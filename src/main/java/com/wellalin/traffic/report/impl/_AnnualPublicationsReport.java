/*
 * Lists published values of one required statistic for every station in a group, from the request
 * year onwards. doReportGroup streams PublicationStationRecordList objects from PsPublications
 * into the inner filter. The filter appends each list to its result, and that result is returned
 * after the stream ends.
 */
package com.wellalin.traffic.report.impl;

import com.wellalin.traffic.common.PublicationStationRecordList;
import com.wellalin.traffic.common.SiteGroup;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.filters.VehicleFilter;
import com.wellalin.traffic.report.Report;
import com.wellalin.traffic.report.ReportInfo;
import com.wellalin.traffic.report.ReportRequest;
import com.wellalin.traffic.report.ReportResult;
import com.wellalin.traffic.report.util.AnnualPublicationsReportResult;

public final class _AnnualPublicationsReport extends Report {
	public ReportInfo getInfo() {
		
		ReportInfo result = ReportInfo.createForPubs("annualpublications", "2", 
				true,
				false,
				false,
				true,
				119, 
				120);
		// The year offered by default is ten years before the current year.
		result.getStandardParameters().setYearAsFromYear(TimeUtils.currentYear()-10);
		result.getStandardParameters().needsPubAnnualStatistic = true;
		
		return result;
	}
	
	
	protected ReportResult doReportGroup(ReportRequest request, String groupName) throws Exception {
		// Always passed as true to the publications query.
		boolean actualOrAll = true;
		int sinceYear = request.getYear();
		// The property must be present in the request, since assertString is used rather than a
		// defaulted getParameter.
		String property  = request.assertString("property");
		SiteGroup stationGroup = super.getStationGroup(groupName);
		PublicationStationRecordListFilter filter = new PublicationStationRecordListFilter();
		super.getService().getPs().getPsPublications().getPublicationsByStationGroup(stationGroup, sinceYear, property, actualOrAll, filter);
		return filter.result;
	}
	
	
	class PublicationStationRecordListFilter extends VehicleFilter {
		AnnualPublicationsReportResult result = new AnnualPublicationsReportResult();

		/**
		 * Each object from the stream is cast to PublicationStationRecordList and added whole to
		 * the result.
		 */
		public boolean doFilterOther(Object o) throws Exception {
			PublicationStationRecordList recs = (PublicationStationRecordList) o;
			result.addResult(recs);
			return true;
		}
	}
		
}
