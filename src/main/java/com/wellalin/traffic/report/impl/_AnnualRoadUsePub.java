/*
 * Retrieves annual road-use publications, either for one site or for every station in a group. The
 * single and combined paths fetch one record for the request's site and year. The group path
 * streams records for each year into one shared filter, which counts progress and collects them,
 * and then attaches primary regions to the collected sites. Subclasses change the statistics by
 * overriding getProperties and the registration by overriding getInfo.
 */
package com.wellalin.traffic.report.impl;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.SiteGroup;
import com.wellalin.traffic.common.StationList;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.filters.VehicleFilter;
import com.wellalin.traffic.publish.PublishedAnnualRecord;
import com.wellalin.traffic.publish.PublishedAnnualRecordSet;
import com.wellalin.traffic.publish.PublishedValueKeys;
import com.wellalin.traffic.report.Report;
import com.wellalin.traffic.report.ReportInfo;
import com.wellalin.traffic.report.ReportRequest;
import com.wellalin.traffic.report.ReportResult;
import com.wellalin.traffic.report.util.AnnualPublicationsReportResult;

/** 
 *  Implementation of the annual road-use publication report
 */
public class _AnnualRoadUsePub extends Report {

	protected String[] getProperties(ReportRequest request) {
		String firstColStat  = null;
		int dayofweek = request.getParameter("dayofweek", -1);
		// A day of week of 3, for example, makes the first column PUB_AADAILYPROFILE(3), while -1
		// or 7 fall back to "aadt".
		if (dayofweek!=-1 && dayofweek<=6) {
			// Prefer DOW stats
			firstColStat = PublishedValueKeys.PUB_AADAILYPROFILE(dayofweek);
		} else {
			firstColStat = "aadt";
		}
		// Only the first column varies; the other five statistics are always requested.
		return new String[]{firstColStat, "aadtt", "aawt", "countraw", "actualhours", "firstmonth"};
	}
	
	public ReportInfo getInfo() {
		return ReportInfo.createForPubs("annualroaduse", "1", true, 
				hasAus(),
				true,
				true,
				242, 243);
	}

	protected boolean hasAus() {
		boolean hasAus = false;
		// Any failure while reading the license leaves the flag false, so getInfo still builds.
		try {
			hasAus =  super.getService().getLicense().hasAus();
		} catch (Exception x) {}
		return hasAus;
	}
	
	
	protected ReportResult doReportGroup(ReportRequest request, String sitegroup)
			throws Exception {
		// Passing the request year as both bounds makes the group path cover exactly one year.
		return getGroupYearResults(sitegroup, request.getYear(), request.getYear(),request, getMonths(request), super.getMeter());
	}
	
	
	protected ReportResult doReportSingle(ReportRequest request, int streamid)
			throws Exception {
		return getSingleYearResults(request.getSite(), request.getYear(), request.getParameter("normalstatus", true), getMonths(request));
	}

	
	@Override
	protected ReportResult doReportCombined(ReportRequest request, int[] streamid)
			throws Exception {
		// The stream ids are ignored, so this behaves exactly like doReportSingle and uses the
		// request's site.
		return getSingleYearResults(request.getSite(), request.getYear(), request.getParameter("normalstatus", true), getMonths(request));
	}

	
	protected boolean getMonths(ReportRequest request) {
		return request.getParameter("getmonths", false);
	}
	
	
	/** Get the annual statistics for the given site */
	public AnnualPublicationsReportResult getSingleYearResults(TrafficMonitoringStation site, int year, boolean normalStatus, boolean getMonths) throws Exception {
		AnnualPublicationsReportResult result = new AnnualPublicationsReportResult();
		// The record is looked up by the site's client id and added to the result as returned.
		PublishedAnnualRecord value = getService().getPs().getPsPublications().getRecord(site.getClientID(), year);	
		result.addResult( value);
		return result;
	}

	
	/** Get the annual statistics for stations in the given group */
	public AnnualPublicationsReportResult getGroupYearResults(String groupName, 
			final int yearFrom, final int yearTo, 
			ReportRequest request, boolean getMonths, WimnetProgressMeter meter
			) throws Exception {
		String[] props = this.getProperties(request);
		SiteGroup stationGroup = super.getStationGroup(groupName);
		meter.action(groupName, "Retrieving publications");
		// One filter serves every year, so its result accumulates records across the whole range.
		_AnnualRoadUsePubFilter out = new _AnnualRoadUsePubFilter(this, meter);
		for (int year=yearFrom; year<=yearTo; year++) {
			this.getService().getPs().getPsPublications().getPublicationByStationGroup(stationGroup, year, props, false, out);
			// Runs after each year over the whole accumulated set, so records from earlier years
			// are passed again in later years.
			attachPrimaryRegions(out.result.getResult());
		}
		return out.result;
	}
	
	
	
	private void attachPrimaryRegions(PublishedAnnualRecordSet bigRecs) throws Exception {
		StationList stations = new StationList();
		for (int i=0; i < bigRecs.size(); i++) {
			// A record whose getSite throws is left out of the region lookup but stays in the
			// result.
			try {
				stations.add(bigRecs.get(i).getSite());
			} catch (Exception x) {}
		}
		super.getService().getPs().getPsSitegroup().attachPrimaryRegions(stations);
	}
	

	private static class _AnnualRoadUsePubFilter extends VehicleFilter {
		public AnnualPublicationsReportResult result;
		private WimnetProgressMeter.MeterCounter meterCounter;

		public _AnnualRoadUsePubFilter(_AnnualRoadUsePub report, WimnetProgressMeter meter) {
			this.result = new AnnualPublicationsReportResult(0);
			this.meterCounter = meter.createCounter(10);
		}

		public boolean doFilterOther(Object obj) throws Exception {
			// The counter advances for every record received, before the cast.
			meterCounter.add();
			PublishedAnnualRecord stationRecs = (PublishedAnnualRecord) obj;
			result.addResult(stationRecs);
			return true;
		}
		
		
	
	}
	
}
