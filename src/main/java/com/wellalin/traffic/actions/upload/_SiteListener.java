/*
 * Vehicle filter that imports sites and site groups as they are handed over, tallying outcomes in
 * one shared StationImport_AllResults. Stations go through doFilter, which optionally demangles
 * them and calls filterSite to push each one through SitesUpload. Groups are created at once by
 * filterGroup and then filled with the ids of sites already stored. Failures are reported to the
 * progress meter and counted, and the import stops by rethrowing once the error total reaches the
 * configured limit.
 */
package com.wellalin.traffic.actions.upload;

import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.actions._NewSiteGroup;
import com.wellalin.traffic.common.SiteDemangler;
import com.wellalin.traffic.common.SiteGroup;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.filters.VehicleFilter;
import com.wellalin.traffic.ps.PsSiteSingleStationSearchKey;
import com.ixnovia.licensing.LicenseException;

import java.util.ArrayList;

public class _SiteListener extends VehicleFilter {
	
	public static class StationImport_OneResult {

		public int siteid;
		public boolean existed;
		public boolean created;
		public int numberOfLocationsCreated;
		public boolean addedPathways;
		public boolean addedToOtherGroup;
		public String addedToPrimaryRegionId;
		public Exception failedToCreateVBVDb;

		public boolean addedToPrimaryRegion() {
			return this.addedToPrimaryRegionId!=null;
		}
		
		/**
		 * Gives 0 to 2: one for a primary region id and one for another group.
		 */
		public int numberOfGroupAssignments() {
			return (addedToPrimaryRegion()?1:0)+(addedToOtherGroup?1:0);
		}
		
		/**
		 * Keeps only the exception; a later call replaces an earlier one.
		 */
		public void failedToCreateVBVDb(int locid, Exception ex) {
			this.failedToCreateVBVDb=ex;			
		}

	}


	private boolean checkLicense;
	/**
	 * The constructor always replaces this starting value with its argument.
	 */
	private int numberOfErrorsBeforeFailure = Integer.MAX_VALUE;
	private StationImport_AllResults allResults = new StationImport_AllResults();
	
	private User user;
	private SitesUpload.MODE_CREATE mode;

	private SitesUpload sul;
	
	private WimnetProgressMeter.MeterCounter counter;

	private _NewSiteGroup newsitegroup;
	private SiteDemangler damangler = null;
	
	private String stationGroupId = null;
	
	
	protected _SiteListener (User user, String stationGroupId, SitesUpload.MODE_CREATE mode, boolean demangleStation, SitesUpload sul, boolean checkLicense
			, int numberOfErrorsBeforeFailure
			, _NewSiteGroup newSiteGroup
			, WimnetProgressMeter meter
			) 
	{
		this.user = user;
		this.mode = mode;
		this.stationGroupId = stationGroupId;
		this.sul=sul;
		this.checkLicense=checkLicense;
		if (meter!=null) {
			this.counter=meter.createCounter(100);
		}
		this.newsitegroup=newSiteGroup;
		if (demangleStation) {
			this.damangler=new SiteDemangler();
		}
		this.numberOfErrorsBeforeFailure=numberOfErrorsBeforeFailure;
	}
	


	/**
	 * A station that imports counts as created and one that fails counts as an error; true is
	 * returned either way so the caller keeps going.
	 */
	public boolean doFilter(TrafficMonitoringStation newsite) throws Exception {
		if (damangler!=null) {
			damangler.deMangle(newsite);
		}
		boolean wasImported = filterSite(newsite);
		if (wasImported) {
			allResults.stations_createdCount++;			
		} else {
			allResults.stations_errorCount++;						
		}
		return true;
	}

	/*
	 * This overrides the base class.  Nasty but it works.  Site groups are 
	 * handled different, and we need to process them right away.
	 * 
	 */
	
	@Override
	public boolean doFilterOther(Object object) throws Exception {
		// Dispatches by type; objects that are neither stations nor groups are ignored, and true
		// is still returned.
		if (object instanceof TrafficMonitoringStation) {
			doFilter((TrafficMonitoringStation)object);
		} else if (object instanceof SiteGroup) {
			SiteGroup newgroup = (SiteGroup)object;	
			filterGroup(newgroup);			
		}
		return true;
	}


	/**
	 *  Creates the group, then assigns to it those of its sites that already exist.
	 */
	
