/*
 * Collects tallies that fall inside an hour window into a HurricaneEvacuationReportResult built
 * from the station list. For each tally it looks up the station and direction data for the tally's
 * location.
 */
package com.wellalin.traffic.report.impl;

import com.wellalin.traffic.common.StationList;
import com.wellalin.traffic.common.WimnetTally;
import com.wellalin.traffic.filters.VehicleFilter;
import com.wellalin.traffic.report.util.HurricaneEvacuationReportResult;

class _HurricaneEvacuationBridge extends VehicleFilter {
	
	private long fromHour;
	
	private long toHour;
		
	private HurricaneEvacuationReportResult result;
	private StationList sites;
	private LastRecordCache l ;

	public _HurricaneEvacuationBridge(StationList sites, long fromHour,	long toHour) {
		 this.sites=sites;
		 result =  new HurricaneEvacuationReportResult(sites,fromHour,toHour);
		this.fromHour = fromHour;
		this.toHour = toHour;
	}

	@Override
	public boolean doFilter(WimnetTally tally)  {
		// Tallies before fromHour, or at or after toHour, are skipped, so the window is half-open;
		// the filter still returns true for them.
		if (tally.getTime()<fromHour) return true;
		if (tally.getTime()>=toHour) return true;
						
		// The cache is rebuilt only when the location id changes, so a run of tallies from one
		// location shares one station lookup.
		if (l==null ) { l= new LastRecordCache(sites.getSiteFromLocId(tally.getLocId()),tally.getLocId());}
		else if (l.locid != tally.getLocId())  {   l= new LastRecordCache(sites.getSiteFromLocId(tally.getLocId()),tally.getLocId());	}

		// Both the location's direction pair and the tally's own direction come from the cached
		// record.
		result.addTally(l.lastStation.getId(), l.lastStation.getClientID(),
				l.lastStation.getLoggerSiteId(),tally.getLocId(), tally.getTime(), 
			tally.getVehCount(), tally.getAvgSpeed(), new int[]{l.directionA,l.directionB}, l.tallyDirection);

		return true;
	}

	public HurricaneEvacuationReportResult getResult()  {
		return result;
	}
	
	
	

}
