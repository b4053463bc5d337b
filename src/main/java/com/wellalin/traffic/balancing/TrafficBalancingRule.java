/*
 * Base class for balancing rules. selectAndComputeData looks up the output station by its station
 * ID through the service's PS site, then passes it, with the date range, time filter and progress
 * meter, to the subclass's doCompute. Because the method is final, the lookup always runs before
 * the computation.
 */
package com.wellalin.traffic.balancing;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.WimnetServiceImpl;
import com.wellalin.traffic.common.TimeFilterGroup;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.ps.PsSiteSingleStationSearchKey;

public abstract class TrafficBalancingRule {

	/**
	 * Shared with subclasses for their own data access.
	 */
	protected final WimnetServiceImpl service;
	
	protected TrafficBalancingRule(WimnetServiceImpl svc) {
		this.service = svc;
	}

	protected abstract void doCompute(TrafficMonitoringStation outputLocation, long fromDate, 
			long toDate, TimeFilterGroup tfg, WimnetProgressMeter progressMeter) throws Exception;
	
	public final void selectAndComputeData(String LOCID, long fromDate, long toDate, TimeFilterGroup tfg, WimnetProgressMeter progressMeter) throws Exception {
		TrafficMonitoringStation outputLocation = service.getPs().getPsSite().getStation(PsSiteSingleStationSearchKey.BY_STATIONID, LOCID, true);
		doCompute(outputLocation, fromDate, toDate, tfg, progressMeter);
	}
}
