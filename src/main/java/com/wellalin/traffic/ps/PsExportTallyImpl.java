/*
 * Runs a tally export for a fixed set of locations by forwarding getTallies to PsVehicleTalliesDB,
 * either once with all location ids or once per id. The property argument picks the overload. Null
 * or a String[] passes true, the string "numvehs" passes false, and any other value is passed as
 * its toString text. The count returned comes from the database calls, either as the single count
 * or as the largest per-location count.
 */
package com.wellalin.traffic.ps;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.filters.VehicleFilter;

/**
 * Pick a strategy to turn a getTallies call into one query for all locations or one query per location.
 */
class PsExportTallyImpl implements PsVehicleTallies.PsExportTallies {
	
	private PsVehicleTalliesDB ps;
	private int[] locids;
	private WimnetProgressMeter meter;
	private boolean oneQueryForAllLocations;
	
	public PsExportTallyImpl(PsVehicleTalliesDB ps, int[] locids, boolean oneQueryForAllLocations, WimnetProgressMeter meter) {
		this.ps=ps;
		this.locids=locids;
		this.meter=meter;
		this.oneQueryForAllLocations=oneQueryForAllLocations;
	}
		
	public int getTallies(long fromDate, long toDate, boolean completeHoursOrSubPeriods, Object property, boolean orderByLocIdOrDate, VehicleFilter filter) throws Exception {
		if(oneQueryForAllLocations) {
			return getTalliesAllLocations(fromDate, toDate, completeHoursOrSubPeriods, property, orderByLocIdOrDate, filter);
		}
		else {
			return getTalliesOneLocationAtATime(fromDate, toDate, completeHoursOrSubPeriods, property, orderByLocIdOrDate, filter);			
		}
	}
	
	/*
	 * Queries each location separately and returns the largest count found.
	 */
	private int getTalliesOneLocationAtATime(long fromDate, long toDate, boolean completeHoursOrSubPeriods, Object property, boolean orderByLocIdOrDate, VehicleFilter filter) throws Exception {
		int result=0;
		
		// For example, counts of 40, 95 and 12 for three locations return 95, not their sum, and
		// an empty locids array returns 0.
		if(property==null || property instanceof String[]) {
			for(int i=0; i < locids.length;i++) {
				int test=ps.getTalliesByDateOneLoc(locids[i], fromDate, toDate, completeHoursOrSubPeriods, true, filter);
				if(test > result) {
					result=test;
				}
			}
		}
		else {
			int test=0;
			for(int i=0; i < locids.length;i++) {
				// equals is called on the Object, so only a value equal to the String "numvehs"
				// takes this branch.
				if(property.equals("numvehs")) {
					test=ps.getTalliesByDateOneLoc(locids[i], fromDate, toDate, completeHoursOrSubPeriods, false, filter);
				}
				else {
					test=ps.getTalliesByDateOneLoc(locids[i], fromDate, toDate, completeHoursOrSubPeriods, property.toString(), filter);
				}
				if(test > result) {
					result=test;
				}
			}
		}
		return result;
	}
	
	private int getTalliesAllLocations(long fromDate, long toDate, boolean completeHoursOrSubPeriods, Object property, boolean orderByLocIdOrDate, VehicleFilter filter) throws Exception {
		if(property==null || property instanceof String[]) {
			return ps.getTalliesByDateAllLocs(locids, fromDate, toDate, completeHoursOrSubPeriods, true, filter);
		}
		else if(property.equals("numvehs")) {
			return ps.getTalliesByDateAllLocs(locids, fromDate, toDate, completeHoursOrSubPeriods, false, filter);
		}
		else {
			return ps.getTalliesByDateAllLocs(locids, fromDate, toDate, completeHoursOrSubPeriods, property.toString(), filter);
			}
	}
	
}