	public boolean filterGroup(SiteGroup group) throws Exception {
		try {
			// The group is created first, so it exists even when none of its sites can be
			// resolved.
			SiteGroup _group = newsitegroup.doProcessNoPolygon(null,group.getDescription(),group.getCategory(),group.getYear(),group.isPublic(),user,null);				
			// group created
			allResults.groups_createdCount++;
			if (counter!=null) {
				counter.add();
			}
			// assign sites
			if (group.size()==0) {
				// nothing to assign;
				return true;
			} 
			ArrayList<Integer> siteids = new ArrayList<Integer>();			
			// find the site ids based on the logger_id code within the site 
			for (String siteownerid:group.getSiteIds()) {
				int siteid=-1;
				try {
					// Each site is looked up by its logger id; ids of 0 or less are dropped, and
					// failed lookups are reported to the meter and skipped.
					siteid = sul.ps.getStation(PsSiteSingleStationSearchKey.BY_STATIONID_LOGGERID,siteownerid,false).getId();
					if (siteid>0) {
						siteids.add(siteid);
					}
				} catch (Exception ex1) {
					if (this.counter!=null) {
						this.counter.getMeter().error(_group.getDescription(),ex1);
					}
				}
			}
			// assign 
			int[]sids=new int[siteids.size()];
			for (int i=0;i<siteids.size();i++) {
				sids[i] = siteids.get(i).intValue();
			}
			// Members are added under the created group's name, not the uploaded description; an
			// empty id array is still passed when nothing resolved.
			sul.psg.addStationsToGroup(user, sids, _group.getName(),null,null);
		} catch (Exception ex2) {
			// failed to import; stop once too many errors have occurred
			allResults.groups_errorCount++;			
			// The group error is counted before the check, so with a limit of 3 and 2 earlier
			// errors this failure makes 3 and rethrows.
			if (allResults.totalErrorCount()>=numberOfErrorsBeforeFailure) {
				throw ex2;						
			} else {
				if (counter!=null) {
					counter.getMeter().error(group.getDescription(),ex2);
				}
				return false;
			}
		}
		return true;
	}

	
	
	public boolean filterSite(TrafficMonitoringStation newsite) throws Exception {
		try {
			StationImport_OneResult importResult = sul.pumpOneSite(user, newsite, this.stationGroupId, mode, checkLicense, true, counter.getMeter());
			if (counter!=null) {
				counter.add();
			}
			// A failed per-location database counts as an error while the station still reports
			// success, so doFilter then also counts it as created.
			if (importResult.failedToCreateVBVDb!=null) {
				// something that doesn't fail the import, but still is an issue
				allResults.stations_errorCount++;
			}
			return true;

		} catch (LicenseException ex) {
			// License failures always propagate, whatever the count.
			throw ex;
		} catch (Exception ex2) {
			// failed to import but if still ok to proceed
			if ((allResults.totalErrorCount()>=numberOfErrorsBeforeFailure) || (ex2 instanceof InterruptedException)) {
				throw ex2;						
			} else {
				// not ok but still proceed, type of exception.
				if (counter!=null) {
					counter.getMeter().error(newsite.getClientID(),ex2);
				}
				return false;
			}
		}			
	}




	
	public static class StationImport_AllResults {
		
		public int stations_existedCount;
		public int stations_createdCount;
		private int stations_notcreatedCount;
		public int stations_errorCount;
		public int groups_createdCount;
		public int groups_errorCount;

		public int stationsTotal() {			
			// Existed stations are not part of the total, and notcreated only grows through add.
			return stations_createdCount+stations_errorCount+stations_notcreatedCount;
		}

		public int totalErrorCount() {			
			return groups_errorCount+stations_errorCount;
		}
				
		public void add(StationImport_OneResult oneResult) {
			 if (oneResult.existed) {
				 stations_existedCount++;
			 } 
			 if (oneResult.created) {
				 stations_createdCount++;				 
			 } else {
				 stations_notcreatedCount++;
			 }
		}
		
		@Override
		public String toString() {
			StringBuilder result=new StringBuilder();
			result.append(stationsTotal());
			result.append(',');
			result.append(stations_createdCount);
			result.append(',');				
			result.append(stations_existedCount);
			result.append(',');
			result.append(stations_errorCount);
			result.append(',');
			result.append(groups_createdCount);
			result.append(',');
			result.append(groups_errorCount);			
			return result.toString();
		}		
	}



	public StationImport_AllResults getResult() {
		return this.allResults;
	}
	
}
