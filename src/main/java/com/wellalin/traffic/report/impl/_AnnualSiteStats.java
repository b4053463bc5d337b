/*
 * For a named station group, fetches each station's most recent publication of aadt, aadtt and
 * aawt through PsPublications. It then attaches primary regions to the stations of those records
 * and collects the records into one result. The region step runs before collection and works on
 * the same record objects.
 */
package com.wellalin.traffic.report.impl;

import com.wellalin.traffic.common.StationList;
import com.wellalin.traffic.ps.PsPublications;
import com.wellalin.traffic.publish.PublishedAnnualRecord;
import com.wellalin.traffic.report.Report;
import com.wellalin.traffic.report.ReportInfo;
import com.wellalin.traffic.report.ReportRequest;
import com.wellalin.traffic.report.ReportResult;
import com.wellalin.traffic.report.util.AnnualPublicationsReportResult;

public class _AnnualSiteStats extends Report {
	
	public ReportInfo getInfo() {
		return ReportInfo.createForPubs("sitesrep", "2", false, false, false, true, 254, 255);
	}
	
	protected ReportResult doReportGroup(ReportRequest request, String stationGroupName) throws Exception {
		PsPublications psPubs = super.getService().getPs().getPsPublications();
		PublishedAnnualRecord[] bigRecs = psPubs.getMostRecentPublications(stationGroupName, "aadt", new String[] { "aadt", "aadtt", "aawt" }, null);
		// Regions are attached before the records are added, so the result holds records whose
		// sites already carry them.
		addRegions(bigRecs);
		
		AnnualPublicationsReportResult result = new AnnualPublicationsReportResult();	
		for (PublishedAnnualRecord par: bigRecs) {
			result.addResult(par);
		}
		return result;
	}

	
	private void addRegions(PublishedAnnualRecord[] bigRecs) throws Exception {
		StationList stations = new StationList();
		for (int i=0; i < bigRecs.length; i++) {
			// A record whose getSite throws is skipped for regions but is still added to the
			// result.
			try {
				stations.add(bigRecs[i].getSite());
			} catch (Exception x) {}
		}
		super.getService().getPs().getPsSitegroup().attachPrimaryRegions(stations);
	}

	
}
