/*
 * Deletes published annual statistics for one site, every site in a site group, or one publication
 * job key, chosen by the _querytype request parameter. A year of -1 (ALL_YEARS) means every year.
 * A specific year must first pass the security broker's locked-year check before anything is
 * deleted. The group and job-key paths hold a lock-manager lock for the whole operation and
 * release it in a finally block, so an exception part way through still unlocks.
 */
package com.wellalin.traffic.actions;

import bias.app.Application;
import bias.jsp.BIASServletRequestWrapper;
import bias.security.User;

import com.wellalin.traffic.LockableOperation;
import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.StationList;
import com.wellalin.traffic.ps.PsSiteSearchKey;

public class _PublicationDeleteAnnualStatistics extends WIMNetAction {

	
	/**
	 * Sentinel year meaning "all years". It is also the default when _yearfrom is absent, so a
	 * request without a year deletes every year.
	 */
	private int ALL_YEARS = -1;
	
	
	/**
	 * Params:
	 * _yearfrom	int
	 * _sitegroup	string
	 * _key			string
	 * _querytype 	one of by_site,by_sitegroup,by_jobkey
	 */
	public String doProcess(Application application,BIASServletRequestWrapper req,WimnetProgressMeter meter)  throws Exception{
		
		int year = req.getParameter("_yearfrom", ALL_YEARS);
		// Defaults to by_site. A value matching none of the three branches deletes nothing and
		// still returns "ok".
		String extent = req.getParameter("_querytype", "by_site");
		User user = req.getUser();
		
		if (extent.equals("by_site")) {
			String stationId = req.assertString("siteid");
			doProcessOneSite(user,stationId,year);
			// Logged only after the delete returns, so a failed delete leaves no log entry.
			log(user,"deleteannualpub",stationId+":"+year);
		}
		else if (extent.equals("by_sitegroup")) {
			String sitegroup = req.assertString("_sitegroup");
			doProcessSiteGroup(user,sitegroup, year, meter);
			log(user,"deleteannualpub",sitegroup+":"+year);
		}
		else if (extent.equals("by_jobkey")) {
			String jobKey = req.assertString("_key");
			doProcessJobKey(user, jobKey, meter);
			log(user,"deleteannualpub",jobKey);
		}
		return "ok";
	}
	

	
	/**
	 * A specific year goes to deleteSiteYear after the locked-year check. ALL_YEARS skips that
	 * check and removes the whole station through deleteStation.
	 */
	public void doProcessOneSite(User user,String stationId,int year) throws Exception{
		// year must be locked
		if (year != ALL_YEARS) {
			super.getWimnetService().getSecurityBroker().assertLockedDataYear(user,year);
			getWimnetService().getPs().getPsPublications().deleteSiteYear(user,stationId, year);
		}
		else {
			// delete all years
			getWimnetService().getPs().getPsPublications().deleteStation(user, stationId);
		}
	}
	
	public void doProcessOneLocation(User user,int locId) throws Exception{
		// Convenience overload that always deletes all years for the location.
		doProcessOneLocation(user,locId,ALL_YEARS);
	}
	
	public void doProcessOneLocation(User user,int locId, int year) throws Exception{
		// year must be locked
		if (year != ALL_YEARS) {
			super.getWimnetService().getSecurityBroker().assertLockedDataYear(user,year);
			getWimnetService().getPs().getPsPublications().deleteLocationYear(user, locId, year);
		}
		else {
			// delete all years
			getWimnetService().getPs().getPsPublications().deleteLocation(user, locId);
		}
	}
	
	
	public int doProcessSiteGroup(User user,String sitegroup,int year,WimnetProgressMeter meter) throws Exception{
		super.getWimnetService().getSecurityBroker().assertLockedDataYear(user,year);
		// lock
		LockableOperation LOCK = year != ALL_YEARS ? LockableOperation.annualstats_oneyear : LockableOperation.annualstats_all;
		super.getWimnetService().getLockManager().lock(LOCK,year,meter);
		try {
			StationList siteids = new StationList();
			getWimnetService().getPs().getPsSite().getStations(PsSiteSearchKey.BY_STATIONGROUP, sitegroup, false, false, -1, siteids);
			// Progress runs from 0 to the station count. For 5 stations the meter gets target 5
			// and receives 0 through 4.
			meter.setProgressTarget(siteids.size());
			for (int i = 0; i < siteids.size(); i++) {
				meter.progress(i);
				doProcessOneSite(user,siteids.get(i).getClientID(),year);
			}
			// Returns the number of stations processed. This is 0 for an empty group, in which
			// case nothing is deleted.
			return siteids.size();
		}
		finally {
			// unlock
			super.getWimnetService().getLockManager().unlock(LOCK,year);
		}
	}


	public void doProcessJobKey(User user, String jobKey,WimnetProgressMeter meter) throws Exception {
		//no year involved, lock completely
		super.getWimnetService().getLockManager().lock(LockableOperation.annualstats_all,null,meter);
		try {
			getWimnetService().getPs().getPsPublications().deleteStatByJobKey(user, jobKey);
		}
		finally {
			// unlock
			super.getWimnetService().getLockManager().unlock(LockableOperation.annualstats_all,null);
		}
	}
	

}
