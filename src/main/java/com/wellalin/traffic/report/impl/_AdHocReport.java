/*
 * Produces an ad hoc table of published annual statistics for a station group, with optional band
 * values. buildEntriesFromRequest turns numbered request parameters into statistic/band pairs.
 * doReportGroup takes the year from the request start time and passes those statistics to
 * getPublicationByStationGroup. The adapter receives each record through doFilterOther, where it
 * adds a band value for each pair and sets the site's default primary region before collecting the
 * record. The result is read from the adapter once the call returns.
 */
package com.wellalin.traffic.report.impl;

import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.SiteGroup;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficVolumeGroupSet;
import com.wellalin.traffic.filters.VehicleFilter;
import com.wellalin.traffic.ps.PsPublications;
import com.wellalin.traffic.publish.PublishedAnnualRecord;
import com.wellalin.traffic.report.Report;
import com.wellalin.traffic.report.ReportInfo;
import com.wellalin.traffic.report.ReportRequest;
import com.wellalin.traffic.report.ReportResult;
import com.wellalin.traffic.report.util.AnnualPublicationsReportResult;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public class _AdHocReport extends Report {
	
	public ReportInfo getInfo() {
		ReportInfo result = ReportInfo.createForPubs("adhocreport", "2", false, false, false, true, 1308, 1308);
		result.getStandardParameters().stationGroupSelectAllStations = true;
		return result;
	}

	protected ReportResult doReportGroup(ReportRequest request, String groupName) throws Exception {
		GregorianCalendar gc  = TimeUtils.newCalendar(request.getFromTime());
		// Only the year of the start time is used, so any month or day in the request has no
		// effect.
		int year = gc.get(Calendar.YEAR);

		AdHocReportStatEntryList prams  = buildEntriesFromRequest(request);
		SiteGroup stationGroup = super.getStationGroup(groupName);
		_AdHocReportBandAdapter adapter = new _AdHocReportBandAdapter(prams);
		PsPublications psPub = this.getService().getPs().getPsPublications();
		psPub.getPublicationByStationGroup(stationGroup, year, prams.toStats(), prams.needsExtendedStationProperties(), adapter);
		return adapter.result;
	}
		
	
	private AdHocReportStatEntryList buildEntriesFromRequest(ReportRequest request) {
		AdHocReportStatEntryList prams = new AdHocReportStatEntryList();

		// Probes property1..property99 one by one, and a missing index only skips that index;
		// property1 and property3 are both picked up even without property2.
		for (int i=1; i < 100; i++) {
			try {
				AdHocReportStatEntry entry = new AdHocReportStatEntry();
				entry.statistic = request.assertString("property" + i);
				// The band is optional. If band<i> is absent or its lookup throws, vgs stays null
				// and the entry is still added, so it contributes a statistic but no band value.
				try {
					String bandId = request.assertString("band"+i);
					entry.vgs=this.getService().getPs().getPsBands().getVolumeGroupSet(bandId);
				} catch (Exception x) {}
				prams.add(entry);
			} catch (Exception x) {
				// no such property
			}
		}
		
		for (int i=1; i < 60; i++) {
		}
		
		return prams;
	}
	
	
	private static class AdHocReportStatEntry {
		public String statistic;
		public TrafficVolumeGroupSet vgs;
	}
	
	private static class AdHocReportStatEntryList extends ArrayList<AdHocReportStatEntry>  {
		private static final long serialVersionUID = 1L;

		/**
		 * Keeps the list order, so stats[i] is the statistic of entry i.
		 */
		public String[] toStats() {
			String[] result = new String[this.size()];
			for (int i=0; i < this.size(); i++) {
				result[i] = get(i).statistic;
			}
			return result;
		}
		
		public boolean needsExtendedStationProperties() {
			return true;
		}
	}
	
	
	/**
	 * Adapts the record stream from PsPublications: each object passed to doFilterOther is one
	 * PublishedAnnualRecord.
	 */
	private static class _AdHocReportBandAdapter extends VehicleFilter {
		private List<AdHocReportStatEntry> props;
		protected AnnualPublicationsReportResult result = new AnnualPublicationsReportResult();


		public _AdHocReportBandAdapter(List<AdHocReportStatEntry> props) {
			this.props=props;
		}
		
		
		protected boolean doFilterOther(Object object) throws Exception {
			PublishedAnnualRecord pub = (PublishedAnnualRecord)object;
			for (int i=0; i < props.size(); i++) {
				AdHocReportStatEntry entry = props.get(i);
				addBandValue(pub, entry.statistic, entry.vgs);
			}
			
			// Looks up the region through the global WimnetWebHelper service rather than this
			// report's service. When the site has no region group, its default primary region is
			// left as it was.
			SiteGroup sg = WimnetWebHelper.getWimnetService().getPs().getPsSitegroup().getRegionStationGroup(pub.getSite().getId());
			if (sg!=null) pub.getSite().setDefaultPrimaryRegion(sg.getDescription());
			result.addResult(pub);
			return true;
		}
	
		
		
		
	    /**
	     * Works out the band for the record's overall value of the property and stores it as a
	     * lane record named property+"band" (for example "aadt" becomes "aadtband"). A band below
	     * 1 is not stored. Any exception leaves the record unchanged.
	     */
	    protected void addBandValue(PublishedAnnualRecord result, String property, TrafficVolumeGroupSet vgs) {
	    	if (property == null) return;
	    	if (vgs==null) return;
	    	try {
	        	double propValue = result.getOverallValue(property);
	        	int band = vgs.calculateBand(propValue);
	            if (band >= 1) {
	                result.addLaneRecord(-1, property+"band", band, 0);
	            }
	    	} catch (Exception x) {
	    		// Missing or bad property
	    	}
	    }
	    
	}
}
